/*
 * Menu item "URL..." that builds a fresh OpenFromURLDialog on every activation and shows it; all
 * further work is left to the dialog.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.dialogs.OpenFromURLDialog;

public class OpenFromURLAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public OpenFromURLAction() {
        putValue(AbstractAction.NAME, "URL...");
    }

    public void actionPerformed(ActionEvent e) {
        // create dialog
        OpenFromURLDialog urlDialog = new OpenFromURLDialog();
        urlDialog.showDialog();
    }
}
