package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.ConnectionsDialog;

/**
 * Shows the connections window of the main window, or brings it to the front when it is already
 * shown. Its saved connections are read again each time.
 */
public class ShowConnectionsDialogAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    /**
     * The menu key plus 4 accelerator is registered only when showShortcut is true.
     */
    public ShowConnectionsDialogAction(boolean showShortcut) {
        putValue(AbstractAction.NAME, "Connections...");
        if (showShortcut) {
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_4, GUIManager.MenuShortcutKeyMask));
        }
    }

    public void actionPerformed(ActionEvent e) {
        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
        ConnectionsDialog connectionsDialog = mainFrame.getConnectionsDialog();
        if (connectionsDialog.isVisible()) {
            connectionsDialog.toFront();
        } else {
            connectionsDialog.setLocationRelativeTo(mainFrame);
            connectionsDialog.setVisible(true);
        }
        connectionsDialog.populateData();
    }
}
