package network.net.receiver;

import java.io.DataOutputStream;
import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;

/**
 * The peer stops a transfer of the given file (StopFileTransferSender): the communicator stops
 * it here if it runs or waits here.
 */
public class StopFileTransferReceiver extends Receiver {
    private final Communicator communicator;
    private final Acceptor acceptor;
    private final DataOutputStream dataOutputStream;

    public StopFileTransferReceiver(Communicator communicator, Acceptor acceptor, DataOutputStream dataOutputStream) {
        this.communicator = communicator;
        this.acceptor = acceptor;
        this.dataOutputStream = dataOutputStream;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        communicator.stopFileTransfer(value(parameterMapping, "path"), booleanValue(parameterMapping, "fromClient"));
    }
}
