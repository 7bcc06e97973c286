package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.workflow.WorkflowGUI;

/**
 * Zooms the canvas of a workflow out by one step. With a null workflow the current workflow of
 * the main window is zoomed.
 */
public class ZoomOutAction extends AbstractAction {

    private WorkflowGUI workflow;
    static final long serialVersionUID = 1L;

    /**
     * The menu key plus - accelerator is registered only when showShortcut is true.
     */
    public ZoomOutAction(WorkflowGUI workflow, boolean showShortcut) {
        putValue(AbstractAction.NAME, "Zoom Out");
        if (showShortcut) {
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, GUIManager.MenuShortcutKeyMask));
        }
        this.workflow = workflow;
    }

    public void actionPerformed(ActionEvent e) {
        ZoomInAction.zoom(workflow, 1f / ZoomInAction.ZOOM_STEP);
    }
}
