package network.net;

import java.io.Serializable;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

/**
 * What a server shows of one client connection: its ID, the peer, the user, the client's
 * interface, version and system, and its times. It is made from a live connection or from the
 * connection history.
 */
public class CommunicatorInfo implements Serializable {

    static final long serialVersionUID = 1L;

    private final String id;
    private final String remoteIP;
    private final String remoteName;
    private final int remotePort;
    private final String username;
    private final String clientVersion;
    private final String clientInterface;
    private final String clientOS;
    private final long startTime;
    private final long endTime;
    private final long lastActivityTime;

    /**
     * A live connection.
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
        this.clientVersion = clientVersion;
        this.clientInterface = clientInterface;
        this.clientOS = clientOS;
        this.startTime = startTime;
        this.endTime = -1;
        this.lastActivityTime = lastActivityTime;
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
        this.clientVersion = clientVersion;
        this.clientInterface = clientInterface;
        this.clientOS = clientOS;
        this.startTime = timeConnected;
        this.endTime = timeDisconnected;
        this.lastActivityTime = timeDisconnected;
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

    public String getClientVersion() {
        return clientVersion;
    }

    public String getClientInterface() {
        return clientInterface;
    }

    public String getClientOS() {
        return clientOS;
    }

    /**
     * @return when the client connected, in milliseconds
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * @return when the client disconnected, in milliseconds; -1 while it is connected
     */
    public long getEndTime() {
        return endTime;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    @Override
    public String toString() {
        return username + "@" + remoteName + ":" + remotePort + " (" + id + ")";
    }
}
