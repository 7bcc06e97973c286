/*
 * Menu action "Close Workflow" that closes whichever workflow the main frame's workflow area
 * reports as current, and does nothing when there is no workflow area.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowArea;

/**
 * This action closes the current workflow
 */
public class CloseCurrentWorkflowAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	public CloseCurrentWorkflowAction() {
		putValue(Action.NAME, "Close Workflow");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The area is fetched at each trigger, so the action acts on the tab that is current at
		// that moment.
		WorkflowArea wa = PipelineFrame.getPipelineFrame().getWorkflowArea();
		if(wa!=null)
			wa.closeCurrentWorkflow();
	}
}
