/*
 * Ignores every parameter of the ping and answers through executeCommand with a PingReplySender on
 * the same output stream. The reply is written in turn with the other queued commands of the
 * communicator, not from the receiving code.
 */
package network.net.receiver;

import java.io.DataOutputStream;
import java.util.Map;

import network.net.Communicator;
import network.net.DataObject;
import network.net.sender.PingReplySender;

/**
 * Answers a ping with a pingReply, queued like every other command of the communicator.
 */
public class PingReceiver extends Receiver {
    private final Communicator communicator;
    private final DataOutputStream dataOutputStream;

    public PingReceiver(Communicator communicator, DataOutputStream dataOutputStream) {
        this.communicator = communicator;
        this.dataOutputStream = dataOutputStream;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        communicator.executeCommand(new PingReplySender(dataOutputStream));
    }
}
