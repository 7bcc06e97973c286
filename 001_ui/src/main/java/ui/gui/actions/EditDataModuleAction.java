/*
 * Opens the module edit dialog, with 1 as its second argument, for the first selected
 * non-smartline module. When the dialog returns a module, it refreshes that module's GUI and
 * connection nodes, repaints and marks the workflow modified.
 */
package ui.gui.actions;

import data.module.DataModule;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.PipelineFrame;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class EditDataModuleAction extends AbstractAction{

    static final long serialVersionUID = 1L;
    
    public EditDataModuleAction() {
        putValue(AbstractAction.NAME, "Edit Values...");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        // The first element is taken without a check, so an empty selection makes next() throw
        // NoSuchElementException.
        ModuleGUI selectedModule = currMGP.getSelectedModulesFilterSmartline().iterator().next();
        // A null result skips the update, and a returned module that is not a DataModule throws
        // ClassCastException at the cast.
        DataModule dm = (DataModule) new EditModuleDialog(selectedModule.getModule(), 1).showDialog();
        if (dm!=null) {
            //we need to update the module name
            selectedModule.update();
            selectedModule.updateConnectNodes();
            currMGP.repaint();
            workflow.setModified(true);
        }
    }

}
