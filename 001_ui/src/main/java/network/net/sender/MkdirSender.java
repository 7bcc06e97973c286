/*
 * Writes one mkdir frame whose only parameter is the path. MkdirReceiver on the peer passes it to
 * its acceptor. Nothing is awaited here, and the caller is not told about a failed write.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.DataObject;
import network.net.XMLProtocolGenerator;

/**
 * Asks the peer to make a directory.
 */
public class MkdirSender extends AbstractSender {
    private final DataOutputStream dataOutputStream;
    private final String path;

    public MkdirSender(DataOutputStream dataOutputStream, String path) {
        this.dataOutputStream = dataOutputStream;
        this.path = path;
    }

    @Override
    public void send() {
        try {
            writeFrame(dataOutputStream);
        } catch (IOException ex) {
            // Printing is the only handling; unlike the senders that hold an acceptor, no problem
            // reply is raised.
            ex.printStackTrace();
        }
    }

    @Override
    public String generateXML() throws IOException {
        List<DataObject> dataObjects = new LinkedList<DataObject>();
        dataObjects.add(new DataObject("path", path));
        return XMLProtocolGenerator.generate(getSenderType(), dataObjects);
    }

    @Override
    public String getSenderType() {
        return "mkdir";
    }
}
