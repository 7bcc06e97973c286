/*
 * Menu action that picks its label and mnemonic by platform. When fired, it shows the server
 * utility's preferences dialog, or brings that dialog to the front if it is already open.
 */
package server.terminal.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;

import pipeline.Constants;

import server.terminal.gui.ServerUtilFrame;
import server.terminal.gui.ServerUtilPreferencesDialog;

public class ShowUtilPreferencesAction extends AbstractAction {
    static final long serialVersionUID = 1L;

    public ShowUtilPreferencesAction() {
        // if Windows the name must be "Options" otherwise "Preferences"
        if (Constants.isWindows) {
            putValue(NAME, "Options...");
            putValue(MNEMONIC_KEY, KeyEvent.VK_O);
            setEnabled(true);
        } else {
            putValue(NAME, "Preferences");
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            setEnabled(true);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The dialog is a single instance held by the ServerUtilFrame singleton, so each firing
        // reuses the same window instead of creating another.
        ServerUtilPreferencesDialog prefsDialog = ServerUtilFrame.getServerUtilFrame().getServerUtilPreferencesDialog();
        if (prefsDialog.isVisible()) {
            prefsDialog.toFront();
        } else {
            // Positioning happens only when the dialog goes from hidden to shown, so a visible
            // dialog that the user has moved stays where it is.
            prefsDialog.setLocationRelativeTo(ServerUtilFrame.getServerUtilFrame());
            prefsDialog.setVisible(true);
        }
    }
}
