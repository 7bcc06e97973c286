package ui.gui.javazui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.List;

/**
 * Box of word-wrapped text drawn as one UILabel per line. Layout is recomputed at draw time
 * whenever need_update is set.
 */
public class UITextBox extends UIBaseObject {

	/** String representing text to be drawn in this text box */
	private String text;
	
	/**
	 * Labels are reused by index across updates. Surplus labels are hidden rather than removed.
	 */
	private List<UILabel> lines;
	
	private Color colour;
	private Font font;
	private int border_x = 0;
	private int border_y = 0;
	
	private Color background_colour;
	private Color background_stroke_colour;
	private Stroke background_stroke;
	
	/** Number of pixels to allow for spacing between lines */
	private int line_spacing = 3;
	
	/** flag to indicate whether this text box needs to re-update it's line
	 * coordinates based on changes */
	private boolean need_update = false;
	
	/** flag to indicate whether this box can grow in the y-dimension as
	 * needed
	 */
	private boolean y_expandable = false;
	
	
	public UITextBox() {
		
		// Default bounds are 120 x 40 at the origin until the caller sets them.
		super(0,0,120,40);
		
		text = "";
		lines = new ArrayList<UILabel>();
		colour = Color.BLACK;
		
	}
	
	public void setText(String new_text) {
		text = new_text;
		need_update = true;
	}
	
	public void setAutoExpandY(boolean b) {
		y_expandable = b;
		need_update = true;
	}

	public void setFont(Font new_font) {
		font = new_font;
		need_update = true;
	}
	
	public void setColour(Color c) {
		colour = c;
	}
	
	/**
	 * Sets (x,y) border paddings, in pixels, between the edges of the text
	 * box and the border of the text
	 * @param _border_x
	 * @param _border_y
	 */
	public void setBorder(int _border_x, int _border_y) {
		border_x = _border_x;
		border_y = _border_y;
	}
	
	public void setBackgroundColour(Color c) {
		background_colour = c;
	}
	
	public void setBackgroundStrokeColour(Color c) {
		background_stroke_colour = c;
	}
	
	public void setBackgroundStroke(Stroke s) {
		background_stroke = s;
	}
	
	public void setLineSpacing(int new_line_spacing) {
		line_spacing = new_line_spacing;
	}
	
	public String getText() {
		return text;
	}
	
	
	/**
	 * Splits the text into lines that fit the width of the box and
	 * updates the line labels and the box height accordingly.
	 * @param g2 Graphics 2D object for drawing strings and getting font info
	 */
	public void update(Graphics2D g2) {
		
		/** strategy is to draw as much text as would fit on each line
		 * and than update the y coordinate for the next line */
		
		String current_word = "";
		String current_line = "";
		int current_line_number = 0;
		int current_x = x + border_x;
		int current_y = y + border_y;
		
		/** Flag to indicate whether a word previously added to a new
		 * line is too long to fit on the new line.  We need this information
		 * in order to decide whether to break the word, or set the 
		 * current line aside and start a new one 
		 */
		boolean line_exceeds_width = false;
		
		// Runs one step past the end so that a synthetic space flushes the last word through the
		// normal space handling.
		for (int i=0 ; i<=text.length() ; ++i) {
			boolean end_of_line = false;
			
			/** At end of input, we need something beyond it to force 
			 * the current line to be flushed with current string
			 */
			char c;
			if (i == text.length()) {
				c = ' ';
			} else {
				c = text.charAt(i);
			}
			
			
			/** Handle a newline first - the easy case */
			if (c == '\n') {
				
				/** Put together the current line and update 
				 * the line number and model */
				if (current_line.length() == 0) {
					current_line = current_word;
				} else {
					current_line = current_line + " " + current_word;
				}
				// A newline ends the line whatever its width, then layout moves down one line.
				updateLine(current_line_number,
						current_x, current_y, width, font.getSize(),
						current_line);
				
				current_word = "";
				current_line = "";
				end_of_line = true;
			}
			
			/** now the case where we reach a space and can
			 * go ahead and add the current word to the line if it fits
			 */
			else if (c == ' ') {
				/** Check to see whether the current word goes over the width of
				 * the text box */
				if (line_exceeds_width 
					|| font.getStringBounds(
							(current_line.length() == 0
								? current_word
								: current_line + " " + current_word), 
							g2.getFontRenderContext()).getWidth()
							> width - (2 * border_x)) {
					
					/** If we don't want to expand, and the previous addition
					 * caused us to overshoot, we need to ellipsize the 
					 * previous word and add it */
					if (!y_expandable 
						&& current_y - y
								+ font.getSize()
								+ line_spacing
								+ font.getSize()
						>= height - (2 * border_y)) {
						// Reached when a further line would not fit. With y 0, font 12, spacing 3,
						// height 40 and no border, the second line at current_y 15 gives
						// 15+12+3+12 = 42 >= 40. The last character is replaced by "..." and
						// layout stops.
						current_line = current_line.substring(
								0, current_line.length() - 1) + "...";
						updateLine(current_line_number,
								current_x, current_y, width, font.getSize(), 
								current_line);
						current_line = "";
						current_word = "";
						break;
					}
												
					updateLine(current_line_number, 
							current_x, current_y, width, font.getSize(), 
							current_line);
									
					// The word that overflowed starts the next line.
					current_line = current_word;
					end_of_line = true;
					
				/** If not, then add it and keep looping */
				} else {
					if (current_line.length() == 0) {
						current_line = current_word;
					} else {
						current_line = current_line + " " + current_word;
					}
				}
				current_word = "";
			}
			
			/** finally, determine if we've exceeded line width with the 
			 * current character being drawn and, if so,
			 * break the word or move it to the next line */
			else if (line_exceeds_width
				|| font.getStringBounds(
							current_word + c,
							g2.getFontRenderContext()
							).getWidth()
							> width - (2 * border_x)) {
				
				/** if we don't have a current line, then we've gone over
				 * when adding the next character to a single word, which
				 * is broken over a newline */
				if (current_line.length() == 0) {
					
					/** Quit looping if we are not expanding Y and we
					 * don't have room for another line */
					if (!y_expandable
						&& current_y - y
								+ font.getSize()
								+ line_spacing
								+ font.getSize()
						>= height - (2 * border_y)) {
						// A single word wider than the box with no room below is cut to "..." and
						// layout stops.
						current_word = current_word.substring(
								0, current_word.length() - 1) + "...";
						updateLine(current_line_number,
								current_x, current_y, width, font.getSize(), 
								current_word);
						current_word = "";
						break;
					}
					
					
					current_line = current_word;
					updateLine(current_line_number,
							current_x, current_y, width, font.getSize(),
							current_line);
					current_line = "";
					// The overflowing character begins the rest of the broken word on the next
					// line.
					current_word = c + "";
					
					end_of_line = true;
					
				/** This sequence of characters, whatever it may
				 * ultimately be, needs to start out on a new line, so
				 * keep collecting it and flag the line as full */
				} else {
					// While set, every following character and the next space take the overflow
					// branches. This moves the word whole to a new line instead of splitting it.
					line_exceeds_width = true;
					current_word += c;
				}
			} 
			
			/** otherwise, add a letter to current word and loop back around */
			else {
			
				current_word += c;
			}
			
			/** increment line number if needed */
			if (end_of_line) {
				current_line_number += 1;
								
				// Reset so the new line's widths are measured afresh.
				line_exceeds_width = false;
				
				// Lines are font size plus line_spacing apart, e.g. 12 + 3 = 15 pixels.
				current_y += font.getSize() + line_spacing; 
			}
		}
		
		/** If there's some left over from the loop, put it in the model */
		if (current_line.length() != 0
				|| current_word.length() != 0) {
			if (current_line.length() == 0) {
				current_line = current_word;
			} else {
				current_line += " " + current_word;
			}
			
			updateLine(current_line_number,
					current_x, current_y, width, font.getSize(),
					current_line);
			current_line_number += 1;
					
		}
		
		/** Clear out the remaining lines */
		for (int i=current_line_number ; i<lines.size() ; ++i) {
			// Labels left over from a longer earlier text stay in the list but are hidden.
			lines.get(i).setVisible(false);
		}
		
		/** update the text box height */
		if (y_expandable) {
			height = current_y + font.getSize() + border_y - y;
		}
		
		// An expandable box's height was just set to reach the bottom of the last line plus the
		// bottom border. For example, y 0, border_y 2 and two lines of font 12 with spacing 3
		// give current_y 17 and height 17 + 12 + 2 = 31.
		super.update();
		
		/** Finally, unset our need for updating */
		need_update = false;
	}
	
