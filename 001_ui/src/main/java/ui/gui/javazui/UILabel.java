/*
 * Draws one line of text inside a box. It either shortens the text with a pluggable truncation
 * handler or, in auto-resize mode, grows the box to fit the text. Setters that change layout
 * inputs (text, font, size, alignment) set need_update, and draw recomputes the drawn text and
 * alignment offsets just before painting. draw caches the last Graphics2D in saved_g2 so update()
 * can recompute later without being given one.
 */
package ui.gui.javazui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

public class UILabel extends UIBaseG2DObject {

	private Color colour;
	private Font font;
	private String text;
	/**
	 * The text actually painted: the truncated form of text, or text itself in auto-resize mode.
	 * It stays null until update(Graphics2D) runs with a font set.
	 */
	private String drawn_text;
	private double rotation = 0;
	
	private int horizontal_align;
	private int vertical_align;
	/**
	 * Pixel offsets from the box's top-left corner to the text, recomputed in update(Graphics2D)
	 * from the alignment codes.
	 */
	private int horizontal_offset;
	private int vertical_offset;
	
	boolean truncated = false;
	
	FontTools.TruncationHandler truncation_handler;
	
	boolean auto_resize_x;
	boolean need_update = false;

	public UILabel() {
		super(0, 0, 160, 16);
		
		this.text = "";
		this.horizontal_align = 0;
		this.vertical_align = 1;
		this.horizontal_offset = 0;
		this.vertical_offset = 0;
		this.auto_resize_x = false;
		colour = Color.BLACK;
		saved_g2 = null;
		
		this.truncation_handler = new FontTools.RightTruncationHandler(); 

		// saved_g2 was just cleared, so this call does nothing and layout waits for the first
		// draw.
		update();
	}
	
	public void setText(String new_text) {
		this.text = new_text;
		this.need_update = true;
	}
	
	public void setFont(Font new_font) {
		this.font = new_font;
		this.need_update = true;
	}
	
	/**
	 * Position does not mark the label dirty, because the offsets are relative to x and y.
	 */
	public void setPosition(int _x, int _y) {
		this.x = _x;
		this.y = _y;
	}
	
	public void setDimensions(int _width, int _height) {
		this.width = _width;
		this.height = _height;
		this.need_update = true;
	}
		
	public void setVerticalAlign(int _align) {
		this.vertical_align = _align;
		this.need_update = true;
	}
	
	public void setHorizontalAlign(int _align) {
		this.horizontal_align = _align;
		this.need_update = true;
	}
	
	public void setRotation(double _rotation) {
		this.rotation = _rotation;
	}
		
	public void setAutoResizeX(boolean b) {
		auto_resize_x = b;
	}
	
	public void setTruncationHandler(FontTools.TruncationHandler _truncation_handler) {
		this.truncation_handler = _truncation_handler;
	}
	
	public void setColour(Color c) {
		this.colour = c;
	}
	
	public int getWidth() {
		return this.width;
	}
	
	public int getHeight() {
		return this.height;
	}
	
	public Font getFont() {
		return this.font;
	}
	
	public Color getColour() {
		return this.colour;
	}
		
	public String getText() {
		return this.text;
	}
	
	public boolean getAutoResizeX() {
		return this.auto_resize_x;
	}
	
	public boolean isTruncated() {
		return this.truncated;
	}
		
	/**
	 * Recomputes only when an earlier draw has cached a Graphics2D, since font metrics need a
	 * render context.
	 */
	public void update() {
		if (saved_g2 != null) {
			update(saved_g2);
			need_update = false;
		}  
	}
	
	public void update(Graphics2D g2) {
		
		// Any missing input leaves drawn_text and the offsets as they were.
		if (g2 != null && text != null && font != null) {
			
			truncated = false;
			
			if (auto_resize_x == false) {
				drawn_text = truncation_handler.truncate(text, width, font, g2);
				// truncated is true exactly when the handler returned a string different from
				// text.
				truncated = (drawn_text.equals(text) == false);
			}
			else {
				drawn_text = text;
				
				Rectangle string_bounds = this.font.getStringBounds(this.text, g2.getFontRenderContext()).getBounds();
				this.width = (int)string_bounds.getWidth();
				this.height = (int)string_bounds.getHeight();
			}
			
			// Alignment offsets are measured from drawn_text's bounds.
			Rectangle string_bounds = this.font.getStringBounds(this.drawn_text, g2.getFontRenderContext()).getBounds();
			
			// 0 = left, 1 = centre, 2 = right
			if (horizontal_align == 0) {
				horizontal_offset = 0;
			}
			else if (horizontal_align == 1) {
				// Example: box width 160 and text width 100 give 30 for centre and 60 for right. A
				// code outside 0 to 2 keeps the previous offset.
				horizontal_offset = (int)(width - string_bounds.getWidth()) / 2;
			}
			else if (horizontal_align == 2) {
				horizontal_offset = (int)(width - string_bounds.getWidth());
			}
			
			// 0 = top, 1 = centre, 2 = bottom
			if (vertical_align == 0) {
				vertical_offset = 0;
			}
			else if (vertical_align == 1) {
				// Text taller than the box gives a negative offset; for example, height 16 and
				// text height 20 give -2.
				vertical_offset =  (int)(height - string_bounds.getHeight()) / 2;
			}
			else if (vertical_align == 2) {
				vertical_offset = (int)(height - string_bounds.getHeight());
			}

			super.update();	
		}
	}
	
	public void draw(Graphics2D g2) {
		if (this.isVisible() && font != null) {
			
			if (need_update) {
				update(g2);
				need_update = false;
			}
			
			if (drawn_text != null) {
				g2.setColor(colour);
				g2.setFont(font);
						
				if (this.rotation != 0) {
					
					AffineTransform saved_transform = g2.getTransform();
					// Moves the origin to the label's baseline start, so the rotation pivots there
					// and the offsets apply in the rotated frame. The transform is restored
					// afterwards so later drawing is unaffected.
					g2.translate(x, y + font.getSize());
					g2.rotate(this.rotation);
					g2.drawString(drawn_text, horizontal_offset, vertical_offset);
					
					g2.setTransform(saved_transform);
				}
				else {
					// drawString takes a baseline, so font.getSize() is added to place the text
					// below y.
					g2.drawString(drawn_text, x + horizontal_offset, y + vertical_offset + font.getSize());
				}
			}
			
			saved_g2 = g2;
		}	
	}
	
	public boolean mouseMoved(int m_x, int m_y) {
		if (contains(m_x, m_y)) {
			setMouseHover(true);
			return true;
		}
		else {
			setMouseHover(false);
			return false;
		}
	}
	
}
