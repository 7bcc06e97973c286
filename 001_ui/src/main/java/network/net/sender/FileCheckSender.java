/*
 * When the command runs, it writes one fileCheck frame with the request uuid, the path on the peer
 * and the wanted operation names. If the frame cannot be written, the local acceptor gets an
 * "ioException" problem reply under the same uuid, so the request does not go silently unanswered.
 * The checks themselves come back in a separate fileCheckReply.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

/**
 * Asks the peer for the checks (FileCheck.Operation names; null for all) of one of its paths.
 */
public class FileCheckSender extends AbstractSender {
    private final Communicator communicator;
    private final Acceptor acceptor;
    private final DataOutputStream dataOutputStream;
    private final String uuid;
    private final String path;
    /**
     * null stands for all operations, as the class comment says.
     */
    private final List<String> enabledOperations;

    public FileCheckSender(Communicator communicator, Acceptor acceptor, DataOutputStream dataOutputStream,
            String uuid, String path, List<String> enabledOperations) {
        this.communicator = communicator;
        this.acceptor = acceptor;
        this.dataOutputStream = dataOutputStream;
        this.uuid = uuid;
        this.path = path;
        this.enabledOperations = enabledOperations;
    }

    @Override
    public void send() {
        try {
            writeFrame(dataOutputStream);
        } catch (IOException ex) {
            acceptor.communicatorProblemReply(communicator, uuid, new ProblemReply("ioException", ex.toString(), communicator.getID()));
        }
    }

    @Override
    public String generateXML() throws IOException {
        List<DataObject> dataObjects = new LinkedList<DataObject>();
        dataObjects.add(new DataObject("uuid", uuid));
        dataObjects.add(new DataObject("path", path));
        // The names travel as one comma-separated value: a list of A and B becomes "A,B". A null
        // list stays null rather than being joined.
        dataObjects.add(new DataObject("operations", enabledOperations == null ? null : String.join(",", enabledOperations)));
        return XMLProtocolGenerator.generate(getSenderType(), dataObjects);
    }

    @Override
    public String getSenderType() {
        return "fileCheck";
    }
}
