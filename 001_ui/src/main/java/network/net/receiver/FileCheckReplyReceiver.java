/*
 * Decodes the fileCheck parameter into a FileCheck and passes it to the acceptor with the uuid it
 * came with. Any failure while decoding reaches the acceptor instead, as a ProblemReply.
 */
package network.net.receiver;

import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.FileCheck;
import network.net.ObjectCoder;
import network.net.ProblemReply;

/**
 * The answer to our file check (FileCheckReplySender); goes to the acceptor under the uuid of the
 * request.
 */
public class FileCheckReplyReceiver extends Receiver {
    private final Communicator communicator;
    private final Acceptor acceptor;

    public FileCheckReplyReceiver(Communicator communicator, Acceptor acceptor) {
        this.communicator = communicator;
        this.acceptor = acceptor;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        String uuid = value(parameterMapping, "uuid");
        try {
            // Bad Base64, a class refused by ObjectCoder's filter, or an object that is not a
            // FileCheck throws here and ends in the catch.
            FileCheck fileCheck = (FileCheck) ObjectCoder.decode(value(parameterMapping, "fileCheck"));
            acceptor.communicatorFileCheck(communicator, uuid, fileCheck);
        } catch (Exception ex) {
            acceptor.communicatorProblemReply(communicator, uuid,
                    new ProblemReply("file check failed", ex.toString(), communicator.getID()));
        }
    }
}
