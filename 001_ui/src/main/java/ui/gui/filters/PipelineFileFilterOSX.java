package ui.gui.filters;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The FileDialog filter used on OS X: accepts workflow files (*.pipe and *.rdf), case ignored.
 */
public class PipelineFileFilterOSX implements FilenameFilter {

    public boolean accept(File dir, String name) {
        name = name.toLowerCase();
        return name.endsWith(".pipe") || name.endsWith(".rdf");
    }

}
