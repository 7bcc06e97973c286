/*
 * Builds and draws one clickable row for a Parameter: a full-size transparent background button
 * that carries row selection, a square toggle button on the left, and three labels placed at fixed
 * fractions of the row width. The toggle's fill and the labels' text colour come from a
 * three-valued state, which is read from the parameter once in the constructor. After that the
 * state changes only through setState, and nothing here writes it back to the parameter. Owners
 * attach behaviour by giving ActionListeners for the two buttons. mousePressed sends a press to
 * the toggle first and otherwise to the background button.
 */
package ui.gui.module;

import data.Variable;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.util.List;

import ui.gui.FontManager;
import ui.gui.javazui.UIBaseObject;
import ui.gui.javazui.UIButton;
import ui.gui.javazui.UIContainer;
import ui.gui.javazui.UILabel;
import ui.gui.javazui.UIStyleColour;
import ui.gui.javazui.UIStylePaint;

/**
 * One row of the module overview box: the enable/export toggle, the parameter name, its command
 * line switch and its value. The whole row is a button that selects it (press) or edits the value
 * (double click).
 */
public class ModuleOverviewParameter extends UIContainer {

	/** States of the toggle: disabled, enabled, enabled and exported. */
	public static final int STATE_DISABLED = 0;
	public static final int STATE_ENABLED = 1;
	public static final int STATE_EXPORTED = 2;

	private static final Color TEXT_COLOUR = new Color(40, 40, 70);

	/**
	 * One shared font for every row's labels, fetched once when the class loads.
	 */
	private static final Font font = FontManager.getInstance().getFont("Gill Sans", Font.PLAIN, 11);

	private final Parameter parameter;
	private final UIButton background_button;
	private final UIButton enable_button;
	private final UILabel name_label;
	private final UILabel switch_label;
	private final UILabel value_label;
	/**
	 * Holds one of the STATE_ constants and drives updateToggleStyle and isEnabled.
	 */
	private int state;
	/**
	 * When true, mousePressed skips the toggle, so a press on it falls through to the background
	 * button.
	 */
	private boolean toggle_frozen;

	public ModuleOverviewParameter(int _x, int _y, int _width, int _height, Parameter parameter) {
		super(_x, _y, _width, _height);
		this.parameter = parameter;

		background_button = new UIButton(0, 0, _width, _height);
		UIStylePaint background_style = new UIStylePaint();
		// Enabled and disabled are fully transparent, so the row shows a tint only while hovered
		// or selected.
		background_style.enabled = new Color(0f, 0f, 0f, 0f);
		background_style.disabled = new Color(0f, 0f, 0f, 0f);
		background_style.hover = new Color(1f, 1f, 1f, 0.15f);
		background_style.selected = new Color(1f, 1f, 0.6f, 0.35f);
		background_button.setBackgroundPaintStyle(background_style);
		background_button.setStrokeColourStyle(new UIStyleColour(null));
		addObject(background_button);

		// The toggle is a square at least 8 pixels wide and centred vertically; for a height of 20
		// the box is 16 and its y offset is 2.
		int box = Math.max(8, _height - 4);
		enable_button = new UIButton(3, (_height - box) / 2, box, box);
		enable_button.setStrokeColourStyle(new UIStyleColour(TEXT_COLOUR));
		addObject(enable_button);

		int name_x = 3 + box + 5;
		// Columns start at fixed fractions of the width: for a width of 400 the switch starts at
		// 180 and the value at 248. With a 16-pixel box the name starts at 24 and gets 180 - 24 -
		// 4 = 152 pixels.
		int value_x = (int) (_width * 0.62);
		int switch_x = (int) (_width * 0.45);

		name_label = label(name_x, switch_x - name_x - 4);
		// Output parameters are marked with an " (out)" suffix; inputs show the bare name.
		name_label.setText(parameter.getName() + (parameter.isInput() ? "" : " (out)"));
		switch_label = label(switch_x, value_x - switch_x - 4);
		switch_label.setText(parameter.getCLPrefix() == null ? "" : parameter.getCLPrefix());
		value_label = label(value_x, _width - value_x - 3);
		value_label.setText(valueText());

		// Disabled takes precedence over exported, so a disabled parameter never shows as
		// exported.
		if (!parameter.isEnabled()) {
			state = STATE_DISABLED;
		} else if (parameter.isExported()) {
			state = STATE_EXPORTED;
		} else {
			state = STATE_ENABLED;
		}
		// Must run after the three labels exist, because updateToggleStyle recolours them.
		updateToggleStyle();
		update();
	}

