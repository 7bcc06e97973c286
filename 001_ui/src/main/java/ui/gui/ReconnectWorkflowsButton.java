package ui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import ui.gui.actions.ShowActiveSessionsAction;

/**
 * Control bar button shown while the servers hold workflow sessions the client can reconnect to;
 * a click opens the active sessions window.
 */
public class ReconnectWorkflowsButton extends JButton {

	static final long serialVersionUID = 1L;

	public ReconnectWorkflowsButton() {
		setFocusable(false);
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new ShowActiveSessionsAction().actionPerformed(e);
			}
		});
		updateButtonContent();
	}

	/**
	 * Shows the number of sessions waiting to be reconnected, and hides the button when none is.
	 */
	public void updateButtonContent() {
		int n = GUIManager.getGUIManager().getReconnectSessions().size();
		setText(n == 1 ? "1 active session" : n + " active sessions");
		setVisible(n > 0);
	}
}
