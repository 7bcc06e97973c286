package ui.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and Pipeline workflow files (*.pipe), case ignored.
 */
public class PipelineFileFilter extends FileFilter {

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        return f.getName().toLowerCase().endsWith(".pipe");
    }

    public String getDescription() {
        return "Pipeline Workflows (*.pipe)";
    }

}
