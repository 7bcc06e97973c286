/*
 * Menu action that deletes the selected annotations of the current module group through the
 * workflow's command manager. It is labelled in the plural when more than one annotation is
 * selected at construction.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.PipelineFrame;
import ui.gui.commands.DeleteAnnotationCommand;
import ui.gui.commands.DeleteAnnotationListCommand;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * This action deletes the currently selected annotations
 */
public class DeleteAnnotationsAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	public DeleteAnnotationsAction() {
		putValue(Action.NAME, "Delete annotation");
		// The lookup chain may hit null when no workflow or painter exists; the exception is
		// caught so the action can still be built with the singular label.
		try {
			WorkflowGUI workflow = PipelineFrame.getPipelineFrame()
					.getWorkflowArea().getCurrentWorkflow();
			ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

			Set<AnnotationGUI> selectedAnnotations = currMGP.getSelectedAnnotations();
			if (selectedAnnotations.size() > 1)
			{
				putValue(Action.NAME, "Delete annotations");
			}
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Delete the currently selected annotations
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame()
				.getWorkflowArea().getCurrentWorkflow();
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		Set<AnnotationGUI> selectedAnnotations = currMGP.getSelectedAnnotations();
		Command command = null;
		// Exactly one annotation uses the single-item command; any other count, including zero,
		// goes to the list command.
		if (selectedAnnotations.size() == 1) {
			command = new DeleteAnnotationCommand(currMGP, selectedAnnotations.iterator().next());
		} else {
			command = new DeleteAnnotationListCommand(currMGP, selectedAnnotations);
		}
		// Clearing selections before adding the command keeps the deleted annotations from staying
		// selected.
		currMGP.clearAllSelections();
		currMGP.getWorkflow().getCommandManager().addCommand(command);
		currMGP.repaint();
	}
}
