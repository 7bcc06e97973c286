/*
 * Decides which file names a FilenameFilter listing shows, matching on the ending of the name
 * alone and ignoring the directory.
 */
package ui.gui.filters;

import java.io.File;
import java.io.FilenameFilter;

public class DynamicFileFilterOSX implements FilenameFilter {
    
    private String extension;
    private String description;
    
    public DynamicFileFilterOSX(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }
    
    // Accept all files whose lower-cased name ends with the extension.
    public boolean accept(File dir, String name) {
        // The extension is compared as stored, so ".txt" matches "A.TXT" but ".TXT" matches
        // nothing.
        name = name.toLowerCase();
        if(name.endsWith(extension)) {
            return true;
        }
        return false;
    }
    
}
