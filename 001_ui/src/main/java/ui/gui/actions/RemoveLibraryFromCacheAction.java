package ui.gui.actions;

import data.Datastore;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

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

        String database = Datastore.DB_PATH_SERVERLIB;
        try {
            Datastore.getSemaphore(database).acquire();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return;
        }
        try {
            Class.forName("org.hsqldb.jdbcDriver");
            try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:" + database, "sa", "");
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM modules WHERE server = ?")) {
                stmt.setString(1, server);
                stmt.executeUpdate();
            }
        } catch (ClassNotFoundException | SQLException ex) {
            JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(),
                    "Could not remove " + server + " from the library:\n" + ex.getMessage(),
                    "Remove From Library", JOptionPane.ERROR_MESSAGE);
        } finally {
            Datastore.getSemaphore(database).release();
        }

        PipelineFrame.getPipelineFrame().getServerLibraryAnimator().stateChanged(new ChangeEvent(this));
    }
}
