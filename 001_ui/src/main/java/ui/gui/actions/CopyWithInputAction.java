/*
 * Menu action "Copy with Input" that hands the work to the main frame's copyWithInputAction.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

public class CopyWithInputAction extends AbstractAction{

	static final long serialVersionUID = 1L;

	public CopyWithInputAction(boolean showShortcut){
		putValue(Action.NAME, "Copy with Input");
		if (showShortcut) {
			// The menu shortcut key plus Shift+C differs from Copy's plain menu key + C, so both
			// can be bound at once.
			putValue(ACCELERATOR_KEY, 
					KeyStroke.getKeyStroke(KeyEvent.VK_C, GUIManager.MenuShortcutKeyMask | ActionEvent.SHIFT_MASK ));
		}
		// Starts disabled until enabled elsewhere.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
		mainFrame.copyWithInputAction();
	}
}
