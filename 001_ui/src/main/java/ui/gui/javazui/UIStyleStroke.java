/*
 * Holds one Stroke per widget state (enabled, disabled, hover, selected): either four given
 * strokes or one stroke shared by all four.
 */
package ui.gui.javazui;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class UIStyleStroke {
	
	public Stroke enabled, disabled, hover, selected;

	public UIStyleStroke() {
		// One 1-pixel BasicStroke instance is shared by all four states.
		BasicStroke stroke = new BasicStroke(1);
		this.selected = stroke;
		this.hover = stroke;
		this.disabled = stroke;
		this.enabled = stroke;
	}
	
	public UIStyleStroke(Stroke s) {
		this.selected = s;
		this.hover = s;
		this.disabled = s;
		this.enabled = s;
	}
	
	public UIStyleStroke(Stroke _enabled, Stroke _disabled, Stroke _hover, Stroke _selected) {
		this.enabled = _enabled;
		this.disabled = _disabled;
		this.hover = _hover;
		this.selected = _selected;
	}
	
}
