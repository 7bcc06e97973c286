package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import data.loaders.WorkflowWriter;

import pipeline.Userdata;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;

/**
 * Saves the current workflow to its file. A workflow that has no file yet, or was opened from a
 * file that is not a .pipe file (an .rdf bundle or a URL), is saved through Save As.
 */
public class SaveAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public SaveAction() {
        putValue(AbstractAction.NAME, "Save");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // Without an open workflow there is nothing to save.
        if (workflow == null)
            return;

        File file = workflow.getFile();
        if (file == null || !file.getName().toLowerCase().endsWith(".pipe")) {
            new SaveAsAction().actionPerformed(e);
        } else {
            saveWorkflow(workflow, file);
        }
    }

    /**
     * Writes the workflow as XML to the file. On success the workflow takes the file as its own,
     * is no longer marked modified and the file goes to the top of the recent list.
     *
     * @return false if the file could not be written; the user has been told.
     */
    public static boolean saveWorkflow(WorkflowGUI workflow, File file) {
        try {
            WorkflowWriter.save(workflow.getModuleGroup(), file);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(),
                    "The workflow could not be saved to " + file.getPath() + ":\n" + ex.getMessage(),
                    "Save failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        workflow.setFile(file);
        workflow.setModified(false);
        Userdata.getUserdata().usedFile(file.getPath());
        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
        if (mainFrame != null && mainFrame.getMenus() != null)
            mainFrame.getMenus().refreshRecent();
        return true;
    }
}
