package ui.gui.runnables;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import pipeline.Userdata;

import ui.gui.PipelineFrame;
import util.LoadWorkflowThread;

/**
 * Opens the workflow files handed over by the operating system (files dropped on the application
 * or opened from the Finder). Each file is loaded on its own thread and added to the recent list.
 */
public class OpenWorkflowRunnable implements Runnable {

    private List<File> files;

    public OpenWorkflowRunnable(List<File> files) {
        this.files = files;
    }

    public OpenWorkflowRunnable(String[] paths) {
        files = new LinkedList<File>();
        for (String path : paths) {
            files.add(new File(path));
        }
    }

    public void run() {
        for (File f : files) {
            if (f == null || !f.exists()) {
                continue;
            }
            new LoadWorkflowThread(f).start();
            Userdata.getUserdata().usedFile(f.getPath());
        }
        PipelineFrame frame = PipelineFrame.getPipelineFrame();
        if (frame != null) {
            frame.getMenus().refreshRecent();
        }
    }
}
