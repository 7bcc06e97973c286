package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * Zooms the canvas of a workflow in by one step. With a null workflow the current workflow of the
 * main window is zoomed.
 */
public class ZoomInAction extends AbstractAction {

    /** Each step scales the canvas by this factor. */
    static final float ZOOM_STEP = 1.25f;

    private WorkflowGUI workflow;
    static final long serialVersionUID = 1L;

    /**
     * The menu key plus = accelerator is registered only when showShortcut is true.
     */
    public ZoomInAction(WorkflowGUI workflow, boolean showShortcut) {
        putValue(AbstractAction.NAME, "Zoom In");
        if (showShortcut) {
            putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, GUIManager.MenuShortcutKeyMask));
        }
        this.workflow = workflow;
    }

    public void actionPerformed(ActionEvent e) {
        zoom(workflow, ZOOM_STEP);
    }

    /**
     * Multiplies the zoom level of the workflow's current canvas by the factor.
     */
    static void zoom(WorkflowGUI workflow, float factor) {
        if (workflow == null) {
            workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        }
        if (workflow == null)
            return;
        ModuleGroupPainter mgp = workflow.getCurrentModuleGroupPainter();
        mgp.setZoomLevel(mgp.getZoomLevel() * factor);
    }
}
