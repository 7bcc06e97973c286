/*
 * Expands every annotation in the current workflow's painter, then updates the workflow menu.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class ExpandAnnotationsAction extends AbstractAction {
    /**
     * Only decides whether the name is set. actionPerformed fetches the current painter instead of
     * reading this field.
     */
    ModuleGroupPainter mgp;

    static final long serialVersionUID = 1L;

    public ExpandAnnotationsAction(ModuleGroupPainter mgp) {
        if (mgp != null) {
            this.mgp = mgp;
            putValue(NAME, "Expand Annotations");
        }
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        if (workflow != null) {
            ModuleGroupPainter moduleGroupPainter = workflow.getCurrentModuleGroupPainter();
            if (moduleGroupPainter != null) {
                moduleGroupPainter.collapseOrExpandAnnotations(true);
            }
            // The menu is updated even when the workflow has no current painter.
            workflow.updateMenu();
        }
    }
}
