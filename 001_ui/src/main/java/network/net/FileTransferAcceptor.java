/*
 * Receives connection status and problem replies from a file-transfer communicator, plus transfer
 * progress reported by communicator UUID.
 */
package network.net;

public interface FileTransferAcceptor {

    void communicatorConnectionStatus(FileTransferCommunicator communicator, String communicatorUUID, ConnectionStatus cs);

    void communicatorFileTransferProgress(String communicatorUUID, FileTransferProgress fileTransferProgress);

    void communicatorProblemReply(FileTransferCommunicator communicator, String communicatorUUID, ProblemReply pr);
}
