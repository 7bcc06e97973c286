/*
 * Menu action that collapses the selected annotation in the current workflow's module group. It is
 * labelled "Collapse Annotation" only if a current painter exists when it is built. Otherwise it
 * keeps no name.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

/**
 * This action collapse the currently selected annotations (if there is one)
 *
 */
public class CollapseAnnotationAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	public CollapseAnnotationAction() {
		WorkflowArea workflowArea = PipelineFrame.getPipelineFrame().getWorkflowArea();
		if (workflowArea!=null) {
			WorkflowGUI workflow = workflowArea.getCurrentWorkflow();
			if (workflow != null) {
				ModuleGroupPainter moduleGroupPainter = workflow.getCurrentModuleGroupPainter();
				// The label is set only when there is a painter to act on.
				if(moduleGroupPainter!=null)
					putValue(Action.NAME, "Collapse Annotation");
			}
		}
	}

	/**
	 * Collapse the currently selected annotation
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The workflow is resolved at each trigger, not at construction, so the action follows the
		// currently selected tab.
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().
				getCurrentWorkflow();
		if (workflow != null) {
			ModuleGroupPainter currMGP = workflow
					.getCurrentModuleGroupPainter();
			// With no current painter the call is skipped; passing false here requests collapsing
			// rather than expanding.
			if(currMGP!=null)
				currMGP.collapseOrExpandSelectedAnnotation(false);
		}
	}
}
