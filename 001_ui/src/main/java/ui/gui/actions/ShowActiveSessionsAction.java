/*
 * Opens the active sessions window from the menu or with the menu key plus 5 shortcut.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.dialogs.ActiveSessionsDialog;

/**
 * Shows the window of the workflow sessions that the connected servers hold for the user.
 */
public class ShowActiveSessionsAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public ShowActiveSessionsAction() {
        putValue(AbstractAction.NAME, "Active Sessions...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_5, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        ActiveSessionsDialog dialog = ActiveSessionsDialog.getActiveSessionsDialog();
        // A window that is already shown is only raised, so choosing the item again neither
        // reopens nor repositions it.
        if (dialog.isVisible()) {
            dialog.toFront();
        } else {
            dialog.setVisible(true);
        }
    }
}
