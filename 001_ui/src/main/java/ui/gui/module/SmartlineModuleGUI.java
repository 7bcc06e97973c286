/*
 * Draws a smartline module as a small rounded bar with gradient fills and no module or package
 * name, and finds what is joined to its input and output parameters. setModule loads the position,
 * counts enabled user-defined inputs and outputs, fixes the size at 12 by 30, then calls update to
 * rebuild shapes and updateConnectNodes. The six lookup methods scan the painter's connection
 * lines for the first line touching the module's input or output parameter, and return that line,
 * the module at its other end, or the parameter at its other end. setPosition clamps to
 * non-negative coordinates, copies the position into the module and moves the attached lines.
 */
package ui.gui.module;

import data.Position;
import data.module.Module;
import data.module.SmartlineModule;
import data.parameter.Parameter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Iterator;

import ui.gui.util.ImageUtils;

public class SmartlineModuleGUI extends AbstractModuleGUI {


	static final long serialVersionUID = 1;

	public SmartlineModuleGUI(Module m, ModuleGroupPainter parentMGP) {

	    super(m, parentMGP);

        // Colours are set before setModule because setModule calls update, which builds the
        // gradients from them, and gives color2 to the progress animation.
        color1 = new Color(187, 190, 225);
        color2 = new Color(117, 133, 193, 230);
        color3 = new Color(20, 30, 123);

		setModule(m);
	}

	@Override
	public void setPosition(int new_x, int new_y) {

		// Clamps at zero, e.g. (-5, 20) becomes (0, 20).
		if (new_x < 0) {
			new_x = 0;
		}
		if (new_y < 0) {
			new_y = 0;
		}

		// The old position is kept in previous_x and previous_y before it is overwritten.
		previous_x = x;
		previous_y = y;
		this.x = new_x;
		this.y = new_y;

		module.setPosition(new_x, new_y);


		// Update connection lines
		Iterator<ModuleConnectNode> it = connect_nodes.values().iterator();
		while (it.hasNext()) {
			it.next().updateConnectionLines();
		}

		this.update();
	}



	@Override
	public void update() {

		// Inset in pixels between the outer and inner rectangles on every side.
		float delta = 3f;

		// Both gradients span a square whose side is the larger dimension, so for a 12 by 30 bar
		// they run from (0,0) to (30,30), repeating cyclically.
		float gradient_dimensions = width > height ? (float)width : height;
				
		outer_gradient = new GradientPaint(0f, 0f, color1,
				gradient_dimensions, gradient_dimensions, color3, true);

		inner_gradient = new GradientPaint(gradient_dimensions,
				gradient_dimensions, color1, 0f, 0f, color2, true);

		RoundRectangle2D.Float outer_rectangle = new RoundRectangle2D.Float();
		RoundRectangle2D.Float inner_rectangle = new RoundRectangle2D.Float();

		if (orientation == 0) {
			outer_rectangle.setRoundRect(0, 0, width, height, curvature, curvature);
			inner_rectangle.setRoundRect(delta, delta, width - 2f * delta,
					height - 2f * delta, curvature - 2f * delta, curvature - 2f
							* delta);
		} else if (orientation == 1) {
			// Orientation 1 swaps width and height, laying the bar on its side.
			outer_rectangle.setRoundRect(0f, 0f, height, width, curvature, curvature);
			inner_rectangle.setRoundRect(delta, delta, height - 2f * delta,
					width - 2f * delta, curvature - 2f * delta, curvature - 2f
							* delta);
		}

		this.outer_shape = outer_rectangle;
		this.inner_shape = inner_rectangle;

		// Both rings get a radius of half the width plus 12, so 18 for the 12-pixel bar.
		this.progress_animation.setRadius(width/2+12);
		this.diff_status.setRadius(width/2+12);

		updateIconTransform();

		update_overall_bounds = true;

	}

	@Override
	public void drawModuleName(Graphics2D g2, int x, int y) {

	}

	@Override
	public boolean drawPackageName(Graphics2D g2, int x, int y) {
		return false;

	}

	/**
	 * Draws the status text at (x, y) and returns y unchanged, so no line below it is offset.
	 */
	@Override
	public int drawModuleStatus(Graphics2D g2, int x, int y) {
		g2.setFont(module_status_font);
		g2.setColor(module_status_color);
		g2.drawString(status, x, y);

		return y;
	}

	public void updateIconTransform() {

	}

