/*
 * Reverts the current workflow's last command through its command manager, then refreshes the
 * canvas and menu.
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
 * Undoes the last command of the current workflow.
 */
public class UndoAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public UndoAction() {
        putValue(AbstractAction.NAME, "Undo");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // A running workflow can't be edited, so its commands are not undone either.
        if (workflow == null || !workflow.isEditable())
            return;

        UICommandManager manager = workflow.getCommandManager();
        // When canUndo is false nothing is changed, not even the modified flag.
        if (manager.canUndo()) {
            manager.undoCommand();
            // Undoing changes the workflow compared with its saved file, so it is marked modified
            // even when the undo returns it to its saved state.
            workflow.setModified(true);
            workflow.getCurrentModuleGroupPainter().repaint();
            workflow.updateMenu();
        }
    }
}
