/*
 * Action bound to the menu shortcut plus E that opens the module edit dialog, with 0 as its second
 * argument, for the first selected non-smartline module of an editable workflow. A non-null result
 * sets the module on its GUI again, updates the GUI and its connection nodes, repaints and marks
 * the workflow modified.
 */
package ui.gui.actions;

import data.module.Module;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class EditModuleAction extends AbstractAction{

    static final long serialVersionUID = 1L;
    
    public EditModuleAction() {
        putValue(AbstractAction.NAME, "Edit Module...");
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_E, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        // The selection is read before the editable check, so an empty selection throws
        // NoSuchElementException even in a read-only workflow.
        ModuleGUI moduleGUI = currMGP.getSelectedModulesFilterSmartline().iterator().next();
        if (workflow.isEditable()) {
            Module module = new EditModuleDialog(moduleGUI.getModule(), 0).showDialog();
            if (module != null) {//null if the user hits No
                // The module passed in is the one the GUI already holds. The dialog's return value
                // only decides whether this block runs.
                moduleGUI.setModule(moduleGUI.getModule());
                moduleGUI.update();
                moduleGUI.updateConnectNodes();
                workflow.getCurrentModuleGroupPainter().repaint();
                workflow.setModified(true);
            }
        }
    }

}
