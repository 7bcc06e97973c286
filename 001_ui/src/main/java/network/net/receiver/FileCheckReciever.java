package network.net.receiver;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import network.net.Acceptor;
import network.net.Communicator;
import network.net.DataObject;
import network.net.FileCheck;
import network.net.sender.FileCheckReplySender;
import network.net.sender.ProblemReplySender;

import server.ServerManager;

/**
 * The peer asks for the checks of a path here (FileCheckSender); the answer goes back as a
 * fileCheckReply under the uuid of the request.
 */
public class FileCheckReciever extends Receiver {
    private final Communicator communicator;
    private final DataOutputStream dataOutputStream;
    private final Acceptor acceptor;

    public FileCheckReciever(Communicator communicator, DataOutputStream dataOutputStream, Acceptor acceptor) {
        this.communicator = communicator;
        this.dataOutputStream = dataOutputStream;
        this.acceptor = acceptor;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        String uuid = value(parameterMapping, "uuid");
        String path = value(parameterMapping, "path");
        String operations = value(parameterMapping, "operations");
        if (path == null) {
            communicator.executeCommand(new ProblemReplySender(communicator, acceptor, dataOutputStream,
                    uuid, "file check failed", "no path"));
            return;
        }
        // a path the server restricts for this user is not checked, as it is not transferred
        ServerManager sm = communicator.isClient() ? null : ServerManager.getServerManager();
        if (sm != null && sm.isRestricted(communicator.getUserName(), path)) {
            communicator.executeCommand(new ProblemReplySender(communicator, acceptor, dataOutputStream,
                    uuid, "permission denied", path));
            return;
        }
        // no operations named: every check
        Set<String> ops = operations == null ? null : new TreeSet<String>(Arrays.asList(operations.split(",")));
        FileCheck fileCheck = new FileCheck(new File(path), ops);
        communicator.executeCommand(new FileCheckReplySender(dataOutputStream, uuid, fileCheck));
    }
}
