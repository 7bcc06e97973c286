package network.message;

import messaging.AbstractMessage;
import messaging.Message;

/**
 * Message carrying another Message to be sent over the network.
 *
 */
public class NetworkMessageTransferMessage extends AbstractMessage {

    /**
     * Message to send over the network
     */
    private final Message messageToSend;

    /**
     * Reference to which Communicator to send the
     * messageToSend to
     */
    private final String communicatorID;

    static final long serialVersionUID = 1L;

    public NetworkMessageTransferMessage(String source,
            String sink,
            String communicatorID,
            Message messageToSend) {
        // The command name is always "messageTransfer". This constructor accepts nulls;
        // NetworkMessageFactory is the path that rejects them.
        super(source, sink, "messageTransfer");

        this.communicatorID = communicatorID;
        this.messageToSend = messageToSend;
    }

    public Message getMessageToSend() {
        return messageToSend;
    }

    public String getCommunicatorID() {
        return communicatorID;
    }
}
