/*
 * Opens the cloud storage dialog for the single selected non-smartline module and marks the
 * workflow modified when values change. The action also registers itself as the dialog's
 * EditCloudStorageListener. The callback uses the module GUI that the last
 * actionPerformed(ActionEvent) stored in a field, so it needs that call to have run first.
 */
package ui.gui.actions;

import data.module.CloudStorageModule;

import java.awt.event.ActionEvent;
import java.util.Set;

import javax.swing.AbstractAction;

import ui.gui.PipelineFrame;
import ui.gui.dialogs.EditCloudStorageDialog;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class EditCloudStorageAction extends AbstractAction implements EditCloudStorageListener{

    static final long serialVersionUID = 1L;
    /**
     * Written by actionPerformed(ActionEvent) once the selection size check passes, even if the
     * module then turns out not to be cloud storage; read by the listener callback.
     */
    private ModuleGUI modulegui;
    
    public EditCloudStorageAction() {
        putValue(AbstractAction.NAME, "Edit Values...");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        Set<ModuleGUI> list = currMGP.getSelectedModulesFilterSmartline();
        // Nothing happens unless exactly one module remains after smartline filtering; e.g. two
        // selected modules return at once.
        if ((list == null) || (list.size() != 1))
            return;
        
        modulegui = list.iterator().next();
        if (!(modulegui.getModule() instanceof CloudStorageModule))
            return;
        
        CloudStorageModule cm = (CloudStorageModule) modulegui.getModule();
        
        EditCloudStorageDialog dialog = new EditCloudStorageDialog(cm);
        dialog.setEditCloudStorageListener(this);
        boolean modified = dialog.showDialog();
        
        // This update runs after the dialog closes, in addition to any listener callbacks made
        // while it was open.
        if (modified) {
            workflow.setModified(true);
            modulegui.updateModule();
        }
    }

    /**
     * Listener callback: marks the current workflow modified and refreshes the stored module GUI.
     * The module argument is not used.
     */
    public void actionPerformed(CloudStorageModule cm) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        workflow.setModified(true);
        modulegui.updateModule();
    }
}
