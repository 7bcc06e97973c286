package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.workflow.WorkflowGUI;

/**
 * Shows the execution log window of the current workflow.
 */
public class ShowExecutionLogsAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public ShowExecutionLogsAction() {
        putValue(AbstractAction.NAME, "Execution Logs...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_3, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // Each workflow keeps its own log window; with no workflow there is none to show.
        if (workflow == null)
            return;
        ExecutionLogDialog logDialog = workflow.getExecutionLogDialog();
        if (logDialog.isVisible()) {
            logDialog.toFront();
        } else {
            logDialog.setLocationRelativeTo(PipelineFrame.getPipelineFrame());
            logDialog.setVisible(true);
        }
    }
}
