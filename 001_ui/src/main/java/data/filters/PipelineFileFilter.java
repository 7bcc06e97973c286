package data.filters;

import java.io.File;

/**
 * Tells .pipe workflow files from other files.
 */
public class PipelineFileFilter {

    private PipelineFileFilter() {
    }

    /**
     * True for a file (not a directory) whose name ends with ".pipe", case ignored.
     */
    public static boolean isPipeFile(File f) {
        return f != null && !f.isDirectory() && f.getName().toLowerCase().endsWith(".pipe");
    }
}
