/*
 * Paints a canvas button and turns pointer events into action events. Each of the three current*
 * methods picks one value from its style object with the same precedence: disabled first, then
 * selected, then hover, then enabled. A disabled button therefore never shows hover. draw fills
 * the rectangle, outlines it and centres the label, skipping any part whose style value, font or
 * text is null. mouseMoved only tracks hover, while a press or double click fires the listener
 * only when the button is enabled, visible and hit.
 */
package ui.gui.javazui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;

/**
 * A rectangular button drawn on a canvas. Its paint, stroke and stroke colour follow the state:
 * selected, then hover, then enabled or disabled. A press inside it calls the action listener
 * with the command "button_pressed", a double click with "button_doubleclicked".
 */
public class UIButton extends UIBaseObject {

	protected ActionListener action_listener;
	protected UIStylePaint background_paint_style;
	protected UIStyleStroke stroke_style;
	protected UIStyleColour stroke_colour_style;
	protected String text;
	protected Font font;
	protected Color font_colour;

	public UIButton(int _x, int _y, int _width, int _height) {
		super(_x, _y, _width, _height);
		// The default background is fully transparent, so only the light grey outline shows until
		// a colour is set.
		background_paint_style = new UIStylePaint(new Color(0f, 0f, 0f, 0f));
		stroke_style = new UIStyleStroke();
		stroke_colour_style = new UIStyleColour(Color.LIGHT_GRAY);
		font_colour = Color.BLACK;
	}

	public void setActionListener(ActionListener listener) {
		action_listener = listener;
	}

	public void setBackgroundPaintStyle(UIStylePaint style) {
		background_paint_style = style;
	}

	public void setBackgroundColour(Color c) {
		background_paint_style = new UIStylePaint(c);
	}

	public void setStrokeStyle(UIStyleStroke style) {
		stroke_style = style;
	}

	public void setStrokeColourStyle(UIStyleColour style) {
		stroke_colour_style = style;
	}

	public void setText(String new_text) {
		text = new_text;
	}

	public void setFont(Font new_font) {
		font = new_font;
	}

	public void setFontColour(Color c) {
		font_colour = c;
	}

	protected Paint currentPaint() {
		if (!enable) return background_paint_style.disabled;
		if (selected) return background_paint_style.selected;
		if (mouse_hover) return background_paint_style.hover;
		return background_paint_style.enabled;
	}

	protected Stroke currentStroke() {
		if (!enable) return stroke_style.disabled;
		if (selected) return stroke_style.selected;
		if (mouse_hover) return stroke_style.hover;
		return stroke_style.enabled;
	}

	protected Color currentStrokeColour() {
		if (!enable) return stroke_colour_style.disabled;
		if (selected) return stroke_colour_style.selected;
		if (mouse_hover) return stroke_colour_style.hover;
		return stroke_colour_style.enabled;
	}

	@Override
	public void draw(Graphics2D g2) {
		if (!visible) {
			return;
		}
		Rectangle2D.Float r = new Rectangle2D.Float(x, y, width, height);
		Paint p = currentPaint();
		if (p != null) {
			g2.setPaint(p);
			g2.fill(r);
		}
		Stroke s = currentStroke();
		Color c = currentStrokeColour();
		if (s != null && c != null) {
			g2.setStroke(s);
			g2.setColor(c);
			g2.draw(r);
		}
		if (text != null && font != null) {
			g2.setFont(font);
			g2.setColor(font_colour);
			Rectangle2D tb = font.getStringBounds(text, g2.getFontRenderContext());
			// The x offset is half the spare width. The string bounds' getY() is negative (the
			// ascent), so subtracting it moves from the box top down to the baseline. For example,
			// height 30 with text height 14 and y -11 puts the baseline at y + 8 + 11 = y + 19.
			g2.drawString(text, (float) (x + (width - tb.getWidth()) / 2),
					(float) (y + (height - tb.getHeight()) / 2 - tb.getY()));
		}
		redraw_needed = false;
	}

	@Override
	public boolean mouseMoved(int m_x, int m_y) {
		boolean inside = contains(m_x, m_y);
		// A redraw is needed only when the pointer crosses the edge, not on every move inside.
		if (inside != mouse_hover) {
			redraw_needed = true;
		}
		mouse_hover = inside;
		// Returns true while the pointer is inside, whether or not the hover state changed.
		return inside;
	}

	@Override
	public boolean mousePressed(int m_x, int m_y) {
		if (enable && visible && contains(m_x, m_y)) {
			if (action_listener != null) {
				action_listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "button_pressed"));
			}
			// The press is consumed even with no listener, so a container stops offering it to the
			// objects beneath.
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDoubleClick(int m_x, int m_y) {
		if (enable && visible && contains(m_x, m_y)) {
			if (action_listener != null) {
				action_listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "button_doubleclicked"));
			}
			return true;
		}
		return false;
	}
}
