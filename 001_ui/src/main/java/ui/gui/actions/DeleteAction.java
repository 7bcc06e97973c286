/*
 * Menu action "Delete", bound to the Delete key, that removes the current selection of the current
 * workflow through its command manager. A selected connection is removed on its own; otherwise the
 * selected annotations and modules are deleted together in one list command.
 */
package ui.gui.actions;

import data.WorkflowItem;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.PipelineFrame;
import ui.gui.commands.DeleteWorkflowItemListCommand;
import ui.gui.commands.RemoveConnectionCommand;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * This action deletes the currently selected workflow items (modules, connections, annotations).
 */
public class DeleteAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	public DeleteAction() {
		putValue(Action.NAME, "Delete");
		putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
	}

	/**
	 * Delete the currently selected connection or workflow items
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame()
				.getWorkflowArea().getCurrentWorkflow();
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		Set<AnnotationGUI> selectedAnnotations = currMGP.getSelectedAnnotations();
		Set<ModuleGUI> selectedModules = currMGP.getSelectedModules();

		// Any deletion needs an editable workflow, except when the selection holds annotations and
		// no modules.
		if (workflow.isEditable() || ((selectedModules.isEmpty()) && (selectedAnnotations.size() > 0))) { // even in non-editable workflows, annotations can be deleted
			Command command = null;
			// A selected connection takes precedence: selected modules and annotations are then
			// left alone.
			if (currMGP.getSelectedConnection() != null) {
				command = new RemoveConnectionCommand(currMGP,
						currMGP.getSelectedConnection());
			} else {
				// Annotations and modules go into one command, so they are deleted in a single
				// step.
				List<WorkflowItem> workflowItems = new LinkedList<WorkflowItem>();
				workflowItems.addAll(selectedAnnotations);
				workflowItems.addAll(selectedModules);
				command = new DeleteWorkflowItemListCommand(currMGP, workflowItems);
			}
			// Selections are cleared before the command is added, so the painter keeps no
			// selection of items the command removes.
			currMGP.clearAllSelections();
			workflow.getCommandManager().addCommand(command);
			currMGP.repaint();
		}
	}
}
