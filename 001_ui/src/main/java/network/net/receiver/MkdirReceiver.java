/*
 * Forwards the path parameter, null when absent, to the acceptor with this communicator and its
 * UUID. No reply is written here; making and reporting the directory is up to the acceptor.
 */
package network.net.receiver;

import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;

/**
 * The peer asks for a directory (MkdirSender); the acceptor makes it.
 */
public class MkdirReceiver extends Receiver {
    private final Communicator communicator;
    private final Acceptor acceptor;

    public MkdirReceiver(Communicator communicator, Acceptor acceptor) {
        this.communicator = communicator;
        this.acceptor = acceptor;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        acceptor.communicatorMkdir(communicator, communicator.getCommunicatorUUID(), value(parameterMapping, "path"));
    }
}
