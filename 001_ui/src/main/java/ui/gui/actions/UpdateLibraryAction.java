package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

import network.ConnectionManager;
import network.NetworkListener;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import ui.gui.GUIManager;

/**
 * Updates the server library: every connected server is asked for the definitions of its
 * library, and GUIManager puts each answer into the server library database. It also listens to
 * the network and asks a server as soon as a connection to it is made, so the library of a newly
 * connected server shows up without asking; when made, it asks the servers already connected.
 */
public class UpdateLibraryAction extends AbstractAction implements NetworkListener {

    static final long serialVersionUID = 1L;

    public UpdateLibraryAction() {
        putValue(AbstractAction.NAME, "Update Server Library");
        // made with the server library pane: the connections already up are asked now
        actionPerformed(null);
    }

    public void actionPerformed(ActionEvent e) {
        for (PLConnection connection : ConnectionManager.getConnectionManager().getListOfConnections()) {
            requestLibrary(connection.communicatorID);
        }
    }

    private void requestLibrary(String communicatorID) {
        if (communicatorID != null) {
            GUIManager.getGUIManager().sendToServer(communicatorID, "listLibraryDefs", null);
        }
    }

    public void netConnectionStatus(ConnectionStatus status) {
        if ("Connected".equals(status.getCurrentStatus())) {
            requestLibrary(status.getCommunicatorID());
        }
    }

    public void netTransferProgress(FileTransferProgress transferProgress) {}
    public void netOpFailed(ProblemReply prob) {}
    public void netFileCheckResponse(FileCheck fileCheck) {}
    public void netConnectionsList(List<CommunicatorInfo> connections) {}
    public void netFoundConnection(String commID, CommunicatorInfo commInfo) {}
    public void netDirListing(DirListing dirListing) {}
}
