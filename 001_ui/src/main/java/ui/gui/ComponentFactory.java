/*
 * Static factories each build one Swing widget from the given constructor arguments and pass it
 * through style, which sets the shared plain 12-point Dialog font unless Constants.isOSX is set;
 * the same instance is then returned, so callers can configure it further.
 */
package ui.gui;

import java.awt.Font;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import pipeline.Constants;

/**
 * Builds the Swing widgets used across the dialogs, so every window gets the same fonts.
 * On OS X the system look is kept; elsewhere the widgets share one plain dialog font.
 */
public class ComponentFactory {

	/**
	 * Fetched once when the class loads and then set on every styled widget, so all of them share
	 * one Font instance.
	 */
	private static final Font font = FontManager.getInstance().getFont("Dialog", Font.PLAIN, 12);

	/**
	 * Generic over JComponent so each factory returns its exact widget type, such as JTextField or
	 * APTextField, without a cast.
	 */
	private static <T extends javax.swing.JComponent> T style(T c) {
		// On OS X the font is left alone, and the widget keeps the look and feel's own font.
		if (!Constants.isOSX) {
			c.setFont(font);
		}
		return c;
	}

	public static JLabel label() {
		return style(new JLabel());
	}

	public static JLabel label(String text) {
		return style(new JLabel(text));
	}

	public static JButton button(String text) {
		return style(new JButton(text));
	}

	public static JCheckBox checkbox(String text) {
		return style(new JCheckBox(text));
	}

	public static JRadioButton radiobutton(String text) {
		return style(new JRadioButton(text));
	}

	public static JComboBox combobox() {
		return style(new JComboBox());
	}

	public static JComboBox combobox(DefaultComboBoxModel model) {
		return style(new JComboBox(model));
	}

	public static JTextField textfield() {
		return style(new JTextField());
	}

	public static JTextField textfield(String text) {
		return style(new JTextField(text));
	}

	public static JTextField textfield(int columns) {
		return style(new JTextField(columns));
	}

	public static APTextField tooltipTextfield(String tooltip) {
		return style(new APTextField(tooltip));
	}

	public static JPasswordField passwordfield(int columns) {
		return style(new JPasswordField(columns));
	}

	public static JTextArea textarea() {
		return style(new JTextArea());
	}

	public static JTextArea textarea(String text) {
		return style(new JTextArea(text));
	}

	public static JTextArea textarea(int rows, int columns) {
		return style(new JTextArea(rows, columns));
	}

	/**
	 * The spinner's value range and step come entirely from the caller's model.
	 */
	public static JSpinner spinner(SpinnerNumberModel model) {
		return style(new JSpinner(model));
	}
}
