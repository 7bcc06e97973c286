/*
 * Draws one line of text whose characters each take bold, italic, size and family from a
 * DefaultStyledDocument, starting at styleLineStart in that document. Truncation uses
 * per-character widths supplied through setLineCharWidths rather than font metrics. Alignment
 * offsets come from the base font's bounds of the drawn text. Setters set need_update, and draw
 * runs update(Graphics2D) before painting and caches the Graphics2D so update() can rerun it
 * later.
 */
package ui.gui.javazui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

public class UIStyledLabel extends UIBaseG2DObject {

	private Color colour;
	private Font font;
	private String text;
	private String drawn_text;
	private double rotation = 0;
	/**
	 * Widths of this line's characters in order, given to the truncation handler instead of the
	 * font.
	 */
	private double[] lineCharWidths;
	
	private int horizontal_align;
	private int vertical_align;
	private int horizontal_offset;
	private int vertical_offset;
	/**
	 * Document offset of this line's first character; character i is styled from position
	 * styleLineStart + i.
	 */
	private int styleLineStart;
	
	private DefaultStyledDocument styledDocument = null;
	
	boolean truncated = false;
	
	FontTools.TruncationHandler truncation_handler;
	
	boolean auto_resize_x;
	boolean need_update = false;

	public UIStyledLabel() {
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
		this.styledDocument = new DefaultStyledDocument(); 

		update();
	}

	public void setText(String newText) {
		this.text = newText;
		this.need_update = true;
	}

	public void setFont(Font newFont) {
		this.font = newFont;
		this.need_update = true;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
		this.need_update = true;
	}

	public void setVerticalAlign(int align) {
		this.vertical_align = align;
		this.need_update = true;
	}

	public void setHorizontalAlign(int align) {
		this.horizontal_align = align;
		this.need_update = true;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	public void setLineCharWidths(double[] lineCharWidths) {
		// Copies the array so the caller can keep reusing its own buffer.
		this.lineCharWidths = new double[lineCharWidths.length];
		System.arraycopy(lineCharWidths, 0, this.lineCharWidths, 0, lineCharWidths.length);
	}

	public void setAutoResizeX(boolean autoResize) {
		auto_resize_x = autoResize;
	}

	public void setTruncationHandler(FontTools.TruncationHandler handler) {
		this.truncation_handler = handler;
	}

	public void setColour(Color colour) {
		this.colour = colour;
	}

	public void setStyledDocument(DefaultStyledDocument styledDoc) {
		this.styledDocument = styledDoc;
	}
	public void setStyleLineStart(int offset) {
		this.styleLineStart = offset;
	}
	
	public DefaultStyledDocument getStyledDocument() {
		return this.styledDocument;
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
	 * Declared final, so subclasses cannot change how the cached Graphics2D is reused.
	 */
	@Override
	public final void update() {
		if (saved_g2 != null) {
			update(saved_g2);
			need_update = false;
		}
	}

	public void update(Graphics2D g2) {

		truncated = false;

		// In fixed-width mode the cut point depends on lineCharWidths, not on the font.
		if (!auto_resize_x) {
			drawn_text = truncation_handler.truncate(text, width, lineCharWidths, g2);
			truncated = (drawn_text.equals(text) == false);
		} else {
			drawn_text = text;

			Rectangle string_bounds = this.font.getStringBounds(this.text, g2.getFontRenderContext()).getBounds();
			this.width = (int)string_bounds.getWidth();
			this.height = (int)string_bounds.getHeight();
		}

		// Offsets are measured with the base font, not the per-character styled fonts that draw
		// uses.
		Rectangle string_bounds = this.font.getStringBounds(this.drawn_text, g2.getFontRenderContext()).getBounds();

		// 0 = left, 1 = centre, 2 = right
		if (horizontal_align == 0) {
			horizontal_offset = 0;
		} else if (horizontal_align == 1) {
			// Example: width 160 and drawn text 100 wide give a centre offset of 30 and a right
			// offset of 60. Codes outside 0 to 2 keep the previous value.
			horizontal_offset = (int)(width - string_bounds.getWidth()) / 2;
		} else if (horizontal_align == 2) {
			horizontal_offset = (int)(width - string_bounds.getWidth());
		}

		// 0 = top, 1 = centre, 2 = bottom
		if (vertical_align == 0) {
			vertical_offset = 0;
		} else if (vertical_align == 1) {
			vertical_offset = (int)(height - string_bounds.getHeight()) / 2;
		} else if (vertical_align == 2) {
			vertical_offset = (int)(height - string_bounds.getHeight());
		}

		super.update();
	}

	public void draw(Graphics2D g2) {
		if (this.isVisible() && font != null) {
			if (need_update) {
				update(g2);
				need_update = false;
			}

			if (drawn_text != null) {
				g2.setColor(colour);
				
				if (this.rotation != 0) {

					AffineTransform saved_transform = g2.getTransform();
					// The rotated path draws the whole string in one call with whatever font g2
					// already holds, so per-character styles do not apply here.
					g2.translate(x, y + font.getSize());
					g2.rotate(this.rotation);
					g2.drawString(drawn_text, horizontal_offset, vertical_offset);
					g2.setTransform(saved_transform);
					
				} else {
				
					int w = 0;
					int offset = 0;
					// Each character is drawn in its own font at a running x offset, advanced by
					// that character's width cut to whole pixels. For example, widths 7.6 and 9.2
					// put the third character 16 pixels in.
					for (int i = 0; i < drawn_text.length(); i++) {
						int fontStyle = 0;
						int fontSize = font.getSize();
						String fontFamily = font.getFamily();
						
						// This line's characters start at styleLineStart in the shared document,
						// so a wrong styleLineStart styles the line with another line's
						// attributes.
						AttributeSet attrs = styledDocument.getCharacterElement(styleLineStart + i).getAttributes();
						if (StyleConstants.isBold(attrs)) {
							fontStyle |= Font.BOLD;
						} if (StyleConstants.isItalic(attrs)) {
							fontStyle |= Font.ITALIC;
						}
						fontSize = StyleConstants.getFontSize(attrs);
						fontFamily = StyleConstants.getFontFamily(attrs);
						
						final Font f = new Font(fontFamily, fontStyle, fontSize);
						g2.setFont(f);
						
						String ch = Character.toString(drawn_text.charAt(i));
						// The baseline uses the base font's size, so larger styled characters
						// share the same baseline.
						g2.drawString(ch, x + horizontal_offset + offset, y + vertical_offset + font.getSize());
						
						Rectangle string_bounds = f.getStringBounds(ch, g2.getFontRenderContext()).getBounds();
						w = (int)string_bounds.getWidth();
						
						offset += w;
					}
					
				}
			}

			// Cached for update(), which can lay out only after a draw has supplied a render
			// context.
			saved_g2 = g2;
		}
	}

	public boolean mouseMoved(int m_x, int m_y) {
		if (contains(m_x, m_y)) {
			setMouseHover(true);
			return true;
		} else {
			setMouseHover(false);
			return false;
		}
	}

}
