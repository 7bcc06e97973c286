package network.net;

import java.io.Serializable;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

/**
 * What a server knows of one client connection: the peer, the user, when it connected and was
 * last active (or, from the database, when it disconnected) and the client's version, interface
 * and system.
 */
public class CommunicatorInfo implements Serializable {

    static final long serialVersionUID = 1L;

    private final String id;
    private final String remoteIP;
    private final String remoteName;
    private final int remotePort;
    private final String username;
    /** last activity of a live connection; disconnect time of a stored one */
    private final long lastActivityTime;
    private final long startTime;
    private final String clientVersion;
    private final String clientInterface;
    private final String clientOS;
    private final String hashword;
    private final boolean shortInfo;

    /**
     * A live connection. The short form leaves out the password hash.
     */
    public CommunicatorInfo(SSLSocket socket, String id, String username, long lastActivityTime,
            long startTime, String clientVersion, String clientInterface, String clientOS,
            String hashword, boolean shortInfo) {
        this.id = id;
        InetAddress a = socket == null ? null : socket.getInetAddress();
        this.remoteIP = a == null ? null : a.getHostAddress();
        this.remoteName = a == null ? null : a.getHostName();
        this.remotePort = socket == null ? -1 : socket.getPort();
        this.username = username;
        this.lastActivityTime = lastActivityTime;
        this.startTime = startTime;
        this.clientVersion = clientVersion;
        this.clientInterface = clientInterface;
        this.clientOS = clientOS;
        this.hashword = shortInfo ? null : hashword;
        this.shortInfo = shortInfo;
    }

    /**
     * A connection read back from the connection history.
     */
    public CommunicatorInfo(String remoteIP, String username, long timeConnected, long timeDisconnected,
            String clientVersion, String clientInterface, String clientOS, String id) {
        this.id = id;
        this.remoteIP = remoteIP;
        this.remoteName = remoteIP;
        this.remotePort = -1;
        this.username = username;
        this.startTime = timeConnected;
        this.lastActivityTime = timeDisconnected;
        this.clientVersion = clientVersion;
        this.clientInterface = clientInterface;
        this.clientOS = clientOS;
        this.hashword = null;
        this.shortInfo = true;
    }

    public String getId() {
        return id;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getUsername() {
        return username;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public long getTimeDisconnected() {
        return lastActivityTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getClientInterface() {
        return clientInterface;
    }

    public String getClientOS() {
        return clientOS;
    }

    public String getHashword() {
        return hashword;
    }

    public boolean isShortInfo() {
        return shortInfo;
    }

    @Override
    public String toString() {
        return username + "@" + remoteName + ":" + remotePort + " (" + id + ")";
    }
}
