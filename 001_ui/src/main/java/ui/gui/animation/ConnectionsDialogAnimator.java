package ui.gui.animation;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Timer;

import ui.gui.dialogs.ConnectionsDialog;

/**
 * Keeps the connections window current while it is shown: it is redrawn twice a second, so the
 * status of connections being made shows as it changes. The timer runs only while the window is
 * visible.
 */
public class ConnectionsDialogAnimator implements ActionListener {

	private static final int REFRESH_PERIOD = 500;

	private final ConnectionsDialog dialog;
	private final Timer timer;

	public ConnectionsDialogAnimator(ConnectionsDialog dialog) {
		this.dialog = dialog;
		timer = new Timer(REFRESH_PERIOD, this);
		dialog.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				timer.start();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				timer.stop();
			}
		});
		if (dialog.isVisible()) {
			timer.start();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (!dialog.isVisible()) {
			timer.stop();
			return;
		}
		dialog.repaint();
	}

	public void stop() {
		timer.stop();
	}
}
