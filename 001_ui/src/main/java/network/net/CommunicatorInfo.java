package network.net;

import java.io.Serializable;
import java.net.InetAddress;

import javax.net.ssl.SSLSocket;

/**
 * What a server shows of one client connection: its ID, the peer and the user. It is made from a
 * live connection or from the connection history; the times and the client's version, interface
 * and system that the constructors take are not kept.
 */
public class CommunicatorInfo implements Serializable {

    static final long serialVersionUID = 1L;

    private final String id;
    private final String remoteIP;
    private final String remoteName;
    private final int remotePort;
    private final String username;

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

    @Override
    public String toString() {
        return username + "@" + remoteName + ":" + remotePort + " (" + id + ")";
    }
}
