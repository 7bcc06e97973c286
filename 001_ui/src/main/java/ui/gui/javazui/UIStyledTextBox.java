/*
 * Wraps text into lines at spaces, newlines and the box width, and shows each line with a reused
 * UIStyledLabel styled from a shared DefaultStyledDocument. update(Graphics2D) walks the text one
 * character at a time, measuring each in a font built from that position's style. It passes each
 * finished line and its character widths to updateLine. A box that cannot grow in y ends its last
 * fitting line in "...", and a collapsed box keeps only its first line. draw lays out when dirty,
 * then paints the background and every label.
 */
package ui.gui.javazui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;

public class UIStyledTextBox extends UIBaseObject {

	private String text;
	private List<UIStyledLabel> lines;
	private Color colour;
	private Font font;

	private int border_x = 0;
	private int border_y = 0;

	private Color background_colour;
	private Color background_stroke_colour;
	private Stroke background_stroke;
	private DefaultStyledDocument styledDocument = null;

	/**
	 * Extra pixels between lines; each line moves y down by the largest font size seen plus this
	 * value.
	 */
	private int line_spacing = 3;

	private boolean need_update = false;

	/**
	 * When true, update sets the box height to fit every line instead of cutting the text with
	 * "...".
	 */
	private boolean y_expandable = false;
	/**
	 * When false, layout stops after the first line and only label 0 is updated.
	 */
	private boolean isExpanded = true;
	

	public UIStyledTextBox() {
		super(0, 0, 120, 40);
		this.text = "";
		lines = new ArrayList<UIStyledLabel>();
		colour = Color.BLACK;
		styledDocument = new DefaultStyledDocument();
	}

	public void setText(String newText) {
		this.text = newText;
		this.need_update = true;
	}
	public void setAutoExpandY(boolean bool) {
		this.y_expandable = bool;
		this.need_update = true;
	}

	public void setFont(Font newFont) {
		this.font = newFont;
		this.need_update = true;
	}

	public void setColour(Color colour) {
		this.colour = colour;
	}

	/**
	 * Border and spacing feed the layout, but these setters do not mark the box dirty, so they
	 * take effect at the next update.
	 */
	public void setBorder(int borderX, int borderY) {
		border_x = borderX;
		border_y = borderY;
	}

	public void setBackgroundColour(Color c) {
		this.background_colour = c;
	}

	public void setBackgroundStrokeColour(Color c) {
		this.background_stroke_colour = c;
	}

	public void setBackgroundStroke(Stroke s) {
		this.background_stroke = s;
	}

	public void setLineSpacing(int newLineSpacing) {
		this.line_spacing = newLineSpacing;
	}

	public void setExpanded(boolean e) {
		this.isExpanded = e;
	}
	public boolean isExpanded() {
		return this.isExpanded;
	}

	public void setStyledDocument(DefaultStyledDocument styledDoc) {
		this.styledDocument = styledDoc;
	}

	public DefaultStyledDocument getStyledDocument() {
		return this.styledDocument;
	}

	public String getText() {
		return this.text;
	}
	
