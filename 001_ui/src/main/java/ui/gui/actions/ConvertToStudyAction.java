/*
 * Menu action "Convert to Study" that turns the current workflow's current module group into a
 * study. It does this by issuing a ConvertToStudyCommand through that workflow's command manager.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.commands.ConvertToStudyCommand;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * This action converts a workflow to an study
 *
 */
public class ConvertToStudyAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	public ConvertToStudyAction() {
		putValue(Action.NAME, "Convert to Study");
		setEnabled(true);
	}

	/**
	 * Convert the currently selected module group to a study
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();

		// The painter is not null-checked here; the command receives whatever the workflow
		// returns.
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
		

		ConvertToStudyCommand ctsCommand = new ConvertToStudyCommand(currMGP);
		// The conversion runs as a command added to the workflow's command manager rather than
		// changing the painter directly.
		workflow.getCommandManager().addCommand(ctsCommand);
	}
}
