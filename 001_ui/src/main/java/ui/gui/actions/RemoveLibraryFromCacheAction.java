package ui.gui.actions;

import data.Datastore;
import data.module.ModuleInfo;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;

import ui.gui.PipelineFrame;

/**
 * Removes the modules of one server from the local copy of the server library, for a server
 * that is no longer used. They come back on the next library update while connected to it.
 */
public class RemoveLibraryFromCacheAction extends AbstractAction {

    private String server;
    static final long serialVersionUID = 1L;

    public RemoveLibraryFromCacheAction(String server) {
        putValue(AbstractAction.NAME, "Remove " + server + " From Library");
        this.server = server;
    }

    public void actionPerformed(ActionEvent e) {
        int answer = JOptionPane.showConfirmDialog(PipelineFrame.getPipelineFrame(),
                "Remove the modules of " + server + " from the server library?", "Remove From Library",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.YES_OPTION)
            return;

        // An empty library in place of the server's rows removes them.
        Datastore.updateServerLibraryDB(server, new LinkedList<ModuleInfo>());
        PipelineFrame.getPipelineFrame().getServerLibraryAnimator().stateChanged(new ChangeEvent(this));
    }
}
