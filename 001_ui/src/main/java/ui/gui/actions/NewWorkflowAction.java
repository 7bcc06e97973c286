/*
 * Opens an empty workflow in the main frame's workflow area by passing null for all three
 * arguments of openWorkflow. The no-argument constructor is the menu form, with mnemonic N and the
 * menu shortcut key plus N. The boolean constructor only sets the longer label "New Workflow" and
 * registers no keys.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

public class NewWorkflowAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public NewWorkflowAction() {
        putValue(AbstractAction.NAME, "New");
        putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_N);
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_N, GUIManager.MenuShortcutKeyMask));
    }

    public NewWorkflowAction(boolean fromPopup) {
        putValue(AbstractAction.NAME, "New Workflow");
    }

    public void actionPerformed(ActionEvent e) {
        PipelineFrame.getPipelineFrame().getWorkflowArea().openWorkflow(null, null, null);
    }
}
