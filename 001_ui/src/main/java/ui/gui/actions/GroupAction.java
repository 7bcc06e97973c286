/*
 * Action bound to mnemonic G and the menu shortcut plus G that gathers the selected non-smartline
 * modules and selected annotations into a CreateModuleGroupCommand. The command is added only for
 * an editable workflow. Module selection is cleared and ModuleUtils.idWorkflow runs on the module
 * group either way.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.AnnotationGUI;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.commands.CreateModuleGroupCommand;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.ModuleUtils;

public class GroupAction extends AbstractAction{
    
    static final long serialVersionUID = 1L;

    public GroupAction() {
        putValue(AbstractAction.NAME, "Make a Group");
        putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_G);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_G, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        List<ModuleGUI> selectedModules = new LinkedList<ModuleGUI>();
        // The selections are copied into new lists, so the command holds collections of its own,
        // separate from the painter's sets.
        selectedModules.addAll(currMGP.getSelectedModulesFilterSmartline());
        Set<AnnotationGUI> selectedAnnotations = currMGP.getSelectedAnnotations();
        List<AnnotationGUI> annotations = new LinkedList<AnnotationGUI>();
        annotations.addAll(selectedAnnotations);
        if (workflow.isEditable()) {
            workflow.getCommandManager().addCommand(new CreateModuleGroupCommand(selectedModules, annotations));
        }
        // Only module selection is cleared; selected annotations stay selected.
        currMGP.clearSelectedModules();
        // Runs even when the workflow is not editable and no command was added.
        ModuleUtils.idWorkflow(workflow.getModuleGroup());
    }

}
