/*
 * Paint counterpart of UIStyleColour, holding one Paint per widget state. Its defaults are the
 * same four colours, and a single Paint can fill every state.
 */
package ui.gui.javazui;

import java.awt.Color;
import java.awt.Paint;

public class UIStylePaint {

	public Paint enabled, disabled, hover, selected;
	
	public UIStylePaint() {
		this.enabled = Color.BLUE;
		this.disabled = Color.LIGHT_GRAY;
		this.hover = Color.DARK_GRAY;
		this.selected = Color.YELLOW;
	}
	
	public UIStylePaint(Paint p) {
		this.selected = p;
		this.hover =p;
		this.disabled = p;
		this.enabled = p;
	}
	
	public UIStylePaint(Paint _enabled, Paint _disabled, Paint _hover, Paint _selected) {
		this.enabled = _enabled;
		this.disabled = _disabled;
		this.hover = _hover;
		this.selected = _selected;
	}
}
