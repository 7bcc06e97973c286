package ui.gui.actions;

import data.Datastore;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

import network.NetworkListener;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import ui.gui.PipelineFrame;

/**
 * Updates the server library from the connected servers. It also listens to the network and
 * updates the library each time a connection to a server is made, so the library of a newly
 * connected server shows up without asking.
 */
public class UpdateLibraryAction extends AbstractAction implements NetworkListener {

    static final long serialVersionUID = 1L;

    public UpdateLibraryAction() {
        putValue(AbstractAction.NAME, "Update Server Library");
    }

    public void actionPerformed(ActionEvent e) {
        updateLibrary();
    }

    private void updateLibrary() {
        Datastore.updateServerLibraryDB(true);
        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
        if (mainFrame != null && mainFrame.getServerLibraryAnimator() != null) {
            mainFrame.getServerLibraryAnimator().stateChanged(new ChangeEvent(this));
        }
    }

    public void netConnectionStatus(ConnectionStatus status) {
        if ("Connected".equals(status.getCurrentStatus())) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateLibrary();
                }
            });
        }
    }

    public void netTransferProgress(FileTransferProgress transferProgress) {}
    public void netOpFailed(ProblemReply prob) {}
    public void netFileCheckResponse(FileCheck fileCheck) {}
    public void netConnectionsList(List<CommunicatorInfo> connections) {}
    public void netFoundConnection(String commID, CommunicatorInfo commInfo) {}
    public void netDirListing(DirListing dirListing) {}
}
