package network.message;

import messaging.Message;

/**
 * Factory for generating types of messages supported by the
 * NetworkMessageTransferMessage
 *
 */
public class NetworkMessageFactory {

    private final String source;
    /**
     * Every message from this factory goes to the fixed sink "NetworkManager"; only the source
     * differs between factory instances.
     */
    private final String sink = "NetworkManager";

    public NetworkMessageFactory(String source) {
        this.source = source;
    }

    /**
     * Generate a Message use to transfer Messages over the network
     *
     * @param communicatorID ID of the destination Communicator
     * @param messageToSend Message to transfer
     * @return Message
     * @throws IllegalArgumentException Message to send is null, or
     * communicatorID is null or empty
     */
    public Message generateNetworkMessageTransferMessage(String communicatorID, Message messageToSend) {
        // The message is checked before communicatorID, so when both are invalid the exception
        // names the message.
        if (messageToSend == null) {
            throw new IllegalArgumentException("The Message to send can not be null");
        } else if (communicatorID == null || communicatorID.equals("")) {
            throw new IllegalArgumentException("The communicatorID can not be null or empty");
        } else {
            return new NetworkMessageTransferMessage(source, sink, communicatorID, messageToSend);
        }
    }
}
