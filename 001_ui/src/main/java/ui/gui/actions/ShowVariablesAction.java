package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.VariablesDialog;

/**
 * Shows the variables window with the variables of the workflow group now on the canvas.
 */
public class ShowVariablesAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    /**
     * The menu key plus 2 accelerator is registered only when showShortcut is true.
     */
    public ShowVariablesAction(boolean showShortcut) {
        putValue(AbstractAction.NAME, "Variables...");
        if (showShortcut) {
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_2, GUIManager.MenuShortcutKeyMask));
        }
    }

    public void actionPerformed(ActionEvent e) {
        VariablesDialog variablesDialog = PipelineFrame.getPipelineFrame().getVariablesDialog();
        variablesDialog.refreshVariables();
        if (variablesDialog.isVisible()) {
            variablesDialog.toFront();
        } else {
            variablesDialog.setVisible(true);
        }
    }
}
