package ui.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;

import ui.gui.filters.RegExFileFilter;

/**
 * File chooser accessory for filtering the listed files by a regular expression on their names.
 * Applying an expression adds it as a filter to the chooser and selects it.
 */
public class RegExFilterAccessory extends JComponent {

	static final long serialVersionUID = 1L;

	private final JFileChooser chooser;
	private final JTextField regexField;
	private RegExFileFilter filter;

	public RegExFilterAccessory(JFileChooser chooser) {
		this.chooser = chooser;
		setLayout(new BorderLayout(5, 5));
		setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
		JLabel label = ComponentFactory.label("Filter by regular expression:");
		regexField = ComponentFactory.textfield(12);
		JButton apply = ComponentFactory.button("Apply");
		ActionListener applyListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyFilter();
			}
		};
		apply.addActionListener(applyListener);
		regexField.addActionListener(applyListener);
		add(label, BorderLayout.NORTH);
		add(regexField, BorderLayout.CENTER);
		add(apply, BorderLayout.SOUTH);
	}

	/**
	 * Replaces the previous expression's filter; an empty expression removes it.
	 */
	private void applyFilter() {
		if (filter != null) {
			chooser.removeChoosableFileFilter(filter);
			filter = null;
		}
		String regex = regexField.getText().trim();
		if (regex.length() > 0) {
			filter = new RegExFileFilter(regex);
			chooser.addChoosableFileFilter(filter);
			chooser.setFileFilter(filter);
		} else {
			chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		}
		chooser.rescanCurrentDirectory();
	}
}
