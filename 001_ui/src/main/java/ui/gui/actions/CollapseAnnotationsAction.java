package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * This action collapse the annotations of the currently selected module group (if there is one)
 *
 */
public class CollapseAnnotationsAction extends AbstractAction {
	ModuleGroupPainter mgp;
	static final long serialVersionUID = 1L;

	/**
	 * @param mgp the module group painter whose annotations are collapsed
	 */
	public CollapseAnnotationsAction(ModuleGroupPainter mgp) {
		// The name is set only for a non-null painter.
		if (mgp != null) {
			this.mgp = mgp;
			putValue(Action.NAME, "Collapse Annotations");
		}
	}

	/**
	 * Collapse the annotations of the currently selected module group
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Acts on the current workflow's painter, not the one given to the constructor.
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		if (workflow != null) {
			ModuleGroupPainter moduleGroupPainter = workflow.getCurrentModuleGroupPainter();
			if(moduleGroupPainter!=null)
				moduleGroupPainter.collapseOrExpandAnnotations(false);
			// The menu is refreshed even when no painter was found.
			workflow.updateMenu();
		}
	}
}
