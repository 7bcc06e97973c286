/*
 * When the command runs, it packs the request uuid and the FileCheck, serialized to text by
 * ObjectCoder, into one fileCheckReply frame and writes it on the given stream.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import network.net.DataObject;
import network.net.FileCheck;
import network.net.ObjectCoder;
import network.net.XMLProtocolGenerator;

/**
 * Sends the checks of a path back to the peer that asked for them.
 */
public class FileCheckReplySender extends AbstractSender {
    private final DataOutputStream dataOutputStream;
    private final String uuid;
    private final FileCheck fileCheck;

    public FileCheckReplySender(DataOutputStream dataOutputStream, String uuid, FileCheck fileCheck) {
        this.dataOutputStream = dataOutputStream;
        this.uuid = uuid;
        this.fileCheck = fileCheck;
    }

    @Override
    public void send() {
        try {
            writeFrame(dataOutputStream);
        } catch (IOException ex) {
            // A failed write is only printed: this class holds no communicator or acceptor to
            // report a problem to, so the peer simply gets no reply.
            ex.printStackTrace();
        }
    }

    @Override
    public String generateXML() throws IOException {
        List<DataObject> dataObjects = new LinkedList<DataObject>();
        // The uuid is the one from the peer's fileCheck request, so the peer can match this reply
        // to it.
        dataObjects.add(new DataObject("uuid", uuid));
        dataObjects.add(new DataObject("fileCheck", ObjectCoder.encode(fileCheck)));
        return XMLProtocolGenerator.generate(getSenderType(), dataObjects);
    }

    @Override
    public String getSenderType() {
        return "fileCheckReply";
    }
}
