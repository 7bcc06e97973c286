/*
 * Each request, whether from a message or a direct call, is stored under a fresh random UUID that
 * is handed to the communicator or server. The Acceptor callbacks later use that UUID to find the
 * request again and answer through deliver or deliverFound. A request leaves the map when its
 * operation ends: a connect at Not Connected, a transfer once every byte is counted, a file check
 * at its first answer. Messages from a connection are rewritten so their source names that
 * connection and their sinks name local managers, then broadcast. Servers carry a flag telling
 * whether they ever started listening.
 */
package network;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.message.NetworkMessageTransferMessage;
import network.net.Acceptor;
import network.net.CipherSuiteSetup;
import network.net.Communicator;
import network.net.CommunicatorCollector;
import network.net.CommunicatorFactory;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.PipelineServer;
import network.net.ProblemReply;

import pipeline.Constants;

import security.EncryptedCertificate;

import server.ServerManager;

import util.NativeCalls;

/**
 * The manager of the connections of this process. It opens the server port (startServer),
 * connects to servers (connect), sends the messages whose sinks are managers behind a connection
 * ("Manager@communicatorID", or a NetworkMessageTransferMessage), passes the messages that come
 * in to the managers here, and moves and checks files over connections (getFile, sendFile,
 * fileCheck, stopFileTransfer, mkdir). The answer to a request goes back to the manager that
 * sent it, as a message that holds the request under OriginalMessage; a request made by a method
 * call (ConnectionManager) gets its answers through its NetworkListener.
 */
public class NetworkManager extends AbstractManager implements Acceptor {

    public static final String NAME = "NetworkManager";
    /**
     * Handed to the CommunicatorFactory for every communicator and server it makes.
     */
    public static final int PACKET_SIZE = 65536;

    /**
     * Set by each constructor call, so a second NetworkManager replaces the first one here.
     */
    private static NetworkManager networkManager;

    /**
     * A request waiting for answers from the network: the message it came in (null for a method
     * call) and the listener given with it.
     */
    private static class Request {
        final Message original;
        final NetworkListener listener;
        /**
         * True only for connect requests. They outlive problem replies and keep hearing status
         * changes until the connection reports Not Connected.
         */
        final boolean connect;

        Request(Message original, NetworkListener listener, boolean connect) {
            this.original = original;
            this.listener = listener;
            this.connect = connect;
        }
    }

    private final CommunicatorFactory communicatorFactory;
    /**
     * Pending requests keyed by the UUID given to the communicator or server. A concurrent map,
     * because executeMessage and the Acceptor callbacks both read and change it.
     */
    private final Map<String, Request> requests = new ConcurrentHashMap<String, Request>();
    /**
     * Each server started here, mapped to whether pipelineServerBirth has been seen for it;
     * pipelineServerDeath reads the flag to tell a failed start from a later stop.
     */
    private final Map<PipelineServer, Boolean> servers = new ConcurrentHashMap<PipelineServer, Boolean>();

    public NetworkManager() {
        super(NAME);
        // Runs before the factory exists, so the cipher suite setting is in place before any
        // communicator or server is made.
        CipherSuiteSetup.enableSocketCipherSuites();
        communicatorFactory = new CommunicatorFactory(this, Constants.systemVersion, PACKET_SIZE);
        networkManager = this;
    }

    /**
     * The NetworkManager made last in this process; null before one is made.
     */
    public static NetworkManager getNetworkManager() {
        return networkManager;
    }

