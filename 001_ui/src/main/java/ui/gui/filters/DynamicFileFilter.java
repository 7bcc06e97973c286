package ui.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and the files whose name ends with "." plus the given extension, case
 * ignored. The extension is given without the dot, e.g. "rdf".
 */
public class DynamicFileFilter extends FileFilter {

    private String extension;
    private String description;

    public DynamicFileFilter(String extension, String description) {
        this.extension = extension.toLowerCase();
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        return f.getName().toLowerCase().endsWith("." + extension);
    }

    public String getDescription() {
        return description;
    }

}
