/*
 * Opens the preferences window, named "Options..." on Windows, from the menu or with the menu key
 * plus comma.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import pipeline.Constants;

import ui.gui.GUIManager;
import ui.gui.dialogs.PreferencesDialog;

/**
 * Opens the preferences window. On Windows the menu item is called "Options".
 */
public class ShowPreferencesAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public ShowPreferencesAction() {
        putValue(AbstractAction.NAME, Constants.isWindows ? "Options..." : "Preferences...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        // A new dialog object is built on each call instead of reusing an earlier one.
        new PreferencesDialog().showDialog();
    }
}
