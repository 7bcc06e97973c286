package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A protocol command to send: run (on the communicator's sending thread) calls send. A command is
 * one frame: the length of its XML in bytes, then the XML.
 */
public abstract class AbstractSender implements Sender {

    public AbstractSender() {
    }

    @Override
    public void run() {
        send();
    }

    public abstract void send();

    public abstract String generateXML() throws IOException;

    public abstract String getSenderType();

    /**
     * Writes the XML of this command as one frame and flushes it.
     */
    protected void writeFrame(DataOutputStream dataOutputStream) throws IOException {
        byte[] xmlBytes = generateXML().getBytes();
        dataOutputStream.writeInt(xmlBytes.length);
        dataOutputStream.write(xmlBytes);
        dataOutputStream.flush();
    }
}
