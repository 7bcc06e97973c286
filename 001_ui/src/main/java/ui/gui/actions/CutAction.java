/*
 * Menu action "Cut" that hands the cut operation to the main frame's cutAction.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

public class CutAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	/**
	 * showShortcut false leaves out the mnemonic and accelerator, so a second copy of the action
	 * can sit in another menu.
	 */
	public CutAction(boolean showShortcut) {
		putValue(Action.NAME, "Cut");
		if (showShortcut) {
			putValue(MNEMONIC_KEY, KeyEvent.VK_T);
			putValue(ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_X, GUIManager.MenuShortcutKeyMask));
		}
		// Starts disabled until enabled elsewhere.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
		mainFrame.cutAction();
	}
}
