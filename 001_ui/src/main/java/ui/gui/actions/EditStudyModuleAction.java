/*
 * Opens the module edit dialog, with 1 as its second argument, for the first selected
 * non-smartline module. When a module comes back, it updates that module's GUI and connection
 * nodes, repaints and marks the workflow modified.
 */
package ui.gui.actions;

import data.module.Module;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.PipelineFrame;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class EditStudyModuleAction extends AbstractAction{

    static final long serialVersionUID = 1L;
    
    public EditStudyModuleAction() {
        putValue(AbstractAction.NAME, "Edit Values...");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        // No emptiness check is done, so an empty filtered selection throws
        // NoSuchElementException.
        ModuleGUI selectedModule = currMGP.getSelectedModulesFilterSmartline().iterator().next();
        Module module = new EditModuleDialog(selectedModule.getModule(), 1).showDialog();
        // Any non-null result counts as a change. Unlike EditDataModuleAction, there is no cast to
        // a specific module type.
        if (module != null) {
            //we need to update the module name and the nodes
            selectedModule.update();
            selectedModule.updateConnectNodes();
            currMGP.repaint();
            workflow.setModified(true);
        }
    }

}
