package ui.gui.util;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * An InfiniteProgressPanel whose work can be cancelled: a click on the pane while it is showing
 * calls the cancel listener and hides the pane.
 */
public class CancelableProgressPanel extends InfiniteProgressPanel {

	static final long serialVersionUID = 1L;

	private ActionListener cancelListener;

	public CancelableProgressPanel() {
		super("Working... (click to cancel)");
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (cancelListener != null) {
					cancelListener.actionPerformed(null);
				}
				stop();
			}
		});
	}

	public void setCancelListener(ActionListener listener) {
		cancelListener = listener;
	}
}
