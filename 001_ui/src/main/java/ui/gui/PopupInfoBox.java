/*
 * Base pop-up box: a white bold label on a translucent purple rounded rectangle placed at x, y in
 * canvas coordinates. setText and setDimensions raise needs_update. The next draw then measures
 * the label to fit the box around it and rebuilds the background shape and bounds. It then paints
 * the outline (when a stroke is set), the fill and the label, translated to x, y. target_object
 * lets a caller record what the box describes.
 */
package ui.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;

import ui.gui.javazui.UIBaseObject;
import ui.gui.javazui.UILabel;

/**
 * 
 *
 * Basic class for the pop-up boxes in the gui (contextual help box etc)
 */
public class PopupInfoBox extends UIBaseObject
{
	/**
	 * Padding between the box edge and the label, horizontally and vertically.
	 */
	protected int border_x = 8;
	protected int border_y = 3;

	protected Shape background_shape;
	protected Stroke stroke;
	protected Color stroke_colour;
	protected Color fill_colour;

	protected String text = "";
	protected UILabel label = new UILabel();

	protected Object target_object;

	protected boolean needs_update;

	public PopupInfoBox()
	{
		super(0, 0, 0, 0);

		label.setAutoResizeX(true);
		label.setFont(FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 12));
		label.setColour(Color.WHITE);
		stroke = null;
		stroke_colour = Color.BLACK;
		fill_colour = new Color(0.3f, 0.1f, 0.5f, 0.8f);

		target_object = null;

		needs_update = false;
	}
	
	public void setPosition(int _x, int _y)
	{
		x = _x;
		y = _y;

		label.setPosition(border_x, border_y);

		redraw_needed = true;
	}

	public void setDimensions(int _width, int _height)
	{
		width = _width;
		height = _height;

		label.setDimensions(width - border_x * 2, label.getFont().getSize());
		
		redraw_needed = true;
		needs_update = true;
	}

	public void setTargetObject(Object _object) { target_object = _object; }
	public Object getTargetObject() { return target_object; }
	
	public void setText(String _text)
	{
		text = _text;
		label.setText(text);

		redraw_needed = true;
		needs_update = true;
	}

	public void setAlpha(float a)
	{
		fill_colour = new Color(0.3f, 0.1f, 0.5f, a);
	}

	public void setFillColor(Color c){
		fill_colour = c;
	}
	
	public void update()
	{
		RoundRectangle2D new_background_shape = new RoundRectangle2D.Float();
		// The corner arc scales with height, so a 20-pixel-high box gets 10-pixel arcs.
		new_background_shape.setRoundRect(0, 0, width, height, (float)height / 2f, (float)height / 2f);
		background_shape = new_background_shape;

		bounds = new Rectangle(x, y, width + 1, height + 1);
	}

	public void update(Graphics2D g2)
	{
		label.setPosition(border_x, border_y);
		label.update(g2);
		
		// Sizes the box to the measured label plus borders, overriding any size from
		// setDimensions. For example, a 60x15 label gives a 76x21 box.
		width = label.getWidth() + 2 * border_x;
		height = label.getHeight() + 2 * border_y;

		update();

		needs_update = false;
	}

	public void draw(Graphics2D g2)
	{
		if (needs_update)
		{
			update(g2);
		}

		AffineTransform saved_transform = g2.getTransform();

		// The shape and label use box-local coordinates; the caller's transform is restored
		// afterwards.
		g2.translate(x, y);
		
		if (background_shape != null)
		{
			if (stroke != null)
			{
				// The outline is drawn before the fill, so the fill covers the inner half of the
				// stroke.
				Stroke saved_stroke = g2.getStroke();
				g2.setStroke(stroke);
				g2.setColor(stroke_colour);
				g2.draw(background_shape);
				g2.setStroke(saved_stroke);
			}

			g2.setPaint(fill_colour);
			g2.fill(background_shape);
		}

		label.draw(g2);

		g2.setTransform(saved_transform);

		redraw_needed = false;
	}
}
