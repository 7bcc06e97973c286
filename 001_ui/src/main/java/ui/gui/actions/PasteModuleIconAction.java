/*
 * Copies icon data from the main frame's module-icon clipboard onto the current module group
 * painter. The change goes through a ChangeModuleIconCommand on the workflow's command manager,
 * and the workflow is then repainted. The action is bound to Shift plus Alt plus V.
 */
package ui.gui.actions;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.PipelineFrame;
import ui.gui.commands.ChangeModuleIconCommand;
import ui.gui.dnd.PipelineFlavors;
import ui.gui.workflow.WorkflowGUI;

public class PasteModuleIconAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public PasteModuleIconAction() {
        putValue(AbstractAction.NAME, "Paste Icon");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.SHIFT_MASK | InputEvent.ALT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
        Transferable clipboard_contents = PipelineFrame.getPipelineFrame().getModuleIconClipboard().getContents(null);
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // An empty clipboard ends the action quietly, with no command added.
        if (clipboard_contents == null) {
            return;
        }

        try {
            // getTransferData throws if the clipboard holds no module-icon flavor, and a different
            // payload makes the cast fail; both are caught below, and the icon stays unchanged.
            String iconData = (String) clipboard_contents.getTransferData(PipelineFlavors.ModuleIconFlavor);
            if (iconData == null) {
                return;
            }
            workflow.getCommandManager().addCommand(new ChangeModuleIconCommand(workflow.getCurrentModuleGroupPainter(), iconData));
            workflow.repaint();
        } catch (Exception ex) {
            // Failures are only printed, and the user sees no message.
            ex.printStackTrace();
        }
    }
}
