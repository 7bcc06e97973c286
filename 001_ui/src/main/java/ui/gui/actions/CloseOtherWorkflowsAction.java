package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowArea;

/**
 * This action closes all open workflows except the one at the given tab index.
 */
public class CloseOtherWorkflowsAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	private final WorkflowArea workflowArea;
	private final int currentTabIndex;

	public CloseOtherWorkflowsAction(WorkflowArea workflowArea,
			int currentTabIndex) {
		putValue(Action.NAME, "Close Other Workflows");
		this.workflowArea = workflowArea;
		this.currentTabIndex = currentTabIndex;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PipelineFrame plFrame = PipelineFrame.getPipelineFrame();
		// The loop index counts original tab positions, while currSetIndex tracks where the next
		// candidate sits after earlier closes.
		int tabCount = workflowArea.getTabCount();
		int currSetIndex = 0;
		workflowArea.setSelectedIndex(0);
		for (int i = 0; i < tabCount; i++) {
			// The kept tab stays in place, so the index moves past it rather than closing it.
			if (i == currentTabIndex) {
				currSetIndex++;
				continue;
			}
			int tabCountBefore = workflowArea.getTabCount();
			plFrame.closeWorkflowAction(currSetIndex);
			int tabCountAfter = workflowArea.getTabCount();
			// if tab is closed, the loop needs to test the same
			// index again.
			if (tabCountBefore == tabCountAfter) {
				// tab is not closed -> test the next one
				currSetIndex++;
			}
		}
	}
}
