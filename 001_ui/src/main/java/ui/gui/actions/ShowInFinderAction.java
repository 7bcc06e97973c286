/*
 * Reveals a given file in the platform's file browser. The menu name is picked per platform at
 * construction. actionPerformed runs the matching command, and on other systems it falls back to
 * opening the folder through java.awt.Desktop.
 */
package ui.gui.actions;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import pipeline.Constants;

/**
 * Shows a library file in the system's file browser (the Finder on OS X, Explorer on Windows):
 * the file is selected where the platform allows it, otherwise its folder is opened.
 */
public class ShowInFinderAction extends AbstractAction {

    private File file;
    static final long serialVersionUID = 1L;

    public ShowInFinderAction(File file) {
        if (Constants.isOSX)
            putValue(AbstractAction.NAME, "Show in Finder");
        else if (Constants.isWindows)
            putValue(AbstractAction.NAME, "Show in Explorer");
        else
            putValue(AbstractAction.NAME, "Show in File Browser");
        this.file = file;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            if (Constants.isOSX) {
                // start() only launches the command and does not wait for it, so only a failure to
                // launch reaches the catch below.
                new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
            } else if (Constants.isWindows) {
                new ProcessBuilder("explorer", "/select," + file.getAbsolutePath()).start();
            } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                // Desktop can only open a folder, not select a file in it, so a file's parent
                // folder is opened and a directory is opened itself.
                File dir = file.isDirectory() ? file : file.getParentFile();
                Desktop.getDesktop().open(dir);
            } else {
                throw new IOException("No file browser is available on this system.");
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "Could not show " + file.getPath() + ":\n" + ex.getMessage(),
                    "Show File", JOptionPane.ERROR_MESSAGE);
        }
    }
}
