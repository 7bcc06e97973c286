/*
 * Loads the workflow from the given file on the calling thread and, if the loader returns a group,
 * shows it through DisplayWorkflowRunnable with a null first argument. run() is called directly,
 * not on another thread. Nothing happens when the loader returns null.
 */
package ui.gui.actions;

import data.loaders.Loader;
import data.module.ModuleGroup;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import ui.gui.runnables.DisplayWorkflowRunnable;

/**
 * This action opens a module group as a new workflow.
 */
public class OpenAsCopyAction extends AbstractAction {

    private File moduleFile;
    static final long serialVersionUID = 1L;

    public OpenAsCopyAction(File moduleFile) {
        putValue(AbstractAction.NAME, "Open As Copy");
        this.moduleFile = moduleFile;
    }

    /**
     * Each activation reloads the file, so the copy reflects the file's contents at that moment.
     */
    public void actionPerformed(ActionEvent e) {
        ModuleGroup workflow = Loader.loadWorkflow(moduleFile);
        if (workflow != null) {
            DisplayWorkflowRunnable dwr = new DisplayWorkflowRunnable(null, workflow);
            dwr.run();
        }

    }
}