    @Override
	public final void setModule(Module m) {

    	// A null module leaves the existing state as it is.
    	if (m == null) {
    		return;
    	}

    	module = m;

    	Position pos = m.getPosition();
		x = pos.x;
		y = pos.y;

		// Requires a SmartlineModule; any other Module type fails this cast.
		SmartlineModule smodule = (SmartlineModule)m;

		// Count input and output parameters.
		this.input_count = 0;
		this.output_count = 0;
		// Only enabled user-defined parameters count toward input_count and output_count.
		for (Parameter p : smodule.getUserDefinedParameters()) {
			if (p.isEnabled())
			if (p.isInput()) {
				this.input_count += 1;
			} else {
				this.output_count += 1;
			}
		}



		this.width = 12;

		this.height = 30;

		this.curvature = 2;


		icon_image = ImageUtils.getIconImage(module.getIconData());

		progress_animation.setHighlightColour(color2);

		// update runs after width, height and curvature are set, because it builds the shapes from
		// them; updateConnectNodes follows.
		update();

		updateConnectNodes();

	}


	/**
	 * Module at the far end of the first line touching the input parameter; null if there is no
	 * input parameter or no such line.
	 */
	public ModuleGUI getSmartlineParentModuleGUI() {
		SmartlineModule smodule = (SmartlineModule)module;
		Parameter input_p = smodule.getInputParameter();

		if (input_p == null) {
			return null;
		}

		for (ModuleConnectLine cl : parentMGP.getModuleConnectLines()) {
			if (cl.getNode1().getParameter().equals(input_p)) {
				return cl.getNode2().getModuleGUI();
			} else if (cl.getNode2().getParameter().equals(input_p)) {
				return cl.getNode1().getModuleGUI();
			}
		}

		return null;
	}

	public ModuleGUI getSmartlineChildModuleGUI() {
		SmartlineModule smodule = (SmartlineModule)module;
		Parameter output_p = smodule.getOutputParameter();

		if (output_p == null) {
			return null;
		}

		for (ModuleConnectLine cl : parentMGP.getModuleConnectLines()) {
			if (cl.getNode1().getParameter().equals(output_p)) {
				return cl.getNode2().getModuleGUI();
			} else if (cl.getNode2().getParameter().equals(output_p)) {
				return cl.getNode1().getModuleGUI();
			}
		}

		return null;
	}

	/**
	 * The line itself rather than its far end; null under the same conditions.
	 */
	public ModuleConnectLine getSmartlineParentConnectLine() {
		SmartlineModule smodule = (SmartlineModule)module;
		Parameter input_p = smodule.getInputParameter();

		if (input_p == null) {
			return null;
		}

		for (ModuleConnectLine cl : parentMGP.getModuleConnectLines()) {
			if (cl.getNode1().getParameter().equals(input_p) ||
					cl.getNode2().getParameter().equals(input_p)) {

				return cl;
			}
		}

		return null;
	}

	public ModuleConnectLine getSmartlineChildConnectLine() {
		SmartlineModule smodule = (SmartlineModule)module;
		Parameter output_p = smodule.getOutputParameter();

		if (output_p == null) {
			return null;
		}

		for (ModuleConnectLine cl : parentMGP.getModuleConnectLines()) {
			if (cl.getNode1().getParameter().equals(output_p) ||
					cl.getNode2().getParameter().equals(output_p)) {

				return cl;
			}
		}

		return null;
	}

	/**
	 * Parameter at the far end of the first line touching the input parameter, matched by equals.
	 */
	public Parameter getSmartlineParentParameter() {
		SmartlineModule smodule = (SmartlineModule)module;
		Parameter input_p = smodule.getInputParameter();

		if (input_p == null) {
			return null;
		}

		for (ModuleConnectLine cl : parentMGP.getModuleConnectLines()) {
			if (cl.getNode1().getParameter().equals(input_p)) {
				return cl.getNode2().getParameter();
			} else if (cl.getNode2().getParameter().equals(input_p)) {
				return cl.getNode1().getParameter();
			}
		}

		return null;
	}

	public Parameter getSmartlineChildParameter() {
		SmartlineModule smodule = (SmartlineModule)module;
		Parameter output_p = smodule.getOutputParameter();

		if (output_p == null) {
			return null;
		}

		for (ModuleConnectLine cl : parentMGP.getModuleConnectLines()) {
			if (cl.getNode1().getParameter().equals(output_p)) {
				return cl.getNode2().getParameter();
			} else if (cl.getNode2().getParameter().equals(output_p)) {
				return cl.getNode1().getParameter();
			}
		}

		return null;
	}


}
