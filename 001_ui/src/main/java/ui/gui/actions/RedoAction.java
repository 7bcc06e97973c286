/*
 * Redoes the current workflow's last undone command through its UICommandManager. It then marks
 * the workflow modified, repaints the canvas and refreshes the menu so they reflect the new state.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.common.UICommandManager;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;

/**
 * Redoes the last undone command of the current workflow.
 */
public class RedoAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public RedoAction() {
        putValue(AbstractAction.NAME, "Redo");
        // The accelerator is the platform's menu shortcut key plus Shift plus Z.
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, GUIManager.MenuShortcutKeyMask | KeyEvent.SHIFT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // A running workflow can't be edited, so its commands are not redone either.
        if (workflow == null || !workflow.isEditable())
            return;

        UICommandManager manager = workflow.getCommandManager();
        // When there is nothing to redo, nothing changes and the workflow is not marked modified.
        if (manager.canRedo()) {
            manager.redoCommand();
            workflow.setModified(true);
            // The canvas is repainted because the redone command may have changed what is drawn.
            workflow.getCurrentModuleGroupPainter().repaint();
            workflow.updateMenu();
        }
    }
}
