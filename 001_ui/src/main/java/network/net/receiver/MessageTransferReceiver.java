/*
 * Decodes the ObjectCoder text of the message parameter back into a Message and passes it to the
 * acceptor with this communicator and its UUID. A missing or undecodable parameter gives the local
 * acceptor an "unreadable message" problem instead, and nothing is sent to the peer.
 */
package network.net.receiver;

import java.util.Map;

import messaging.Message;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.ObjectCoder;
import network.net.ProblemReply;

/**
 * Reads the message of a messageTransfer (MessageSender) and hands it to the acceptor.
 */
public class MessageTransferReceiver extends Receiver {
    private final Communicator communicator;
    private final Acceptor acceptor;

    public MessageTransferReceiver(Communicator communicator, Acceptor acceptor) {
        this.communicator = communicator;
        this.acceptor = acceptor;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        Message message;
        try {
            message = (Message) ObjectCoder.decode(value(parameterMapping, "message"));
        } catch (Exception ex) {
            // The communicator UUID is used because a messageTransfer carries no uuid parameter.
            acceptor.communicatorProblemReply(communicator, communicator.getCommunicatorUUID(),
                    new ProblemReply("unreadable message", ex.toString(), communicator.getID()));
            return;
        }
        acceptor.communicatorMessageTransfer(communicator, message, communicator.getCommunicatorUUID());
    }
}
