/*
 * Menu action that shows or hides the annotations of a module group and relabels itself "Hide
 * Annotations" or "Show Annotations" to match the new state. It can be bound to one painter, or
 * left unbound so that each trigger uses the current workflow's painter. Ctrl or Cmd+H, through
 * GUIManager's menu mask, is always set as its accelerator.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

/**
 * This action switches between showing and hiding the annotations of the currently selected module group
 */
public class ChangeAnnotationVisibilityAction extends AbstractAction {
	/**
	 * Painter this action is bound to; null means each trigger looks up the current workflow's
	 * painter instead.
	 */
	ModuleGroupPainter mgp;
	static final long serialVersionUID = 1L;

	public ChangeAnnotationVisibilityAction(ModuleGroupPainter mgp) {
		if (mgp == null) {
			WorkflowArea workflowArea = PipelineFrame.getPipelineFrame()
					.getWorkflowArea();
			if (workflowArea != null) {
				WorkflowGUI workflow = workflowArea.getCurrentWorkflow();
				if (workflow != null) {
					this.mgp = workflow.getCurrentModuleGroupPainter();
				} else {
					// With no workflow to ask, the label defaults to the hide form.
					putValue(Action.NAME, "Hide Annotations");
				}
			} else {
				putValue(Action.NAME, "Hide Annotations");
			}
		} else {
			this.mgp = mgp;
		}
		
		// The label reflects the painter's state when the action is built, so the menu names the
		// opposite of what is currently shown.
		if (this.mgp != null) {
			if (this.mgp.getModuleGroup().areAnnotationsVisible()) {
				putValue(Action.NAME, "Hide Annotations");
			} else {
				putValue(Action.NAME, "Show Annotations");
			}
		}
		// An unbound action borrowed the current painter only to choose its label; clearing it
		// keeps the action unbound, so later triggers follow whichever workflow is current.
		if (mgp == null) {
			this.mgp = null;
		}
		
		putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_H, GUIManager.MenuShortcutKeyMask));
	}

	/**
	 * Passing a painter binds the action to it; passing null makes it follow the current workflow
	 * again.
	 */
	public void setModuleGroupPainter(ModuleGroupPainter mgp) {
		this.mgp = mgp;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		/*
		 * try to retrieve module group painter from workflow
		 */
		ModuleGroupPainter modgp = null;

		// The lookup runs only when unbound, so a bound painter always takes precedence.
		if (mgp == null) {
			WorkflowArea workflowArea = PipelineFrame.getPipelineFrame()
					.getWorkflowArea();
			if (workflowArea != null) {
				WorkflowGUI workflow = workflowArea.getCurrentWorkflow();
				if (workflow != null) {
					modgp = workflow.getCurrentModuleGroupPainter();
				}
			}
		}

		if (modgp != null) {
			modgp.changeAnnotationVisibility();
			// The label is read after toggling, so it names the next action the user can take.
			if (modgp.getModuleGroup().areAnnotationsVisible()) {
				putValue(Action.NAME, "Hide Annotations");
			} else {
				putValue(Action.NAME, "Show Annotations");
			}
		} else if (mgp != null) {
			mgp.changeAnnotationVisibility();
			if (mgp.getModuleGroup().areAnnotationsVisible()) {
				putValue(Action.NAME, "Hide Annotations");
			} else {
				putValue(Action.NAME, "Show Annotations");
			}
		}
	}
}
