package network.net.receiver;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import network.net.Communicator;
import network.net.CommunicatorCollector;
import network.net.DataObject;
import network.net.FileTransferCommunicator;

/**
 * A new connection of a client says, with the connection key of its first connection, that it is
 * the file transfer connection of that one (SwitchToFileTranserModeSender). Its socket is given
 * to a server side FileTransferCommunicator attached to the first connection, and the client gets
 * the acknowledgement it waits for. The communicator of the new connection stops reading without
 * closing the socket.
 */
public class SwitchToFileTransferModeReceiver extends Receiver {
    /** how long the first connection may take to be registered */
    private static final long LOOKUP_WAIT_MS = 5000;

    private final Communicator communicator;
    private final DataOutputStream dataOutputStream;

    public SwitchToFileTransferModeReceiver(Communicator communicator, DataOutputStream dataOutputStream) {
        this.communicator = communicator;
        this.dataOutputStream = dataOutputStream;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        String connectionKey = value(parameterMapping, "connectionKey");
        Communicator general = findGeneralCommunicator(connectionKey);

        if (general == null) {
            acknowledge(false);
            communicator.stopCommunicator();
            return;
        }

        communicator.specialShutdown();
        FileTransferCommunicator ftc = new FileTransferCommunicator(general, general.getCommunicatorUUID(),
                communicator.getSocket(), communicator.getSystemVersion(), communicator.getPacketSize(),
                general.getFileTransfersRequest(), communicator.getCertificateManager());
        general.setFileCommunicator(ftc);
        acknowledge(true);
    }

    /**
     * The server side communicator with the key; in one process a client with the same key may be
     * registered too, so the key map alone is not enough.
     */
    private Communicator findGeneralCommunicator(String connectionKey) {
        if (connectionKey == null) {
            return null;
        }
        CommunicatorCollector cc = CommunicatorCollector.getCommunicatorCollector();
        long end = System.currentTimeMillis() + LOOKUP_WAIT_MS;
        while (true) {
            for (String id : cc.generalCommunicatorKeySet()) {
                Communicator c = cc.getGeneralCommunicator(id);
                if (c != null && c != communicator && !c.isClient() && connectionKey.equals(c.getConnectionKey())) {
                    return c;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                return null;
            }
        }
    }

    private void acknowledge(boolean ok) {
        try {
            dataOutputStream.writeBoolean(ok);
            dataOutputStream.flush();
        } catch (IOException ex) {
            // the client is gone; its file connection will be made again
        }
    }
}
