package ui.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * Text field showing gray hint text while empty and unfocused. getText reports the hint as "", so
 * typed text equal to the hint also reads as empty.
 */
public class APTextField extends JTextField {
	
	/**
	 * @param tipText - the extra hint text
	 */
	public APTextField(String tipText) {
		this.tipText = tipText;
		initListeners();
		setUnfilteredText(tipText);
		setForeground(Color.gray);
	}
	
	/**
	 * @param text - the text to initialize the content to
	 * @param tipText - the extra hint text
	 */
	public APTextField(String text, String tipText) {
		setText(text);
		this.tipText = tipText;
		initListeners();
	}
	
	/**
	 * Return the actual text that this GUI component stores.
	 */	
	private String getUnfilteredText() {
		return super.getText();
	}
	
	@Override
	public String getText() {
		String value = super.getText();
		if (value.equals(tipText)) {
			return "";
		}
		return value;
	}
	
	private void initListeners() {
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				setForeground(Color.BLACK);
				// The hint is cleared only if it is still shown, so real text survives focus.
				if (getUnfilteredText().equals(tipText)) {
					setUnfilteredText("");
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				// Whitespace-only content counts as empty and is replaced by the hint.
				if (getUnfilteredText().trim().length() == 0) {
					setUnfilteredText(tipText);
					setForeground(Color.gray);
				}
			}
		});
	}
	
	@Override
	public final void setText(String text) {
		super.setText(text);
		// Null shows the hint in gray instead.
		if (text == null) {
			setForeground(Color.gray);
			super.setText(tipText);
		} else {
			setForeground(Color.black);
		}
	}
	
	/**
	 * Set the actual text
	 */
	private void setUnfilteredText(String text) {
		super.setText(text);
	}

	private String tipText;
	
	static final long serialVersionUID = 1L;
	
}
