package ui.gui.actions;

import execution.message.ResetWorkflowMessage;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;

/**
 * Resets the current workflow: the server drops its session, and the canvas goes back to the
 * state before the run. A workflow without a session (only validated, or never run), or whose
 * server connection is lost, is cleared at once.
 */
public class ResetExecutionAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public ResetExecutionAction() {
        putValue(AbstractAction.NAME, "Reset");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        if (workflow == null)
            return;

        String sessionId = workflow.getSessionId();
        if (sessionId != null && sessionId.length() > 0 && !workflow.isConnectionLost()) {
            // The server answers with a reset event, which clears the canvas and forgets the
            // session (WorkflowAnimator.resetEvent).
            GUIManager guiManager = GUIManager.getGUIManager();
            guiManager.sendWorkflowMessage(workflow, new ResetWorkflowMessage(guiManager.getName(), "ExecutionManager", sessionId));
        } else {
            workflow.getWorkflowAnimator().reset();
            workflow.executionCleared();
        }
    }
}
