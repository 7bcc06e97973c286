/*
 * When the command runs, it writes one getFile frame holding the request uuid, the peer's source
 * path, our sink path and the update flag. The file itself comes later over the file transfer
 * connection. A refusal by the peer comes back as a problem reply under the same uuid, and a
 * failed write is reported to the local acceptor the same way.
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
 * Asks the peer to send its file source to our sink (GetFileReceiver); the file comes over the
 * file transfer connection under the uuid of the request.
 */
public class GetFileSender extends AbstractSender {
    private final Communicator communicator;
    private final Acceptor acceptor;
    private final DataOutputStream dataOutputStream;
    private final String source;
    private final String sink;
    private final String uuid;
    /**
     * May be null; generateXML treats null as false.
     */
    private final Boolean updateFlag;

    public GetFileSender(Communicator communicator, Acceptor acceptor, DataOutputStream dataOutputStream,
            String source, String sink, String uuid, Boolean updateFlag) {
        this.communicator = communicator;
        this.acceptor = acceptor;
        this.dataOutputStream = dataOutputStream;
        this.source = source;
        this.sink = sink;
        this.uuid = uuid;
        this.updateFlag = updateFlag;
    }

    @Override
    public void send() {
        try {
            writeFrame(dataOutputStream);
        } catch (IOException ex) {
            // Reported under the request uuid, so whatever waits on that uuid learns of the
            // failure as an "ioException" with the exception text.
            acceptor.communicatorProblemReply(communicator, uuid, new ProblemReply("ioException", ex.toString(), communicator.getID()));
        }
    }

    @Override
    public String generateXML() throws IOException {
        List<DataObject> dataObjects = new LinkedList<DataObject>();
        dataObjects.add(new DataObject("uuid", uuid));
        dataObjects.add(new DataObject("source", source));
        dataObjects.add(new DataObject("sink", sink));
        // Unboxed here so the parameter is always a plain boolean, never null.
        dataObjects.add(new DataObject("updateFlag", updateFlag != null && updateFlag.booleanValue()));
        return XMLProtocolGenerator.generate(getSenderType(), dataObjects);
    }

    @Override
    public String getSenderType() {
        return "getFile";
    }
}
