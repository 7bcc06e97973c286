/*
 * Moves a workflow from a given workflow area into a newly created main window. The new frame
 * copies the main frame's connection statuses into its control bar, so both show the same server
 * state. It is then opened through GUIManager, and only after that is the workflow handed to the
 * new frame's workflow area.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowArea;

public class OpenWorkflowInNewWindowAction extends AbstractAction {

    private final WorkflowArea fromWorkflowArea;
    static final long serialVersionUID = 1L;

    public OpenWorkflowInNewWindowAction(WorkflowArea fromWorkflowArea) {
        this.fromWorkflowArea = fromWorkflowArea;
        putValue(AbstractAction.NAME, "Open in a New Window");
    }

    public void actionPerformed(ActionEvent e) {
        PipelineFrame secondaryWindow = new PipelineFrame(GUIManager.getGUIManager());
        secondaryWindow.getControlBar().setConnectionStatuses(PipelineFrame.getPipelineFrame().getControlBar().getConnectionStatuses());
        GUIManager.getGUIManager().openPLFrame(secondaryWindow);
        // The source area is passed both as the receiver and as the first argument of
        // transferWorkflow.
        fromWorkflowArea.transferWorkflow(fromWorkflowArea, secondaryWindow.getWorkflowArea());
    }
}
