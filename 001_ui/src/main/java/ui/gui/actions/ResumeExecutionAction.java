/*
 * Sends a resume message for the current paused workflow to the server's ExecutionManager under
 * the workflow's session. It then clears the pause state locally.
 */
package ui.gui.actions;

import execution.message.ResumeWorkflowMessage;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;

/**
 * Asks the server to resume the paused current workflow.
 */
public class ResumeExecutionAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public ResumeExecutionAction() {
        putValue(AbstractAction.NAME, "Resume");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // Only a paused workflow that has a session can be resumed. Otherwise the action does
        // nothing.
        if (workflow == null || !workflow.isPaused() || workflow.getSessionId() == null)
            return;

        GUIManager guiManager = GUIManager.getGUIManager();
        guiManager.sendWorkflowMessage(workflow, new ResumeWorkflowMessage(guiManager.getName(), "ExecutionManager",
                workflow.getSessionId()));
        // Both pause flags are cleared at once, without waiting for a reply from the server. Only
        // then is the workflow told it has resumed.
        workflow.getWorkflowAnimator().setExecutionPausing(false);
        workflow.getWorkflowAnimator().setExecutionPaused(false);
        workflow.executionResumed();
    }
}
