package network.net.receiver;

import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.ProblemReply;

/**
 * A problem the peer had with a request of ours (ProblemReplySender); goes to the acceptor under
 * the uuid of that request.
 */
public class ProblemReplyReceiver extends Receiver {
    private final Communicator communicator;
    private final Acceptor acceptor;

    public ProblemReplyReceiver(Communicator communicator, Acceptor acceptor) {
        this.communicator = communicator;
        this.acceptor = acceptor;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        ProblemReply problemReply = new ProblemReply(value(parameterMapping, "problem"),
                value(parameterMapping, "detail"), communicator.getID());
        acceptor.communicatorProblemReply(communicator, value(parameterMapping, "uuid"), problemReply);
    }
}
