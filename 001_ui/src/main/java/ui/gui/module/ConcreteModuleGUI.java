/*
 * Sizes and draws the node for a concrete module in the module-group view. setModule copies the
 * module's position, counts its enabled non-metadata plugs, and picks either an 80-pixel circle or
 * a wider rounded rectangle. It then loads the icon, calls update to rebuild the gradients, shapes
 * and icon transform, and calls updateConnectNodes to place the plugs. update must run again after
 * any change to width, height, shape or orientation. drawModuleInfo and isLocalhost read the
 * module's execution location.
 */
package ui.gui.module;

import data.Position;
import data.URL;
import data.module.ConcreteModule;
import data.module.Module;
import data.parameter.Parameter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;

import ui.gui.javazui.ImageManager;
import ui.gui.util.ImageUtils;

public class ConcreteModuleGUI
    extends AbstractModuleGUI {

  /**
   * The value 1 draws the body as an ellipse and 0 as a rounded rectangle; update and
   * updateIconTransform both branch on it.
   */
  protected int shape;
  private float gradient_dimensions;

  static final long serialVersionUID = 1L;

  public ConcreteModuleGUI(Module m, final ModuleGroupPainter parentMGP) {
    super(m, parentMGP);

    // The colours are set before setModule because update, which setModule calls, builds both
    // gradients from color1, color2 and color3.
    color1 = new Color(187, 190, 225);
    color2 = new Color(117, 133, 193, 230);
    color3 = new Color(20, 30, 123);

    setModule(m);
  }

  @Override public void setModule(Module m) {

    if (m == null) {
      return;
    }
    module = m;
    Position pos = m.getPosition();
    x = pos.x;
    y = pos.y;

    input_count = output_count = 0;

    List<Parameter> params_list = m.getParameters();
    for (Parameter p : params_list) {
      // Disabled and metadata parameters get no plug, so they do not count toward the size.
      if (p.isEnabled() && !p.isMetadata()) {
        if (p.isInput()) {
          ++input_count;
        }
        else {
          ++output_count;
        }
      }
    }

    // Size depends on number of plugs (parameter count)
    if (input_count <= 4 && output_count <= 4) { // Circle
      shape = 1;
      width = 80;
      height = 80;
    }
    else { // Rectangle
      // For example, 6 inputs and 2 outputs give width 16*6 + 5*7 = 131: 16 pixels per plug plus a
      // 5-pixel gap on each side of every plug.
      shape = 0;
      if (input_count > output_count) {
        width = 16 * input_count + 5 * (input_count + 1); // depends on number of parameters(plugs)
      }
      else {
        width = 16 * output_count + 5 * (output_count + 1); // depends on number of parameters(plugs)
      }
      height = 60;
    }

    curvature = 20;

    icon_image = ImageUtils.getIconImage(module.getIconData());

    progress_animation.setHighlightColour(MODULESTATUSCOLOR_RUNNING);

    update();

    updateConnectNodes();

  }

  @Override public void update() {
    float delta = 3; // Can be altered to suit rendering

    // The gradients span a square of the longer side, so they cover the body in either
    // orientation.
    gradient_dimensions = width > height ? width : height;

    outer_gradient = new GradientPaint(0, 0, color1, gradient_dimensions,
        gradient_dimensions, color3, true);
    inner_gradient = new GradientPaint(gradient_dimensions, gradient_dimensions,
        color1, 0, 0, color2, true);
    
    if(module instanceof ConcreteModule){
    	// Modules with metadata actions get a darker second colour in the inner gradient.
    	if(!((ConcreteModule)module).getMetadataActions().isEmpty()){
    	 Color newcolor2 = new Color(72, 86, 138, 230);
         outer_gradient = new GradientPaint(0, 0, color1, gradient_dimensions,
             gradient_dimensions, color3, true);
         inner_gradient = new GradientPaint(gradient_dimensions, gradient_dimensions,
             color1, 0, 0, newcolor2, true);
    	}
    }
    

    RoundRectangle2D.Float outer_rectangle = new RoundRectangle2D.Float();
    RoundRectangle2D.Float inner_rectangle = new RoundRectangle2D.Float();

    if (orientation == 0) {

      outer_rectangle.setRoundRect(0, 0, width, height, curvature, curvature);

      // The inner rectangle is inset by delta on every side, so an 80x80 body gives 3,3,74,74 with
      // curvature 14.
      inner_rectangle.setRoundRect(delta, delta, width - 2 * delta,
          height - 2 * delta, curvature - 2 * delta, curvature - 2 * delta);
    }

    else if (orientation == 1) {

      outer_rectangle.setRoundRect(0, 0, height, width, curvature, curvature);

      inner_rectangle.setRoundRect(delta, delta, height - 2 * delta,
          width - 2 * delta, curvature - 2 * delta, curvature - 2 * delta);
    }

    if (shape == 0) {

      outer_shape = outer_rectangle;
      inner_shape = inner_rectangle;
      // The status rings sit outside the body: 12 pixels beyond half the width for a rectangle
      // (131/2 + 12 = 77), and 6 pixels beyond it for a circle (80/2 + 6 = 46).
      progress_animation.setRadius(width / 2 + 12);
      diff_status.setRadius(width / 2 + 12);
    }
    else if (shape == 1) {

      Ellipse2D.Float outer_circle = new Ellipse2D.Float();
      Ellipse2D.Float inner_circle = new Ellipse2D.Float();

      outer_circle.setFrame(outer_rectangle.getBounds());
      inner_circle.setFrame(inner_rectangle.getBounds());

      outer_shape = outer_circle;
      inner_shape = inner_circle;
      progress_animation.setRadius(width / 2 + 6);
      diff_status.setRadius(width / 2 + 6);
    }

    updateIconTransform();
    // Because the module rectangle geometry has changed, the overall bounds
    // which includes the geometry also needs to be updated
    update_overall_bounds = true;
  }

  public void updateIconTransform() {
    if (icon_image == null) {
      return;
    }
    // Update the affine transformation of the icon image to fill the module
    // rectangle
    int icon_widthheight;
    if (shape == 0) {
      icon_transform = ImageManager.getTransformScaleToFitAndCentre(icon_image,
          inner_shape.getBounds().width, inner_shape.getBounds().height);
      // translate is concatenated after the scale, so the inset is divided by the scale factor to
      // land at that many pixels.
      icon_transform.translate(
          inner_shape.getBounds().x / icon_transform.getScaleX(),
          inner_shape.getBounds().y / icon_transform.getScaleY());
    }
    else if (shape == 1) {
      // The largest square inside the circle has side width*sin(45°); for width 80 that is 56,
      // offset by (80-56)/2 = 12 on both axes.
      icon_widthheight = (int) (width * Math.sin(Math.PI / 4));
      double xy = (width - icon_widthheight) / 2;
      icon_transform = ImageManager.getTransformScaleToFitAndCentre(icon_image,
          icon_widthheight, icon_widthheight);
      icon_transform.translate(xy / icon_transform.getScaleX(),
          xy / icon_transform.getScaleY());
    }
  }

  @Override protected void drawModuleInfo(Graphics2D g2, int x, int y) {


    // The cast requires the module to be a ConcreteModule.
    ConcreteModule cm = (ConcreteModule) module;
    URL execLocation = URL.makeURL(cm.getExecLocation());
    hostAndPort = execLocation.getHostAndPort();
    // Only a location with a host and port adds a gray line, placed one font height plus 5 pixels
    // below y.
    if(hostAndPort != null){
    	y += (5 + module_author_font.getSize());
            g2.setFont(module_author_font);
    	g2.setColor(Color.GRAY);
            g2.drawString(hostAndPort, x, y);  
    }

  }
  
  public boolean isLocalhost(){
	    
	    ConcreteModule cm = (ConcreteModule) module;
	    URL execLocation = URL.makeURL(cm.getExecLocation());
	    return execLocation.isLocalhost();
	  
  }

}
