package ui.gui.runnables;

import data.module.ModuleGroup;

import ui.gui.PipelineFrame;

/**
 * Opens a loaded workflow in a new tab of the active window. Run on the Swing event thread.
 * A null path opens the workflow as an unsaved copy.
 */
public class DisplayWorkflowRunnable implements Runnable {

    private String path;
    private ModuleGroup moduleGroup;

    public DisplayWorkflowRunnable(String path, ModuleGroup moduleGroup) {
        this.path = path;
        this.moduleGroup = moduleGroup;
    }

    public void run() {
        PipelineFrame.getPipelineFrame().getWorkflowArea().openWorkflow(moduleGroup, path, null);
    }
}
