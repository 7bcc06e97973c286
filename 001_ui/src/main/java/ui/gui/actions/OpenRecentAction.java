/*
 * One recent-files menu entry bound to a single file and labelled with the file name only, without
 * its folder. When clicked, an existing file is loaded on a LoadWorkflowThread, marked as used and
 * the recent menu is refreshed. A missing file produces an error dialog instead.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import pipeline.Userdata;

import ui.gui.PipelineFrame;

import util.LoadWorkflowThread;

public class OpenRecentAction extends AbstractAction {

    private File recentFile;
    static final long serialVersionUID = 1L;

    public OpenRecentAction(File recentFile) {
        this.recentFile = recentFile;
        putValue(AbstractAction.NAME, recentFile.getName());
    }

    public void actionPerformed(ActionEvent e
    ) {
        // Existence is checked at click time, because the file can be removed after the menu entry
        // was built.
        if (recentFile.exists()) {
            LoadWorkflowThread lwr = new LoadWorkflowThread(recentFile);
            lwr.start();
            Userdata.getUserdata().usedFile(recentFile.getPath());
            PipelineFrame.getPipelineFrame().getMenus().refreshRecent();
        } else {
            // The recent entry is left in the list here; only the message is shown.
            JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(),
                    "The file you are trying to open does not exist anymore.",
                    "Unable to open file",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
