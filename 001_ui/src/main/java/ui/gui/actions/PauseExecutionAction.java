package ui.gui.actions;

import execution.message.PauseWorkflowMessage;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;

/**
 * Asks the server to pause the current workflow. The modules that run keep running; no new ones
 * start. The workflow shows "pausing" until the server reports it paused.
 */
public class PauseExecutionAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public PauseExecutionAction() {
        putValue(AbstractAction.NAME, "Pause");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // Only a workflow that runs on a server under a session can be paused.
        if (workflow == null || !workflow.isExecuting() || workflow.isPaused() || workflow.getSessionId() == null)
            return;

        GUIManager guiManager = GUIManager.getGUIManager();
        guiManager.sendWorkflowMessage(workflow, new PauseWorkflowMessage(guiManager.getName(), "ExecutionManager",
                workflow.getSessionId()));
        workflow.getWorkflowAnimator().setExecutionPausing(true);
        workflow.updateControlBar();
    }
}
