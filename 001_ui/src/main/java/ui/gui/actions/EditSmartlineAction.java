/*
 * Opens the memory dialog for a smartline module when exactly one module is selected, and marks
 * the workflow modified if the dialog reports a change.
 */
package ui.gui.actions;

import data.module.SmartlineModule;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;

import ui.gui.PipelineFrame;
import ui.gui.dialogs.EditSmartlineDialog;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class EditSmartlineAction extends AbstractAction{

    static final long serialVersionUID = 1L;
    
    public EditSmartlineAction() {
        putValue(AbstractAction.NAME, "Edit Memory...");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        // Uses the unfiltered selection, since the target must itself be a SmartlineModule, which
        // the filtered selection would drop.
        Set<ModuleGUI> list = currMGP.getSelectedModules();
        if ((list == null) || (list.size() != 1))
            return;
        
        ModuleGUI selectedMGUI = list.iterator().next();
        // One selected module of any other type is ignored.
        if (!(selectedMGUI.getModule() instanceof SmartlineModule))
            return;
        
        SmartlineModule sm = (SmartlineModule) selectedMGUI.getModule();
        
        boolean modified = new EditSmartlineDialog(sm).showDialog();
        // Only the modified flag is set; the module GUI is not refreshed here.
        if (modified) {
            workflow.setModified(true);
        }
    }

}
