/*
 * Swing action that asks the user to confirm, then deletes one or more module files from disk and
 * refreshes the main frame's personal library dialog. Both constructors copy the given file or
 * files into a fresh private list, so a caller changing its own list afterwards does not change
 * what gets deleted.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import ui.gui.PipelineFrame;
import ui.gui.panels.LibraryPanel;

public class DeleteFromLibraryAction extends AbstractAction{
    private LibraryPanel libPanel;
    private List<File> moduleFiles;
    
    static final long serialVersionUID = 1L;
    
    public DeleteFromLibraryAction(File moduleFile, LibraryPanel libPanel) {
        putValue(AbstractAction.NAME, "Delete From Library");
        moduleFiles = new LinkedList<File>();
        moduleFiles.add(moduleFile);
        this.libPanel = libPanel;
    }
    
    public DeleteFromLibraryAction(List<File> moduleFiles, LibraryPanel libPanel) {
        putValue(AbstractAction.NAME, "Delete Children From Library");
        this.moduleFiles = new LinkedList<File>();
        this.moduleFiles.addAll(moduleFiles);
        this.libPanel = libPanel;
    }
    
    public void actionPerformed(ActionEvent e) {
        // The prompt reads "file" for one entry and "files" for two or more.
        String plural = "";
        if (moduleFiles.size() > 1)
            plural = "s";
        int retVal = JOptionPane.showConfirmDialog(null, "Are you sure you want to delete the selected file" + plural + " from library ? ", "Confirm deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, 
                new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
        if (retVal == JOptionPane.YES_OPTION) {
            for (File f : moduleFiles) {
                // The boolean returned by delete is not checked, so the loop moves on to the next
                // file whether or not this one was removed.
                f.delete();
            }
            // The refresh happens once, after the whole loop, and only on a Yes answer.
            PipelineFrame.getPipelineFrame().getPersonalLibraryDialog().refresh();
        }
    }

}
