package network;

import java.util.List;

import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

/**
 * Gets the answers to the network requests it was given with (connect, file transfers, file
 * checks, connection lists) and the changes of connection state.
 */
public interface NetworkListener {

    public void netConnectionStatus(ConnectionStatus status);

    public void netTransferProgress(FileTransferProgress transferProgress);

    public void netOpFailed(ProblemReply prob);

    public void netFileCheckResponse(FileCheck fileCheck);

    public void netConnectionsList(List<CommunicatorInfo> connections);

    public void netFoundConnection(String commID, CommunicatorInfo commInfo);

    public void netDirListing(DirListing dirListing);
}