	public void update(Graphics2D g2) {

		double current_line_width = 0;
		double current_word_width = 0;
		double current_char_width = 0;
		// Widths of the current line's characters, one slot per character plus one spare. It is
		// sized for the whole text, since a line cannot be longer.
		double[] char_widths = new double[this.text.length() + 1];
		int char_index = 0;
		// Largest font size seen so far in the whole text, not per line; it sets each line's
		// height and vertical step.
		int maxSize = -1;

		String current_word = "";
		String current_line = "";
		int current_line_number = 0;
		int current_x = x + border_x;
		int current_y = y + border_y;

		boolean line_exceeds_width = false;
		boolean end_of_line = false;
		boolean end_of_word = false;
		boolean word_goes_to_new_line = false;

		// The loop runs one index past the end, where a synthetic space flushes the last word
		// through the normal word-end logic.
		for (int i = 0; i <= this.text.length(); i++) {
			AttributeSet attrs = styledDocument.getCharacterElement(i).getAttributes();
			int style = 0;
			if (StyleConstants.isBold(attrs))
				style |= Font.BOLD;
			if (StyleConstants.isItalic(attrs))
				style |= Font.ITALIC;
			int size = StyleConstants.getFontSize(attrs);
			if (size > maxSize) {
				maxSize = size;
			}
			// Keeps the font name from setFont but takes style and size from the document at this
			// index, so font must be set before update runs.
			font = new Font(font.getFontName(), style, size);

			final char c;
			if (i == this.text.length()) {
				c = ' ';
			} else {
				c = this.text.charAt(i);
			}

			if (current_line_number == 0) {
				current_y = y + border_y + maxSize / 3;
			}

			// A newline ends the word and the line together, and the flags below reset both for
			// the next line.
			if (c == '\n') {
				if (current_line.length() == 0) {
					current_line = current_word;
				} else {
					current_line = current_line + " " + current_word;
				}
				updateLine(current_line_number, current_x, current_y, width, maxSize, current_line, char_widths);
				end_of_word = true;
				end_of_line = true;
			} else if (c == ' ') {
				current_char_width = font.getStringBounds(String.valueOf(c), g2.getFontRenderContext()).getWidth();
				// If the word plus this space overflows, the line is emitted and the word is
				// carried to the next line. The space joins the word to the line, so it counts only
				// when the line is not empty.
				if (line_exceeds_width || current_line_width + (current_line.length() == 0 ? 0 : current_char_width) + current_word_width > width - 2 * border_x) {
					if (!y_expandable && current_y - y + line_spacing + maxSize >= height - 2 * border_y) {
						current_line = current_line.substring(0, Math.max(0, current_line.length() - 1)) + "...";
						updateLine(current_line_number, current_x, current_y, width, maxSize, current_line, char_widths);
						break;
					}
					updateLine(current_line_number, current_x, current_y, width, maxSize, current_line, char_widths);
					end_of_line = true;
					word_goes_to_new_line = true;
				} else {
					if (current_line.length() == 0) {
						current_line = current_word;
					} else {
						current_line = current_line + " " + current_word;
						current_line_width += current_char_width;
					}
					end_of_word = true;
				}
			} else {
				current_char_width = font.getStringBounds(String.valueOf(c), g2.getFontRenderContext()).getWidth();
				// Only the word itself is measured against the inner width here. A word too wide
				// for the box either stands alone on an empty line or sets line_exceeds_width,
				// which forces a break at the next space.
				if (line_exceeds_width || current_word_width + current_char_width > width - 2 * border_x) {
					if (current_line.length() == 0) {
						if (!y_expandable && current_y - y + line_spacing >= height - 2 * border_y) {
							current_word = current_word.substring(0, current_word.length() - 1) + "...";
							updateLine(current_line_number, current_x, current_y, width, maxSize, current_word, char_widths);
							break;
						}
						current_line = current_word;
						updateLine(current_line_number, current_x, current_y, width, maxSize, current_line, char_widths);
						current_word = String.valueOf(c);
						end_of_word = true;
						end_of_line = true;
						word_goes_to_new_line = true;
					} else {
						line_exceeds_width = true;
						current_word = current_word + c;
					}
				} else {
					current_word = current_word + c;
				}
			}

			// A finished word's width moves into the line width; otherwise the character's width
			// is added to the current word.
			if (end_of_word) {
				current_word = "";
				current_line_width += current_word_width;
				current_word_width = 0;
				end_of_word = false;
			} else if (!end_of_line) {
				current_word_width += current_char_width;
			}
			if (end_of_line) {
				// When a word carries over, the last widths (one per word character plus one) move
				// to the front of char_widths so the new line starts with them. If the copy range
				// falls outside the array, the catch leaves char_widths and char_index unchanged.
				if (word_goes_to_new_line) {
					if (current_line.length() != 0) {
						double[] tmp = new double[current_word.length() + 1];
						try {
							System.arraycopy(char_widths, char_index - tmp.length, tmp, 0, tmp.length);
							Arrays.fill(char_widths, 0);
							System.arraycopy(tmp, 0, char_widths, 0, tmp.length);
							char_index = tmp.length;
						} catch (ArrayIndexOutOfBoundsException ex) {}
					}
					word_goes_to_new_line = false;
					current_line = current_word;
					current_line_width = current_word_width;
					current_word_width = 0;
					current_word = "";
				} else {
					current_line = "";
					current_line_width = 0;
					Arrays.fill(char_widths, 0);
					char_index = 0;
				}
				current_line_number++;
				line_exceeds_width = false;
				// Each line steps down by maxSize plus line_spacing; for example, 12 + 3 = 15
				// pixels.
				current_y += maxSize + line_spacing;
				end_of_line = false;

			} else {
				// Widths are recorded only while the line continues, at the character's index
				// within the line.
				char_widths[char_index++] = current_char_width;
			}
			// A collapsed box stops once the first line has been emitted.
			if (!this.isExpanded() && current_line_number > 0) {
				break;
			}
		}

		// Emits whatever line or word is left when the loop ends or breaks early.
		if (current_line.length() != 0 || current_word.length() != 0) {
			if (current_line.length() == 0) {
				current_line = current_word;
			} else {
				current_line = current_line + " " + current_word;
			}
			updateLine(current_line_number, current_x, current_y, width, maxSize, current_line, char_widths);
			current_line_number++;
		}

		// set remaining labels to be invisible
		for (int i = current_line_number; i < lines.size(); i++) {
			lines.get(i).setVisible(false);
		}

		// set height so that if the text is not truncated, the entire text box will be drawn
		if (y_expandable) {
			this.height = current_y + this.border_y - y + maxSize;
		}
		// An expandable box's height is now last line y minus box y plus border and maxSize. For
		// example, y 0, border 4, last line at 40 and size 12 give 56. super.update then refreshes
		// bounds.
		super.update();

		need_update = false;
	}

