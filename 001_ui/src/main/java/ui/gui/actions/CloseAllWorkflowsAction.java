package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowArea;

/**
 * This action closes all open workflows
 */
public class CloseAllWorkflowsAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	private final WorkflowArea workflowArea;

	public CloseAllWorkflowsAction(WorkflowArea workflowArea) {
		putValue(Action.NAME, "Close All Workflows");
		this.workflowArea = workflowArea;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PipelineFrame plFrame = PipelineFrame.getPipelineFrame();
		// The tab count is fixed up front, so each pass makes one close attempt. A close that
		// leaves the tab count unchanged moves the index on instead.
		int tabCount = workflowArea.getTabCount();
		int currSetIndex = 0;
		workflowArea.setSelectedIndex(-1);
		for (int i = 0; i < tabCount; i++) {
			int tabCountBefore = workflowArea.getTabCount();
			plFrame.closeWorkflowAction(currSetIndex);
			int tabCountAfter = workflowArea.getTabCount();
			// if tab is closed, the loop needs to test the same
			// index again
			if (tabCountBefore == tabCountAfter) {
				// tab is not closed -> test the next one
				workflowArea.setSelectedIndex(0);
				currSetIndex++;
			}
		}
	}

}
