/*
 * When the command runs, the Message is serialized with ObjectCoder into the only parameter of a
 * messageTransfer frame and written on the data stream. A failure is not retried. It becomes an
 * "unable to send message" problem reply to the local acceptor under the communicator UUID, with
 * the message text and the exception as detail.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import messaging.Message;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.ObjectCoder;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

/**
 * Sends a message to the managers of the peer: the serialized message travels in the
 * messageTransfer command (MessageTransferReceiver).
 */
public class MessageSender extends AbstractSender {
    private final Communicator communicator;
    private final Acceptor acceptor;
    private final DataOutputStream dataOutputStream;
    private final OutputStream rawOutputStream;
    private final Message message;

    public MessageSender(Communicator communicator, Acceptor acceptor, DataOutputStream dataOutputStream,
            OutputStream rawOutputStream, Message message) {
        this.communicator = communicator;
        this.acceptor = acceptor;
        this.dataOutputStream = dataOutputStream;
        this.rawOutputStream = rawOutputStream;
        this.message = message;
    }

    @Override
    public void send() {
        try {
            // The XML, including the encoded message, is built inside writeFrame, so an
            // IOException while generating it is reported just like a failed write.
            writeFrame(dataOutputStream);
        } catch (IOException ex) {
            // The communicator UUID is used because the messageTransfer command has no request
            // uuid of its own.
            acceptor.communicatorProblemReply(communicator, communicator.getCommunicatorUUID(),
                    new ProblemReply("unable to send message", message.getMessage() + ": " + ex, communicator.getID()));
        }
    }

    @Override
    public String generateXML() throws IOException {
        List<DataObject> dataObjects = new LinkedList<DataObject>();
        dataObjects.add(new DataObject("message", ObjectCoder.encode(message)));
        return XMLProtocolGenerator.generate(getSenderType(), dataObjects);
    }

    @Override
    public String getSenderType() {
        return "messageTransfer";
    }
}
