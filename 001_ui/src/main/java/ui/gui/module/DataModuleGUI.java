/*
 * Draws a data module on the canvas. setModule reads the module's position, size and enabled
 * input/output counts, then calls update. update rebuilds the outer and inner shapes, the
 * gradients, the ring radii and the icon transform from that size. Source modules become circles,
 * or rounded rectangles when study properties are present; other modules become triangles. The two
 * colour methods replace the first gradient colour and re-run update, and the name and server
 * address are drawn as text.
 */
package ui.gui.module;

import data.Position;
import data.module.DataModule;
import data.module.Module;
import data.parameter.Parameter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import ui.gui.javazui.ImageManager;
import ui.gui.util.ImageUtils;

public class DataModuleGUI extends AbstractModuleGUI {

	static final long serialVersionUID = 1;

	public DataModuleGUI(Module m, ModuleGroupPainter parentMGP) {
		super(m, parentMGP);
		color1 = new Color(220, 220, 225);
		color2 = new Color(30, 30, 40);
		color3 = new Color(126, 126, 135);
		setModule(m);
	}

	@Override
	public void update()
	{
		// Inset between outer and inner shape, i.e. the border thickness; modules with study
		// properties get the thinner 5-unit border.
		float delta = 8;
		if (((DataModule) module).getStudyProperties() != null)
		{
			delta = 5;
		}

		// Gradients span a square of the larger side so the diagonal fade covers the whole shape,
		// and cycle beyond it.
		float gradient_dimensions = width > height ? width : height;
		outer_gradient = new GradientPaint(0, 0, color1, gradient_dimensions, gradient_dimensions, color3, true);
		inner_gradient = new GradientPaint(gradient_dimensions, gradient_dimensions, color1, 0, 0, color2, true);

		DataModule dataModule = (DataModule) module;
		if (dataModule.isSource())
		{
			RoundRectangle2D.Float outer_rectangle = new RoundRectangle2D.Float();
			RoundRectangle2D.Float inner_rectangle = new RoundRectangle2D.Float();
			// Orientation 1 swaps width and height; any other value leaves both rectangles at
			// their default all-zero frame.
			if (orientation == 0)
			{
				outer_rectangle.setRoundRect(0, 0, width, height, curvature, curvature);
				// With a 48x48 module and delta 8 the inner rectangle is 32x32 at (8,8), leaving
				// an 8-unit ring.
				inner_rectangle.setRoundRect(delta, delta, width - 2 * delta, height - 2 * delta, curvature - 2 * delta, curvature - 2 * delta);
			}
			else if (orientation == 1) {
				outer_rectangle.setRoundRect(0, 0, height, width, curvature, curvature);
				inner_rectangle.setRoundRect(delta, delta, height - 2 * delta, width - 2 * delta, curvature - 2 * delta, curvature - 2 * delta);
			}

			if (dataModule.getStudyProperties() != null)
			{
				outer_shape = outer_rectangle;
				inner_shape = inner_rectangle;
			}
			else
			{
				Ellipse2D.Float outer_circle = new Ellipse2D.Float();
				Ellipse2D.Float inner_circle = new Ellipse2D.Float();

				// Circles take the rectangles' integer bounds, so a 48x48 source gives a 48-wide
				// outer circle and a 32-wide inner one.
				outer_circle.setFrame(outer_rectangle.getBounds());
				inner_circle.setFrame(inner_rectangle.getBounds());

				outer_shape = outer_circle;
				inner_shape = inner_circle;
			}
		} else { // Non-source modules are drawn as triangles
			outer_shape = makeTriangle(0, 0, width, height, orientation);
			// Triangles use a 1.5x inset, e.g. 8 becomes 12, and the inset is truncated to int for
			// the inner origin.
			delta = delta * 1.5f;
			inner_shape = makeTriangle((int) delta, (int) delta, width - 2 * delta, height - 2 * delta, orientation);
		}

		// Both rings sit 6 units beyond half the width, e.g. radius 30 for a 48-wide module.
		progress_animation.setRadius(width / 2 + 6);

		diff_status.setRadius(width / 2 + 6);

		// Must follow the shape rebuild, since the transform is taken from outer_shape's bounds.
		updateIconTransform();

		update_overall_bounds = true;
	}

	@Override
	protected void drawModule(Graphics2D g2)
	{
		DataModule dm = (DataModule) module;

		super.drawModule(g2);
	}

	/*
	 * Scales the icon to fit the outer shape's bounds, centred, then shifts it to the shape's position.
	 */
	public void updateIconTransform()
	{
		// Without an icon the previous icon_transform is left as it was.
		if (icon_image == null) {
			return;
		}
		icon_transform = ImageManager.getTransformScaleToFitAndCentre(icon_image, outer_shape.getBounds().width, outer_shape.getBounds().height);
		// The offset is divided by the scale because translate is applied in the already-scaled
		// space, so the icon lands at the shape's position in canvas units.
		icon_transform.translate(outer_shape.getBounds().x / icon_transform.getScaleX(), outer_shape.getBounds().y / icon_transform.getScaleY());
	}

	@Override
	public final void setModule(Module m)
	{
		if (m == null) {
			return; // If we're being zeroed, just return
		}

		module = m;

		// Now read all the data from the module
		Position pos = m.getPosition();
		this.x = pos.x;
		this.y = pos.y;

		// Default 48x48; study-properties modules use 40x40, and non-source modules are then
		// scaled by 1.2, e.g. 48 becomes 57.6 before any conversion to the field's type.
		this.width = 48;
		this.height = 48;

		if (((DataModule) module).getStudyProperties() != null)
		{
			this.width = 40;
			this.height = 40;
		}

		// Reset before counting so repeated calls don't accumulate; disabled parameters are
		// counted on neither side.
		this.input_count = 0;
		this.output_count = 0;

		// Count enabled inputs/outputs
		for (Parameter p : m.getParameters())
		{
			if (p.isEnabled())
			{
				if (p.isInput()) {
					input_count++;
				}
				else {
					output_count++;
				}
			}
		}

		DataModule dataModule = (DataModule) m;
		if (dataModule.isSource() == false)
		{
			this.width *= 1.2;
			this.height *= 1.2;
		}

		icon_image = ImageUtils.getIconImage(module.getIconData());


		progress_animation.setHighlightColour(color2);
		// Update anything based on width & height now
		update();
		updateConnectNodes();
	}

	public void updateDataSourceErrorColor()
	{
		// The gradients capture their colours when built, so update is needed for the red to show.
		color1 = Color.RED;
		update();
	}

	public void resetDataModules()
	{
		// Restores the constructor's default first colour and rebuilds the gradients.
		color1 = new Color(220, 220, 225);
		update();
	}

	@Override
	protected void drawModuleName(Graphics2D g2, int x, int y)
	{
		g2.setFont(module_name_font);
		if (isSelected()) {
			g2.setColor(Color.black);
		}
		else {
			g2.setColor(Color.GRAY);
		}
		g2.drawString(module.getName(), x, y);
	}

	@Override
	protected void drawModuleInfo(Graphics2D g2, int x, int y)
	{
		DataModule dataModule = (DataModule) module;
		// Only File and Directory parameter types draw the server address.
		if (dataModule.getParameterType().equals("File") || dataModule.getParameterType().equals("Directory"))
		{
			hostAndPort = dataModule.getServerAddress();
			if (hostAndPort != null)
			{
				// The address goes one author-font line plus 5 units below the given y.
				y += 5 + module_author_font.getSize();
				g2.setFont(this.module_author_font);
				g2.setColor(Color.GRAY);
				g2.drawString(hostAndPort, x, y);
			}
		}
	}
}
