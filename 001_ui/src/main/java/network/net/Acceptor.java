/*
 * Callbacks through which a communicator reports to a listener: connection status, file transfer
 * progress, transferred messages, file checks, problem replies, directory creation and listings,
 * and a pipeline server starting or ending. Most of these methods receive the reporting
 * Communicator and a UUID string.
 */
package network.net;

import messaging.Message;

/**
 * Classes that wish to receive notification from the communicator need to
 * implement this interface.
 */
public interface Acceptor {
    public void communicatorConnectionStatus(Communicator communicator, String serverUUID, ConnectionStatus cs);

    public void communicatorFileTransferProgress(String companyUUID, FileTransferProgress ftp);

    public void communicatorMessageTransfer(Communicator communicator, Message message, String companyUUID);

    public void communicatorFileCheck(Communicator communicator, String communicatorUUID, FileCheck fileCheck);

    public void communicatorProblemReply(Communicator communicator, String communicatorUUID, ProblemReply problemReply);

    /**
     * The two server lifecycle callbacks pass the PipelineServer instead of a Communicator.
     */
    public void pipelineServerDeath(PipelineServer pipelineServer, String communicatorUUID);

    public void pipelineServerBirth(PipelineServer pipelineServer, String communicatorUUID);

    public void communicatorMkdir(Communicator communicator, String communicatorUUID, String path);

    public void communicatorDirListing(Communicator communicator, String communicatorUUID, DirListing dirListing);
}
