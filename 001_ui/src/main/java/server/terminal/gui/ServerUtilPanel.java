package server.terminal.gui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Root panel of the server tools' windows (the server terminal and the server configurer); the
 * window lays its tabs, status line and buttons out on it.
 */
public class ServerUtilPanel extends JPanel {

	static final long serialVersionUID = 1L;

	public ServerUtilPanel() {
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder());
	}
}
