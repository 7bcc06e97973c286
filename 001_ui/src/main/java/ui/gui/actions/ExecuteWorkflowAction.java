/*
 * Run action that starts the current workflow through ExecuteWorkflowUtil. It is created disabled,
 * so it only fires once something enables it. With Ctrl, Alt and Shift all held, it starts a run
 * with false and no prompts, and does not store it. A normal run in the GUI may first ask for a
 * title and for required variables, and cancelling either one stops the run. The utility created
 * then is stored so stop() can end it.
 */
package ui.gui.actions;

import data.Variable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import pipeline.Constants;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.EnterRequiredVariablesDialog;
import ui.gui.util.ExecuteWorkflowUtil;
import ui.gui.workflow.WorkflowGUI;

public class ExecuteWorkflowAction extends AbstractAction{
    /**
     * Holds only the latest normal run; the Ctrl+Alt+Shift path never writes it.
     */
    private ExecuteWorkflowUtil executeWorkflowUtil;
    static final long serialVersionUID = 1L;
    
    public ExecuteWorkflowAction() {
        putValue(AbstractAction.NAME, "Run");
        putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_R);
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, GUIManager.MenuShortcutKeyMask));
        setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        if (workflow != null) {
            // All three bits must be set for (modifiers & mask) == mask. E.g. Ctrl+Shift alone
            // leaves the ALT bit out, so the result falls short of the mask and the normal path
            // runs.
            int ctrlAltShift = ActionEvent.CTRL_MASK + ActionEvent.ALT_MASK + ActionEvent.SHIFT_MASK;
            if ((e.getModifiers() & ctrlAltShift) == ctrlAltShift) {
                new ExecuteWorkflowUtil(workflow, false);
            }
            else {
                
                // Asks only when the workflow has no file and its title is null or exactly
                // "Untitled". The module group's name is offered as default, or "Untitled" when
                // that name is null or empty.
                if (Constants.isGUI() && workflow.getFile() == null && (workflow.getTitle() == null || workflow.getTitle().equals("Untitled"))) {
                    String name = workflow.getModuleGroup().getName();
                    if (name == null || name.length() == 0)
                        name = "Untitled";
                    String title = (String) JOptionPane.showInputDialog(null, "Please choose a title for your workflow", "Your workflow is Untitled", JOptionPane.PLAIN_MESSAGE, 
                            new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")), null, name);
                    // A cancelled input dialog returns null, which ends the action before any run
                    // starts.
                    if (title == null)
                        return;
                    // Keeps the "* " mark for unsaved changes without doubling it: "Scan" in a
                    // modified workflow becomes "* Scan", while "* Scan" stays as it is.
                    if (workflow.isModified() && !title.startsWith("* ")) {
                        title = "* " + title;
                    }
                    workflow.setTitle(title);
                }
                
                if (Constants.isGUI()) {
                    // Required variables still used must be entered first. If the dialog reports
                    // no change, the run is abandoned; otherwise the variables dialog is
                    // refreshed.
                    Set<Variable> missingVars = workflow.getModuleGroup().getUsedRequiredVariables();
                    if (!missingVars.isEmpty()) {
                        EnterRequiredVariablesDialog dialog = new EnterRequiredVariablesDialog(missingVars);
                        boolean modified = dialog.showDialog();
                        if (!modified) {
                            return;
                        }
                        PipelineFrame.getPipelineFrame().getVariablesDialog().refreshVariables();
                    }
                }
                executeWorkflowUtil = new ExecuteWorkflowUtil(workflow, true);
            }
        }
    }

    /**
     * Stops the stored run if there is one, and clears the field either way.
     */
    public void stop() {
        if (executeWorkflowUtil != null)
            executeWorkflowUtil.stopExecution();
        executeWorkflowUtil = null;
    }
}