    /**
     * Besides its own messages, this manager takes those for the managers behind a connection.
     */
    @Override
    protected boolean accepts(Message m) {
        if (m.isFor(NAME)) {
            return true;
        }
        // A message counts as accepted if any one of its sinks names a manager behind a
        // connection, even when no local sink is addressed.
        for (String sink : m.getTo()) {
            if (new NetworkSourceStruct(sink).isRemote()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeMessage(Message m) {
        // Remote sinks are served first and for every accepted message. Only messages also
        // addressed to this manager go on to the request handling below.
        forwardToRemoteSinks(m);
        if (!m.isFor(NAME)) {
            return;
        }
        String msg = m.getMessage();
        Map<MessageKeys, Object> attachment = attachmentOf(m);
        // This listener becomes part of the Request, but deliver sends a reply message whenever
        // the request has an original message, so for message requests the reply message is what
        // goes out.
        NetworkListener listener = (NetworkListener) attachment.get(MessageKeys.NetworkListener);

        // Sends only the wrapped message over the named connection, not the transfer message
        // itself; an unknown or missing connection ID is logged and nothing is sent.
        if (msg.equals("messageTransfer") && m instanceof NetworkMessageTransferMessage) {
            NetworkMessageTransferMessage nmtm = (NetworkMessageTransferMessage) m;
            Communicator c = communicator(nmtm.getCommunicatorID());
            if (c != null) {
                c.sendMessage(nmtm.getMessageToSend());
            } else {
                logger.log(Level.WARNING, "No connection {0} for the message {1}",
                        new Object[]{nmtm.getCommunicatorID(), nmtm.getMessageToSend()});
            }
        } else if (msg.equals("startServer")) {
            startServer(toInt(attachment.get(MessageKeys.Port)), new Request(m, listener, false));
        } else if (msg.equals("connect")) {
            Object certificate = attachment.get(MessageKeys.EncryptedCertificate);
            // The certificate attachment may be any object: its toString is parsed as XML, and
            // with no certificate the user name and password are used.
            connect((String) attachment.get(MessageKeys.ServerName), toInt(attachment.get(MessageKeys.Port)),
                    (String) attachment.get(MessageKeys.Username), (String) attachment.get(MessageKeys.Password),
                    certificate == null ? null : EncryptedCertificate.fromXML(certificate.toString()),
                    new Request(m, listener, true));
        } else if (msg.equals("bye")) {
            disconnect((String) attachment.get(MessageKeys.CommunicatorID));
        } else if (msg.equals("listConnections")) {
            Request r = new Request(m, listener, false);
            // Answered at once, with no entry in the request map, because the list is built from
            // the connections present right now.
            deliver(r, "listConnections", MessageKeys.CommunicatorInfoList, listConnections());
        } else if (msg.equals("findConnection")) {
            findConnection((String) attachment.get(MessageKeys.ServerName), toInt(attachment.get(MessageKeys.Port)),
                    (String) attachment.get(MessageKeys.Username), new Request(m, listener, false));
        } else if (msg.equals("getFile") || msg.equals("sendFile") || msg.equals("fileCheck")
                || msg.equals("stopFileTransfer") || msg.equals("mkdir")) {
            fileRequest(msg, attachment, new Request(m, listener, false));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<MessageKeys, Object> attachmentOf(Message m) {
        Object o = m.getObject();
        if (o instanceof Map) {
            // Unchecked cast: the keys are assumed to be MessageKeys. A message without a Map gets
            // an empty map, so every lookup gives null.
            return (Map<MessageKeys, Object>) o;
        }
        return new HashMap<MessageKeys, Object>();
    }

    /**
     * A Number gives its intValue, and anything else is parsed as trimmed text. For example "8080
     * " gives 8080, while null becomes the text "null", fails to parse and gives -1, as does
     * "abc".
     */
    private static int toInt(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Sends the message over each connection one of its sinks names. The receiving side strips
     * the connection from the sink names.
     */
    private void forwardToRemoteSinks(Message m) {
        // Holds the connections already served, so a message whose sinks name two managers behind
        // the same connection is sent over it only once. The whole message goes, local sinks
        // included.
        Set<String> done = new HashSet<String>();
        for (String sink : new LinkedList<String>(m.getTo())) {
            NetworkSourceStruct nss = new NetworkSourceStruct(sink);
            if (!nss.isRemote() || !done.add(nss.communicatorID)) {
                continue;
            }
            Communicator c = communicator(nss.communicatorID);
            if (c != null) {
                c.sendMessage(m);
            } else {
                logger.log(Level.WARNING, "No connection {0} for the message {1}", new Object[]{nss.communicatorID, m});
            }
        }
    }

    private static Communicator communicator(String communicatorID) {
        if (communicatorID == null) {
            return null;
        }
        // A null ID is answered here with null instead of being passed to the collector.
        return CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
    }

    // ---------------------------------------------------------------- requests

    /**
     * Listens on the port; on loopback only when the system property pipeline.bindAddress says
     * so (any address it names).
     */
    private void startServer(int port, Request request) {
        String uuid = UUID.randomUUID().toString();
        // Stored before the server is created and started, so the pipelineServerBirth or
        // pipelineServerDeath callback for this UUID finds the request.
        requests.put(uuid, request);
        InetAddress bind = null;
        String bindAddress = System.getProperty("pipeline.bindAddress");
        if (bindAddress != null && bindAddress.trim().length() > 0) {
            try {
                bind = InetAddress.getByName(bindAddress.trim());
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unknown bind address " + bindAddress, ex);
                requests.remove(uuid);
                deliver(request, "networkOperationFailed", MessageKeys.ProblemReply,
                        new ProblemReply("unable to start server", bindAddress, null));
                return;
            }
        }
        PipelineServer server = new PipelineServer(port, bind, communicatorFactory, uuid);
        // Put as not yet born before start(). If start came first, a quick birth callback could
        // set TRUE and then be overwritten by this FALSE, and a later stop would be reported as a
        // failed start.
        servers.put(server, Boolean.FALSE);
        server.start();
    }

    /**
     * Connects to a server with a user name and password, or with a certificate when one is
     * given. The listener hears of each change of the connection's state, of the connection
     * (netFoundConnection) once it is made and of the problems it meets.
     */
    public void connect(String server, int port, String username, String password, EncryptedCertificate certificate,
            NetworkListener listener) {
        connect(server, port, username, password, certificate, new Request(null, listener, true));
    }

    private void connect(String server, int port, String username, String password, EncryptedCertificate certificate,
            Request request) {
        String uuid = UUID.randomUUID().toString();
        // Registered before the communicator starts, so its first status callbacks can already
        // find the request.
        requests.put(uuid, request);
        Communicator c;
        // A certificate takes precedence; without one, a null user name or password is sent as an
        // empty string.
        if (certificate != null) {
            c = communicatorFactory.createCommunicator(uuid, server, port, certificate);
        } else {
            c = communicatorFactory.createCommunicator(uuid, server, port, username == null ? "" : username,
                    password == null ? "" : password);
        }
        c.setStartTime(System.currentTimeMillis());
        c.start();
    }

    public void disconnect(String communicatorID) {
        Communicator c = communicator(communicatorID);
        if (c != null) {
            // An unknown or null communicator ID does nothing.
            c.stopCommunicator();
        }
    }

    public List<CommunicatorInfo> listConnections() {
        List<CommunicatorInfo> list = new LinkedList<CommunicatorInfo>();
        CommunicatorCollector cc = CommunicatorCollector.getCommunicatorCollector();
        for (String id : cc.generalCommunicatorKeySet()) {
            Communicator c = cc.getGeneralCommunicator(id);
            // Skips IDs whose communicator is gone by the time it is looked up, since the key set
            // and the lookup are separate calls.
            if (c != null) {
                list.add(c.getShortInfo());
            }
        }
        return list;
    }

    /**
     * The client connection to the server and port as the user; null when there is none.
     */
    public Communicator findClientConnection(String server, int port, String username) {
        CommunicatorCollector cc = CommunicatorCollector.getCommunicatorCollector();
        for (String id : cc.generalCommunicatorKeySet()) {
            Communicator c = cc.getGeneralCommunicator(id);
            // Only client connections match. The port must be equal, the server is compared
            // ignoring case, and a null user name matches any user. The first match in key set
            // order wins, and a null server matches nothing.
            if (c != null && c.isClient() && c.getPort() == port && server != null
                    && server.equalsIgnoreCase(c.getAddress())
                    && (username == null || username.equals(c.getUserName()))) {
                return c;
            }
        }
        return null;
    }

    private void findConnection(String server, int port, String username, Request request) {
        Communicator c = findClientConnection(server, port, username);
        if (c == null) {
            // The problem names the target as server:port, for example host:22.
            deliver(request, "networkOperationFailed", MessageKeys.ProblemReply,
                    new ProblemReply("connection not found", server + ":" + port, null));
        } else {
            deliverFound(request, c);
        }
    }

    @SuppressWarnings("unchecked")
    private void fileRequest(String msg, Map<MessageKeys, Object> attachment, Request request) {
        String communicatorID = (String) attachment.get(MessageKeys.CommunicatorID);
        Object pathObject = attachment.get(MessageKeys.Path);
        List<String> paths = new LinkedList<String>();
        // A List attachment gives all its entries in order; any other non-null value gives a
        // single path from its toString.
        if (pathObject instanceof List) {
            paths.addAll((List<String>) pathObject);
        } else if (pathObject != null) {
            paths.add(pathObject.toString());
        }
        Object force = attachment.get(MessageKeys.Force);
        // Only a Boolean TRUE sets the flag; the text "true" or a missing value leaves it false.
        boolean updateFlag = force instanceof Boolean && (Boolean) force;

        Communicator c = communicator(communicatorID);
        // A missing connection is reported before an empty path list, and in both cases nothing is
        // sent or registered.
        if (c == null || paths.isEmpty()) {
            deliver(request, "networkOperationFailed", MessageKeys.ProblemReply,
                    new ProblemReply(c == null ? "connection not found" : "no path", msg, communicatorID));
            return;
        }
        String uuid = UUID.randomUUID().toString();
        if (msg.equals("getFile") || msg.equals("sendFile")) {
            // Both transfers use the first two paths, so a single path fails here with that path
            // named in the problem.
            if (paths.size() < 2) {
                deliver(request, "networkOperationFailed", MessageKeys.ProblemReply,
                        new ProblemReply("no destination", paths.get(0), communicatorID));
                return;
            }
            // Registered before the send, so progress and problem callbacks for this UUID find the
            // request.
            requests.put(uuid, request);
            if (msg.equals("getFile")) {
                c.sendGetFile(uuid, paths.get(0), paths.get(1), updateFlag);
            } else {
                c.sendFile(uuid, paths.get(0), paths.get(1), (String) attachment.get(MessageKeys.Username), updateFlag);
            }
        } else if (msg.equals("fileCheck")) {
            requests.put(uuid, request);
            c.sendFileCheck(uuid, paths.get(0), null);
        } else if (msg.equals("stopFileTransfer")) {
            // No request is registered for stopping a transfer or making a directory. No progress
            // is routed back, and a problem reply under an unregistered UUID is only logged in
            // communicatorProblemReply.
            c.stopFileTransfer(paths.get(0), c.isClient());
        } else {
            c.send_mkdir(paths.get(0));
        }
    }

    // ---------------------------------------------------------------- answers

    private void deliver(Request r, String text, MessageKeys key, Object value) {
        // Callbacks pass the result of a map lookup, which is null for an unknown or already
        // finished UUID, so late answers are dropped here.
        if (r == null) {
            return;
        }
        if (r.original != null) {
            Map<MessageKeys, Object> map = new HashMap<MessageKeys, Object>();
            // The reply carries the request under OriginalMessage so its receiver can match it,
            // and the web client ID is copied so the reply reaches the same web client.
            map.put(MessageKeys.OriginalMessage, r.original);
            map.put(key, value);
            Message reply = createMessage(r.original.getFrom(), text, map);
            reply.setWebClientID(r.original.getWebClientID());
            broadcastMessage(reply);
        } else if (r.listener != null) {
            callListener(r.listener, text, value, null);
        }
    }

    private void deliverFound(Request r, Communicator c) {
        // Differs from deliver in carrying both the communicator ID and its info; a listener gets
        // the ID as a separate argument.
        CommunicatorInfo info = c.getShortInfo();
        if (r.original != null) {
            Map<MessageKeys, Object> map = new HashMap<MessageKeys, Object>();
            map.put(MessageKeys.OriginalMessage, r.original);
            map.put(MessageKeys.CommunicatorID, c.getID());
            map.put(MessageKeys.CommunicatorInfo, info);
            Message reply = createMessage(r.original.getFrom(), "findConnectionReply", map);
            reply.setWebClientID(r.original.getWebClientID());
            broadcastMessage(reply);
        } else if (r.listener != null) {
            callListener(r.listener, "findConnectionReply", info, c.getID());
        }
    }

    @SuppressWarnings("unchecked")
    private void callListener(NetworkListener listener, String text, Object value, String communicatorID) {
        // The text picks the listener method. Unknown texts call nothing, and a RuntimeException
        // thrown by the listener, or a ClassCastException from a wrong value, is logged and never
        // reaches the callback's caller.
        try {
            if (text.equals("connectionStatus")) {
                listener.netConnectionStatus((ConnectionStatus) value);
            } else if (text.equals("networkOperationFailed")) {
                listener.netOpFailed((ProblemReply) value);
            } else if (text.equals("listConnections")) {
                listener.netConnectionsList((List<CommunicatorInfo>) value);
            } else if (text.equals("findConnectionReply")) {
                listener.netFoundConnection(communicatorID, (CommunicatorInfo) value);
            } else if (text.equals("fileTransferProgress")) {
                listener.netTransferProgress((FileTransferProgress) value);
            } else if (text.equals("fileCheck")) {
                listener.netFileCheckResponse((FileCheck) value);
            } else if (text.equals("dirListing")) {
                listener.netDirListing((DirListing) value);
            }
        } catch (RuntimeException ex) {
            logger.log(Level.WARNING, "A network listener failed on " + text, ex);
        }
    }

    // ---------------------------------------------------------------- Acceptor

    @Override
    public void communicatorConnectionStatus(Communicator communicator, String uuid, ConnectionStatus cs) {
        Request r = requests.get(uuid);
        // Status changes for unknown UUIDs or non-connect requests are ignored.
        if (r == null || !r.connect) {
            return;
        }
        deliver(r, "connectionStatus", MessageKeys.ConnectionStatus, cs);
        if ("Connected".equals(cs.getCurrentStatus())) {
            // The status goes out first, then on Connected the found connection. The request stays
            // stored, so later changes, a reconnect for instance, still reach the requester.
            deliverFound(r, communicator);
        } else if ("Not Connected".equals(cs.getCurrentStatus())) {
            requests.remove(uuid);
        }
    }

    @Override
    public void communicatorFileTransferProgress(String uuid, FileTransferProgress ftp) {
        Request r = requests.get(uuid);
        if (r == null) {
            return;
        }
        // A missing total or count never ends the request here. With a total of 1000 and 1000
        // bytes transferred, the entry is removed, yet this last progress is still delivered.
        if (ftp.getTotalSize() != null && ftp.getBytesTransfered() != null
                && ftp.getBytesTransfered().longValue() >= ftp.getTotalSize().longValue()) {
            requests.remove(uuid);
        }
        deliver(r, "fileTransferProgress", MessageKeys.FileTransferProgress, ftp);
    }

    /**
     * A message from the managers behind the connection: its source names the connection, its
     * user is the one the connection logged in as, and it goes to the managers here it names.
     */
    @Override
    public void communicatorMessageTransfer(Communicator communicator, Message message, String uuid) {
        // The source becomes the sender's manager name combined with this connection's ID, so a
        // reply addressed to that source goes back over the same connection.
        message.setFrom(NetworkSourceStruct.toSource(new NetworkSourceStruct(message.getFrom()).managerName, communicator.getID()));
        message.setUsername(communicator.getUserName());
        List<String> sinks = message.getTo();
        List<String> local = new LinkedList<String>();
        // Each sink is cut down to its manager name. Null names are dropped, and two sinks naming
        // the same manager become one entry.
        for (String sink : sinks) {
            String name = new NetworkSourceStruct(sink).managerName;
            if (name != null && !local.contains(name)) {
                local.add(name);
            }
        }
        // The list returned by getTo is cleared and refilled, so the broadcast reaches only local
        // managers.
        sinks.clear();
        sinks.addAll(local);
        broadcastMessage(message);
    }

    @Override
    public void communicatorFileCheck(Communicator communicator, String uuid, FileCheck fileCheck) {
        // Removed on the first answer, so a second file check reply for the same UUID is dropped
        // by deliver.
        deliver(requests.remove(uuid), "fileCheck", MessageKeys.FileCheck, fileCheck);
    }

    @Override
    public void communicatorProblemReply(Communicator communicator, String uuid, ProblemReply problemReply) {
        Request r = requests.get(uuid);
        if (r == null) {
            logger.log(Level.INFO, "Network problem: {0}", problemReply);
            return;
        }
        if (!r.connect) {
            // Any other request ends at its first problem; a connect request stays for its later
            // status changes.
            requests.remove(uuid);
        }
        deliver(r, "networkOperationFailed", MessageKeys.ProblemReply, problemReply);
    }

    @Override
    public void pipelineServerBirth(PipelineServer pipelineServer, String uuid) {
        servers.put(pipelineServer, Boolean.TRUE);
        // The reply carries the port the server reports. Only message requests get this reply; a
        // direct-call request gets no answer here.
        Request r = requests.remove(uuid);
        if (r != null && r.original != null) {
            Map<MessageKeys, Object> map = new HashMap<MessageKeys, Object>();
            map.put(MessageKeys.OriginalMessage, r.original);
            map.put(MessageKeys.Port, pipelineServer.getPort());
            Message reply = createMessage(r.original.getFrom(), "serverBirth", map);
            reply.setWebClientID(r.original.getWebClientID());
            broadcastMessage(reply);
        }
    }

    @Override
    public void pipelineServerDeath(PipelineServer pipelineServer, String uuid) {
        Boolean born = servers.remove(pipelineServer);
        Request r = requests.remove(uuid);
        // A server never seen to start, or not in the map at all, is reported as a failed start;
        // one that did start is only logged.
        if (born == null || !born) {
            deliver(r, "networkOperationFailed", MessageKeys.ProblemReply,
                    new ProblemReply("unable to start server", Integer.toString(pipelineServer.getPort()), null));
        } else {
            logger.log(Level.WARNING, "The server on port {0} stopped listening", pipelineServer.getPort());
        }
    }

    /**
     * On a server the directory restrictions of the user apply, and with privilege escalation
     * the directory is made as the user.
     */
    @Override
    public void communicatorMkdir(Communicator communicator, String uuid, String path) {
        if (path == null) {
            return;
        }
        // On a client connection no ServerManager is consulted and the directory is made locally,
        // as it is when no ServerManager exists.
        ServerManager sm = communicator.isClient() ? null : ServerManager.getServerManager();
        if (sm != null && sm.isRestricted(communicator.getUserName(), path)) {
            communicator.sendProblemReply(uuid, "permission denied", path);
        } else if (sm != null && sm.isUsePrivilegeEscalation()) {
            NativeCalls.makeDir(path, communicator.getUserName());
        } else if (!new File(path).isDirectory() && !new File(path).mkdirs()) {
            communicator.sendProblemReply(uuid, "unable to make directory", path);
        }
    }

    @Override
    public void communicatorDirListing(Communicator communicator, String uuid, DirListing dirListing) {
        // Uses get rather than remove, so the request stays and every listing sent under the same
        // UUID reaches it.
        deliver(requests.get(uuid), "dirListing", MessageKeys.DirListing, dirListing);
    }

    /**
     * Stops listening on every port this manager opened.
     */
    public void shutdownServers() {
        // The concurrent map's key set can be walked while death callbacks remove servers without
        // a ConcurrentModificationException.
        for (PipelineServer s : servers.keySet()) {
            s.shutdown();
        }
    }
}
