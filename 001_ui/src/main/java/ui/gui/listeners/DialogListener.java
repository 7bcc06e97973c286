/*
 * Handles key presses for a dialog or frame. Escape or shortcut-W hides the window, and shortcut
 * combinations with 1-5, N, S, O, P or Z run application actions while that window has focus.
 * Exactly one window is set, by whichever constructor ran. Modifier checks use exact equality, so
 * a shortcut with an extra modifier held falls through without effect.
 */
package ui.gui.listeners;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

import ui.gui.GUIManager;
import ui.gui.actions.NewWorkflowAction;
import ui.gui.actions.OpenAction;
import ui.gui.actions.PrintWorkflowAction;
import ui.gui.actions.RedoAction;
import ui.gui.actions.SaveAction;
import ui.gui.actions.SaveAsAction;
import ui.gui.actions.ShowActiveSessionsAction;
import ui.gui.actions.ShowConnectionsDialogAction;
import ui.gui.actions.ShowExecutionLogsAction;
import ui.gui.actions.ShowPersonalLibraryAction;
import ui.gui.actions.ShowVariablesAction;
import ui.gui.actions.UndoAction;

public class DialogListener implements KeyListener {
	
	/**
	 * Only one of these two fields is non-null. keyPressed uses the dialog when present and
	 * otherwise the frame.
	 */
	private JDialog dialog;
	private JFrame frame;
	
	public DialogListener(JDialog dialog) {
		if (dialog == null) {
			throw new IllegalArgumentException("Dialog can't be null");
		}
		this.dialog = dialog;
	}
	
	public DialogListener(JFrame frame) {
		if (frame == null) {
			throw new IllegalArgumentException("Frame can't be null");
		}
		this.frame = frame;
	}
	
	public void keyTyped(KeyEvent e) { }

	public void keyPressed(KeyEvent e) { 
		switch (e.getKeyCode()) {
		// Escape hides the window whatever modifiers are held, unlike the shortcut keys below.
		case java.awt.event.KeyEvent.VK_ESCAPE:
			if (dialog != null) { dialog.setVisible(false); }
			else { frame.setVisible(false); }
			break;
		case java.awt.event.KeyEvent.VK_W:
			// The modifiers must equal the menu shortcut mask exactly. For example, holding Shift
			// as well makes W do nothing.
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				if (dialog != null) { dialog.setVisible(false); }
				else { frame.setVisible(false); }
			}
			break;
		case KeyEvent.VK_1:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				// Each shortcut builds a new action object and invokes it directly with a null
				// event rather than going through a menu.
				new ShowPersonalLibraryAction().actionPerformed(null);
			}
			break;
		case KeyEvent.VK_2:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				new ShowVariablesAction(false).actionPerformed(null);
			}
			break;
		case KeyEvent.VK_3:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				new ShowExecutionLogsAction().actionPerformed(null);
			}
			break;
		case KeyEvent.VK_4:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				new ShowConnectionsDialogAction(false).actionPerformed(null);
			}
			break;
		case KeyEvent.VK_5:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				new ShowActiveSessionsAction().actionPerformed(null);
			}
			break;
		case KeyEvent.VK_N:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				new NewWorkflowAction().actionPerformed(null);
			}
			break;
		case KeyEvent.VK_S:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				// For S and Z, adding Shift to the shortcut key selects the second action: Save As
				// instead of Save, Redo instead of Undo.
				new SaveAction().actionPerformed(null);
			} else if (e.getModifiers() 
					== (GUIManager.MenuShortcutKeyMask | KeyEvent.SHIFT_MASK)) {
				new SaveAsAction().actionPerformed(null);
			}
			break;
		case KeyEvent.VK_O:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				new OpenAction().actionPerformed(null);
			}
			break;
		case KeyEvent.VK_P:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				new PrintWorkflowAction().actionPerformed(null);
			}
			break;
		case KeyEvent.VK_Z:
			if (e.getModifiers() == GUIManager.MenuShortcutKeyMask) {
				new UndoAction().actionPerformed(null);
			} else if (e.getModifiers() 
					== (GUIManager.MenuShortcutKeyMask | KeyEvent.SHIFT_MASK)) {
				new RedoAction().actionPerformed(null);
			}
			break;
		}
	}

	public void keyReleased(KeyEvent e) { }

}
