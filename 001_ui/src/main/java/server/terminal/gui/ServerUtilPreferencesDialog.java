/*
 * Modal dialog that edits one setting, the terminal's polling interval, through a spinner. It is
 * built once in the constructor: components first, then the SpringLayout, then the listeners.
 * Pressing OK hands the spinner's value to the running GUITerminal singleton before hiding. Both
 * OK and Cancel only hide the dialog, so the same instance and spinner value can be shown again.
 */
package server.terminal.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;

/**
 * Preferences of the server terminal itself: how often it asks the server for its memory and
 * thread figures. A change applies to the running terminal when OK is pressed.
 */
public class ServerUtilPreferencesDialog extends JDialog {

	static final long serialVersionUID = 1L;

	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	/**
	 * Gap in pixels between the panel's edges and its outer components; dist is the gap between
	 * neighbours in a row.
	 */
	private final int panelMargin = 20;
	private final int dist = 5;

	/** Seconds between two polls; GUITerminal starts with 5. */
	private SpinnerNumberModel pollingModel;
	private JSpinner pollingSpinner;
	private JLabel pollingLabel;
	private JLabel secondsLabel;
	private JButton okButton;
	private JButton cancelButton;
	private JPanel panel;

	public ServerUtilPreferencesDialog(JFrame owner) {
		// The third argument makes the dialog modal, so setVisible(true) blocks its caller until
		// OK or Cancel hides it.
		super(owner, "Server Terminal Preferences", true);
		initComponents();
		initLayout();
		initListeners();
	}

	private void initComponents() {
		panel = new JPanel();
		pollingLabel = ComponentFactory.label("Refresh memory and thread usage every");
		// Starts at 5 seconds and accepts whole values from 1 to 3600 in steps of 1, so polls are
		// at most an hour apart.
		pollingModel = new SpinnerNumberModel(5, 1, 3600, 1);
		pollingSpinner = ComponentFactory.spinner(pollingModel);
		secondsLabel = ComponentFactory.label("seconds");
		okButton = ComponentFactory.button("OK");
		cancelButton = ComponentFactory.button("Cancel");
	}

	private void initLayout() {
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		getContentPane().add(panel);

		panel.add(pollingLabel);
		layout.putConstraint(north, pollingLabel, panelMargin, north, panel);
		layout.putConstraint(west, pollingLabel, panelMargin, west, panel);

		panel.add(pollingSpinner);
		// The spinner sits 2 pixels above the label's top and dist pixels to its right; the
		// seconds label is placed after it the same way.
		layout.putConstraint(north, pollingSpinner, -2, north, pollingLabel);
		layout.putConstraint(west, pollingSpinner, dist, east, pollingLabel);

		panel.add(secondsLabel);
		layout.putConstraint(north, secondsLabel, 0, north, pollingLabel);
		layout.putConstraint(west, secondsLabel, dist, east, pollingSpinner);

		panel.add(cancelButton);
		layout.putConstraint(north, cancelButton, panelMargin, south, pollingSpinner);
		layout.putConstraint(east, cancelButton, 0, east, secondsLabel);

		panel.add(okButton);
		layout.putConstraint(north, okButton, 0, north, cancelButton);
		layout.putConstraint(east, okButton, -dist, west, cancelButton);

		// The panel's east and south edges are tied to the last components, so pack() sizes the
		// dialog around the content plus the margin.
		layout.putConstraint(east, panel, panelMargin, east, secondsLabel);
		layout.putConstraint(south, panel, panelMargin, south, cancelButton);
		// Enter anywhere in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);
		pack();
		setResizable(false);
	}

	private void initListeners() {
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okButtonAction();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
	}

	private void okButtonAction() {
		// When no terminal exists, the value is applied nowhere, but the dialog still closes.
		GUITerminal terminal = GUITerminal.getGUITerminal();
		if (terminal != null) {
			terminal.setPollingInterval(pollingModel.getNumber().intValue());
		}
		setVisible(false);
	}
}
