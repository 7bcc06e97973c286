/*
 * Expands the selected annotation in the current workflow's module group painter. Both the
 * constructor and actionPerformed look up the workflow area, workflow and painter again, so the
 * action works on whichever workflow is current when it fires.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

public class ExpandAnnotationAction extends AbstractAction {
    
    static final long serialVersionUID = 1L;

    public ExpandAnnotationAction() {
        WorkflowArea workflowArea = PipelineFrame.getPipelineFrame().getWorkflowArea();
        // workflowArea, the workflow and its painter may each be null,
        // so the name is only set when all of them are present
        if (workflowArea != null) {
            WorkflowGUI workflow = workflowArea.getCurrentWorkflow();
            if (workflow != null) {
                ModuleGroupPainter moduleGroupPainter = workflow.getCurrentModuleGroupPainter();
                if (moduleGroupPainter != null) {
                    putValue(Action.NAME, "Expand Annotation");
                }
            }
        }
    }
    
    /**
     * Unlike the constructor, this assumes the workflow area is non-null. The workflow and painter
     * are still checked, and a missing one makes the action do nothing.
     */
    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        if (workflow != null) {
            ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
            if (currMGP != null) {
                // Passing true asks the shared collapse-or-expand method to expand.
                currMGP.collapseOrExpandSelectedAnnotation(true);
            }
        }
            
    }
}
