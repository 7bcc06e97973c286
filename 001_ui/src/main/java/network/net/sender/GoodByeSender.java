/*
 * Writes one goodBye frame with no parameters. A missing stream or a failed write is ignored,
 * because the connection is being closed either way.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.IOException;

import network.net.XMLProtocolGenerator;

/**
 * Tells the peer this side closes the connection.
 */
public class GoodByeSender extends AbstractSender {
    private final DataOutputStream dataOutputStream;

    public GoodByeSender(DataOutputStream dataOutputStream) {
        this.dataOutputStream = dataOutputStream;
    }

    @Override
    public void send() {
        // With no stream there is no connection to tell, so the command does nothing.
        if (dataOutputStream == null) {
            return;
        }
        try {
            writeFrame(dataOutputStream);
        } catch (IOException ex) {
            // the connection is gone already
        }
    }

    @Override
    public String generateXML() throws IOException {
        return XMLProtocolGenerator.generate(getSenderType(), null);
    }

    @Override
    public String getSenderType() {
        return "goodBye";
    }
}
