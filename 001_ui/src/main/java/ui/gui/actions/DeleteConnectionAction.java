/*
 * Menu action "Delete Connection" that removes the selected connection of the current module group
 * through the workflow's command manager.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.commands.RemoveConnectionCommand;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * This action deletes the currently selected connection
 */
public class DeleteConnectionAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	public DeleteConnectionAction() {
		putValue(Action.NAME, "Delete Connection");
	}

	/**
	 * Delete the currently selected connection
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame()
				.getWorkflowArea().getCurrentWorkflow();
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
		// With no connection selected, nothing happens and the selection is left as it is.
		if (currMGP.getSelectedConnection() != null) {
			RemoveConnectionCommand rcc = new RemoveConnectionCommand(currMGP,
					currMGP.getSelectedConnection());
			// The selection is cleared before the command is added, so the removed connection does
			// not stay selected.
			currMGP.clearAllSelections();
			workflow.getCommandManager().addCommand(rcc);
			currMGP.repaint();
		}

	}
}
