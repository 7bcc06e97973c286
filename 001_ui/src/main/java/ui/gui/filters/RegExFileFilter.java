package ui.gui.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This <code>FileFilter</code> can be used to filter out files according to a
 * specified regular expression. If the given regular expression cannot be compiled
 * then all file names will be accepted. The regular expression should be a valid
 * regex, as used in <code>String.matches()</code>. Have a look at the class
 * <code>java.util.regex.Pattern</code> to find out about the rules of the
 * regex pattern.
 *
 */
public class RegExFileFilter extends FileFilter {
    
    private String regEx;
    
    /**
     * Null is rejected at construction. Bad syntax is only found later, when accept runs.
     */
    public RegExFileFilter(String regEx) {
        if(regEx == null)
            throw new NullPointerException();
        this.regEx = regEx;
    }
    
    public boolean accept(File f) {
        // Directories always pass, so the chooser can still be used to navigate.
        if(f.isDirectory())
            return true;
        
        String name = f.getName();
        
        try {
            // String.matches compiles the pattern on every call and must match the whole name. For
            // example, ".*\\.txt" matches "a.txt", but "txt" alone does not.
            if(name.matches(regEx))
                return true;
            else
                return false;
        } catch(Exception e) {
            // This catches PatternSyntaxException from an invalid pattern.
            return true; // in case someone enters a non compilable regex we accept all file names
        }
    }
    
    public String getDescription() {
        return "Regular Expression: " + regEx;
    }
    
}
