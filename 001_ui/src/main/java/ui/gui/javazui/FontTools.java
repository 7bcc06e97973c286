/*
 * Shortens a string to fit a pixel width, marking the cut with "..." on the right or on the left.
 * Each direction comes in two forms: one sums precomputed per-character widths from lcw, and the
 * other measures the growing string with the font and the render context of the Graphics2D. The
 * two handler classes only pick a direction and forward to the matching static method.
 */
package ui.gui.javazui;

import java.awt.Font;
import java.awt.Graphics2D;

public class FontTools {
	public static interface TruncationHandler {
		public String truncate(String text, int width, double[] lcw, Graphics2D g2);
		public String truncate(String text, int width, Font font, Graphics2D g2);
	}
	
	static String truncateOnRight(String text, int width, double[] lcw, Graphics2D g2) {
		String output = "";
		double outputLen = 0;
		for(int i=0; i<text.length(); i++) {
			// lcw is indexed by character position in text, so it needs at least text.length()
			// entries.
			outputLen += lcw[i];
			if(outputLen > width) {
				// On overflow the last two kept characters are dropped and "..." is appended. For
				// example, with "abcdef" overflowing at 'e', "abcd" is kept and becomes "ab...".
				// If every character fits, the whole text comes back unchanged.
				output = output.substring(0, Math.max(0, output.length()-2)) + "...";
				break;
			} else {
				output += text.charAt(i);
			}
		}
		return output;
	}
	
	static String truncateOnRight(String text, int width, Font font, Graphics2D g2) {
		String output = "";
		for(int i=0; i<text.length(); i++) {
			if(font.getStringBounds(output + text.charAt(i), g2.getFontRenderContext()).getWidth() > width) {
				output = output.substring(0, Math.max(0, output.length()-2)) + "...";
				break;
			} else {
				output += text.charAt(i);
			}
		}
		return output;
	}
	
	static String truncateOnLeft(String text, int width, double[] lcw, Graphics2D g2) {
		String output = "";
		double outputLen = 0;
		for(int i=text.length()-1; i>=0; i--) {
			outputLen += lcw[i];
			if(outputLen > width) {
				// This mirrors the right-hand case: characters are kept from the end, and on
				// overflow the first two kept are dropped before "..." is prepended.
				output = "..." + output.substring(Math.min(2, output.length()), output.length());
				break;
			} else {
				output = text.charAt(i) + output;
			}
		}
		return output;
	}
	
	static String truncateOnLeft(String text, int width, Font font, Graphics2D g2) {
		String output = "";
		for(int i=text.length()-1; i>=0; i--) {
			if(font.getStringBounds(output + text.charAt(i), g2.getFontRenderContext()).getWidth() > width) {
				output = "..." + output.substring(Math.min(2, output.length()), output.length());
				break;
			} else {
				output = text.charAt(i) + output;
			}
		}
		return output;
	}
	
	public static class RightTruncationHandler implements TruncationHandler {
		public String truncate(String text, int width, double[] lcw, Graphics2D g2) {
			return truncateOnRight(text, width, lcw, g2);
		}
		public String truncate(String text, int width, Font font, Graphics2D g2) {
			return truncateOnRight(text, width, font, g2);
		}
	}
	
	public static class LeftTruncationHandler implements TruncationHandler {
		public String truncate(String text, int width, double[] lcw, Graphics2D g2) {
			return truncateOnLeft(text, width, lcw, g2);
		}
		public String truncate(String text, int width, Font font, Graphics2D g2) {
			return truncateOnLeft(text, width, font, g2);
		}
	}
}
