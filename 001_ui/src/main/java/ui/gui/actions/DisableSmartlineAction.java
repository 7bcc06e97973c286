/*
 * Turns off smartline on workflow items through a command given to the workflow's command manager.
 * It reads the current workflow's module group painter and builds a DisableSmartlineCommand either
 * from the two module ends of the selected connection or from every selected annotation and
 * module. It then clears all selections, registers the command and repaints.
 */
package ui.gui.actions;

import data.WorkflowItem;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.PipelineFrame;
import ui.gui.commands.DisableSmartlineCommand;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * Disables smartline on the selected items, or on the smartline of the selected connection.
 */
public class DisableSmartlineAction extends AbstractAction{

    static final long serialVersionUID = 1L;
    
    public DisableSmartlineAction() {
        putValue(AbstractAction.NAME, "Disable Smartline");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        
        Set<AnnotationGUI> selectedAnnotations = currMGP.getSelectedAnnotations();
        Set<ModuleGUI> selectedModules = currMGP.getSelectedModules();
        
        // Proceeds when the workflow is editable, or, in a workflow that is not, when annotations
        // but no modules are selected. Example: a read-only workflow with one annotation and no
        // module selected passes, but adding one selected module makes the action do nothing.
        if (workflow.isEditable() || (selectedModules.isEmpty() && selectedAnnotations.size() > 0)) {
            Command command = null;
            // A selected connection takes precedence. In that case the module and annotation
            // selection is ignored, and the smartline module at either end of the connection is
            // disabled.
            if (currMGP.getSelectedConnection() != null) {
                List<WorkflowItem> connectionEnds = new LinkedList<WorkflowItem>();
                connectionEnds.add(currMGP.getSelectedConnection().getNode1().getModuleGUI());
                connectionEnds.add(currMGP.getSelectedConnection().getNode2().getModuleGUI());
                command = new DisableSmartlineCommand(currMGP, connectionEnds);
            }
            else {
                // Annotations go in before modules; the command receives its own list, not the
                // painter's selection sets.
                List<WorkflowItem> workflowItems = new LinkedList<WorkflowItem>();
                workflowItems.addAll(selectedAnnotations);
                workflowItems.addAll(selectedModules);
                command = new DisableSmartlineCommand(currMGP, workflowItems);
            }
            // Clearing is done after the item lists are built, so the command still holds the
            // items that were selected.
            currMGP.clearAllSelections();
            workflow.getCommandManager().addCommand(command);
            currMGP.repaint();
        }
    }

}
