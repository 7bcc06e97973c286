/*
 * Holds one colour per widget state (enabled, disabled, hover, selected). The defaults are blue,
 * light grey, dark grey and yellow, and a single colour can fill all four states.
 */
package ui.gui.javazui;

import java.awt.Color;

public class UIStyleColour {
	
	public Color enabled, disabled, hover, selected;
	
	public UIStyleColour() {
		this.enabled = Color.BLUE;
		this.disabled = Color.LIGHT_GRAY;
		this.hover = Color.DARK_GRAY;
		this.selected = Color.YELLOW;
	}
	
	public UIStyleColour(Color c) {
		this.selected = c;
		this.hover = c;
		this.disabled = c;
		this.enabled = c;
	}
	
	public UIStyleColour(Color _enabled, Color _disabled, Color _hover, Color _selected) {
		this.enabled = _enabled;
		this.disabled = _disabled;
		this.hover = _hover;
		this.selected = _selected;
	}
	
	/**
	 * The same four Color references become Paint values, since Color implements Paint.
	 */
	public UIStylePaint toPaint() {
		return new UIStylePaint(enabled, disabled, hover, selected);
	}
	
}
