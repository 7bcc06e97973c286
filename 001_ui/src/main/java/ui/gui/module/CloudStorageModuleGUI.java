package ui.gui.module;

import data.Position;
import data.module.CloudStorageModule;
import data.module.Module;

import ui.gui.util.ImageUtils;

/**
 * Draws a cloud storage module with exactly one plug: an output when it is a source, otherwise an
 * input. With one plug the circle branch below is always taken.
 */
public class CloudStorageModuleGUI extends ConcreteModuleGUI {
	

	static final long serialVersionUID = 1L;

	public CloudStorageModuleGUI(Module m, ModuleGroupPainter parentMGP) {

		super(m, parentMGP);
	}
	
	/**
	 * 	This function replaces with the Super's, as CloudStorageModule has only one parameter
	 */
	
	@Override
	public void setModule(Module m){
		
        if (m == null) {
            if (!(m instanceof CloudStorageModule)) {
            	return;
            }
        }
        module = m;
        CloudStorageModule cm = (CloudStorageModule)m;
        Position pos = m.getPosition();
        x = pos.x;
        y = pos.y;
        
        // Plug counts come from isSource() alone rather than from the parameter list, so the size
        // is always 80 by 80.
        input_count = 0;
        output_count = 0;
        
        // Size depends on number of plugs (parameter count)
        if (cm.isSource()) {
        	output_count = 1;
        }
        else {
        	input_count = 1;
        }
        
        if (input_count <= 4 && output_count <= 4) {    // Circle
            shape = 1;
            width = 80;
            height = 80;
        }
        else {      // Rectangle
            shape = 0;
            if(input_count > output_count)
            	width = 16*input_count + 5*(input_count+1); // depends on number of parameters(plugs)
            else
            	width = 16*output_count + 5*(output_count+1); // depends on number of parameters(plugs)
            height = 60;
        }
        
        curvature = 20;
        
        icon_image = ImageUtils.getIconImage(module.getIconData());
        progress_animation.setHighlightColour(MODULESTATUSCOLOR_RUNNING);
        update();
        updateConnectNodes();
		
	}
	/*
	 * This is to create consistency after updates
	 */
	@Override
	public void update(){
	      // The icon is reloaded first so that super.update() positions the current icon.
	      icon_image = ImageUtils.getIconImage(module.getIconData());
	      super.update();
	}


}