	/**
	 * Labels fill the row's full height and are never narrower than 10 pixels, even when the
	 * computed column width is smaller or negative.
	 */
	private UILabel label(int lx, int lwidth) {
		UILabel l = new UILabel();
		l.setFont(font);
		l.setColour(TEXT_COLOUR);
		l.setPosition(lx, 0);
		l.setDimensions(Math.max(10, lwidth), height);
		addObject(l);
		return l;
	}

	/**
	 * The values of the parameter, comma separated; "(connected)" for a connected input.
	 */
	private String valueText() {
		// A connected input shows "(connected)" instead of its values. An unconnected parameter
		// with no values gives an empty string.
		if (parameter.isInput() && parameter.isConnected()) {
			return "(connected)";
		}
		List<Variable> values = parameter.getValues();
		StringBuilder sb = new StringBuilder();
		for (Variable v : values) {
			if (sb.length() > 0) sb.append(", ");
			sb.append(v.getRawValue());
		}
		return sb.toString();
	}

	private void updateToggleStyle() {
		Color fill;
		// Disabled leaves the toggle unfilled and fades the label text; any other value that is
		// not STATE_EXPORTED is drawn as enabled.
		if (state == STATE_DISABLED) {
			fill = new Color(0f, 0f, 0f, 0f);
		} else if (state == STATE_EXPORTED) {
			fill = new Color(255, 200, 60);
		} else {
			fill = new Color(117, 133, 193);
		}
		enable_button.setBackgroundPaintStyle(new UIStylePaint(fill));
		Color text = state == STATE_DISABLED ? new Color(40, 40, 70, 120) : TEXT_COLOUR;
		name_label.setColour(text);
		switch_label.setColour(text);
		value_label.setColour(text);
	}

	public Parameter getParameter() { return parameter; }
	public UILabel getNameLabel() { return name_label; }
	public UILabel getSwitchLabel() { return switch_label; }
	public UILabel getValueLabel() { return value_label; }
	public UIBaseObject getParameterEnableButton() { return enable_button; }

	public boolean isEnabled() {
		return state != STATE_DISABLED;
	}

	public int getState() {
		return state;
	}

	/**
	 * The value is not checked against the constants; the new look is applied at once.
	 */
	public void setState(int new_state) {
		state = new_state;
		updateToggleStyle();
	}

	public void setBackgroundButtonListener(ActionListener l) {
		background_button.setActionListener(l);
	}

	public void setParameterEnableButtonListener(ActionListener l) {
		enable_button.setActionListener(l);
	}

	/**
	 * A frozen toggle ignores clicks (read-only workflows).
	 */
	public void setToggleFreze(boolean frozen) {
		// Disabling the button also gives it its disabled look.
		toggle_frozen = frozen;
		enable_button.setEnable(!frozen);
	}

	@Override
	public void setSelected(boolean b) {
		// Keeps the background button's selected tint in step with the row's own selection flag.
		super.setSelected(b);
		background_button.setSelected(b);
	}

	/**
	 * A press on the toggle goes to the toggle only; elsewhere it selects the row.
	 */
	@Override
	public boolean mousePressed(int m_x, int m_y) {
		if (!contains(m_x, m_y)) {
			return false;
		}
		// Coordinates are made relative to the row by subtracting its x and y before the children
		// test them.
		if (!toggle_frozen && enable_button.mousePressed(m_x - x, m_y - y)) {
			return true;
		}
		// Whatever this button does with the press, the row reports it as handled because the
		// point lies inside the row.
		background_button.mousePressed(m_x - x, m_y - y);
		return true;
	}

	@Override
	public void draw(Graphics2D g2) {
		// Sets a 1-pixel stroke before the children draw, so the toggle outline does not inherit a
		// wider stroke left by earlier painting.
		g2.setStroke(new BasicStroke(1f));
		super.draw(g2);
	}
}
