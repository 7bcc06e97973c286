/*
 * Menu action "Copy" that hands the copy operation to the main frame's copyAction.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

public class CopyAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	/**
	 * With showShortcut false the action gets no mnemonic or accelerator, so the same copy can
	 * appear in a second menu without a duplicate key binding.
	 */
	public CopyAction(boolean showShortcut) {
		putValue(Action.NAME, "Copy");
		if (showShortcut) {
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_C, GUIManager.MenuShortcutKeyMask));
		}
		// Starts disabled, so controls bound to it stay inactive until it is enabled elsewhere.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
		mainFrame.copyAction();
	}
}