	/**
	 * Fills out the fields of the UILabel object at index n in the 
	 * lines list with the given parameters to be drawn.  Creates the UILabel
	 * if it doesn't exist.
	 * @param n Index in lines of this line 
	 * @param _x x-coordinate of this line/label
	 * @param _y y-coordinate of this line/label
	 * @param _width Maximum width allowable for this line
	 * @param _height Height of the text as displayed
	 * @param text What to display
	 */
	private void updateLine(int n, int _x, int _y,
			int _width, int _height, String text) {
		
		// Line numbers only grow by one, so a missing index is always the next one and the
		// appended label lands at index n.
		UILabel current_label = null;
		try {
			current_label = lines.get(n);
		} catch (IndexOutOfBoundsException e) {
			current_label = new UILabel();
			lines.add( current_label );
		}
		
		/** set the label as visible in case it has been hidden before */
		current_label.setVisible(true);

		current_label.setPosition(_x, _y);
		current_label.setDimensions(_width, _height);
		current_label.setColour(colour);
		current_label.setFont(font);
		
		current_label.setText(text);
	}
	
	
	/**
	 * update() dereferences font, so nothing is laid out or drawn until setFont has been called.
	 */
	@Override
	public void draw(Graphics2D g2) {
		
		/** only attempt to draw if we have a font */
		if (font != null) {
		
			/** check whether an update is needed based on changes like
			 * a new font or new text before drawing
			 */
			if (need_update) { update(g2); }
			
			/** go ahead and draw a background fill, if we have one */
			if (background_colour != null) {
				// Fill comes before the outline so the stroke stays visible on top.
				g2.setPaint(background_colour);
				g2.fill(bounds);
			}
			
			if (background_stroke_colour != null
				&& background_stroke != null) {
				g2.setColor(background_stroke_colour);
				g2.setStroke(background_stroke);
				g2.draw(bounds);
			}
			
			/** prepare to draw the text */
			g2.setColor(colour);
			g2.setFont(font);
			
			/** loop through the lines and draw them */
			for (UILabel this_line : lines) {
				
				this_line.draw(g2);
				
				/** first, update our width if needed */
				int line_width = this_line.getWidth();
				
				/** update in case of the above width change */
				if (line_width != width) {
					width = line_width;
					update(g2);
				}
			}
		}
	}
}
