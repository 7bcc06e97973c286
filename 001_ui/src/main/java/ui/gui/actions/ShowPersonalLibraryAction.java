/*
 * Shows the personal library window. It makes sure the library folder exists and reloads the
 * window's contents before the window is shown or raised.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.PersonalLibraryDialog;

/**
 * Shows the personal library window, read afresh from the personal library folder.
 */
public class ShowPersonalLibraryAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public ShowPersonalLibraryAction() {
        putValue(AbstractAction.NAME, "Personal Library...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_1, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
        // The folder is created first so the refresh below has a folder to read.
        mainFrame.ifNeededCreatePersonalLibDir();
        PersonalLibraryDialog libraryDialog = mainFrame.getPersonalLibraryDialog();
        // Refreshing comes before the visibility check, so a window that is already open is
        // brought up to date as well.
        libraryDialog.refresh();
        if (libraryDialog.isVisible()) {
            libraryDialog.toFront();
        } else {
            libraryDialog.setVisible(true);
        }
    }
}
