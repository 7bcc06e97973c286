package network.net.receiver;

import java.io.DataOutputStream;
import java.util.Map;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.FileHelper;
import network.net.sender.ProblemReplySender;

import security.Permission;

import server.ServerManager;

/**
 * The peer asks for one of our files (GetFileSender). It is sent over the file transfer
 * connection if the connection's permission, and on a server the directory restrictions of its
 * user, allow reading it; otherwise the peer gets a problem reply under the uuid of the request.
 */
public class GetFileReceiver extends Receiver {
    private final Communicator communicator;
    private final Acceptor acceptor;
    private final DataOutputStream dataOutputStream;
    private final Permission permission;

    public GetFileReceiver(Communicator communicator, Acceptor acceptor, DataOutputStream dataOutputStream, Permission permission) {
        this.communicator = communicator;
        this.acceptor = acceptor;
        this.dataOutputStream = dataOutputStream;
        this.permission = permission;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        String uuid = value(parameterMapping, "uuid");
        String source = value(parameterMapping, "source");
        String sink = value(parameterMapping, "sink");
        boolean updateFlag = booleanValue(parameterMapping, "updateFlag");

        ServerManager sm = communicator.isClient() ? null : ServerManager.getServerManager();
        if (source == null || permission == null || !permission.canRead(source)
                || (sm != null && sm.isRestricted(communicator.getUserName(), source))) {
            reply(uuid, "permission denied", source);
        } else if (!FileHelper.fileCanRead(source)) {
            reply(uuid, "source file does not exist", source);
        } else {
            communicator.sendFile(uuid, source, sink, updateFlag);
        }
    }

    private void reply(String uuid, String problem, String detail) {
        communicator.executeCommand(new ProblemReplySender(communicator, acceptor, dataOutputStream, uuid, problem, detail));
    }
}
