package ui.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts all files, described as "Makefile".
 * @see FileFilter
 */
public class MakefileFilter extends FileFilter {
    
    /**
     * Every file is accepted, directories included. The filter serves only as a label in the
     * chooser.
     */
    public boolean accept(File f) {
        return true;
    }
    
    public String getDescription() {
        return "Makefile";
    }
    
}
