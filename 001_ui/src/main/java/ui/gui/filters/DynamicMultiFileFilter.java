/*
 * Filters a file chooser to directories plus files ending in one of several extensions. The
 * extensions are lower-cased once at construction and each name on every check, so matching
 * ignores case.
 */
package ui.gui.filters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and the files ending with any of the given extensions (given without the
 * dot), case ignored.
 */
public class DynamicMultiFileFilter extends FileFilter {

    private List<String> extensions;
    private String description;

    public DynamicMultiFileFilter(List<String> extensions, String description) {
        this.extensions = new ArrayList<String>();
        for (String ext : extensions) {
            this.extensions.add(ext.toLowerCase());
        }
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (String ext : extensions) {
            // The dot is added here, so "gz" matches "a.tar.gz" but not "ziggz".
            if (name.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }

}