	private void updateLine(int n, int _x, int _y, int _width, int _height, String text, double[] char_widths) {

		if (this.isExpanded() || !this.isExpanded() && n == 0) {
			UIStyledLabel current_label = null;
			try {
				// update emits lines in order from 0, so n is at most the list size and appending
				// places the new label at index n.
				current_label = lines.get(n);
			} catch (IndexOutOfBoundsException e) {
				current_label = new UIStyledLabel();
				lines.add(current_label);
			}
			current_label.setVisible(true);
			current_label.setPosition(_x, _y);
			// Each label's height is the box's running maxSize.
			current_label.setDimensions(_width, _height);
			current_label.setColour(colour);
			current_label.setFont(font);
			current_label.setText(text);
			// The shared width buffer is passed on; the label copies it, so later changes here do
			// not reach it.
			current_label.setLineCharWidths(char_widths);
			current_label.setStyledDocument(styledDocument);
		}
	}

	public void draw(Graphics2D g2) {
		if (font != null) {
			if (need_update) {
				update(g2);
			}

			if (background_colour != null) {
				g2.setPaint(background_colour);
				g2.fill(bounds);
			}

			if (background_stroke_colour != null && background_stroke != null) {
				g2.setColor(background_stroke_colour);
				g2.setStroke(background_stroke);
				g2.draw(bounds);
			}

			g2.setColor(colour);
			g2.setFont(font);

			// Each line's start in the document is the total of the previous lines' lengths plus
			// one separator per line. For example, lines "ab" and "cde" start at 0 and 3.
			int offset = 0;
			for (UIStyledLabel this_line : lines) {
				this_line.setStyledDocument(this.styledDocument);
				this_line.setStyleLineStart(offset);
				this_line.draw(g2);
				offset += this_line.getText().length() + 1;
			}
		}
	}

}
