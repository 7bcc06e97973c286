package network;

import java.net.InetAddress;

/**
 * A connection to a server, wanted or made: the server's name and port, the user and password to
 * log in with and, once connected, the ID of the connection.
 */
public class PLConnection implements Cloneable {

    public String fqdn;
    public int port;
    public String username;
    public String password;
    public String communicatorID;
    /** the user is an administrator of the server */
    public boolean isAdmin = false;

    public PLConnection(String fqdn, int port, String username, String password, String communicatorID) {
        this.fqdn = fqdn;
        this.port = port;
        this.username = username;
        this.password = password;
        this.communicatorID = communicatorID;
    }

    public String getHostAndPort() {
        return fqdn + ":" + port;
    }

    public boolean isLocal() {
        // A client (GUI or CLI) runs "localhost" modules itself; any host it names, this machine's
        // own addresses too, is a server it connects to (such as a server on 127.0.0.1:8020).
        if (!pipeline.Constants.isServer()) {
            return fqdn == null || fqdn.trim().length() == 0 || fqdn.equalsIgnoreCase("localhost");
        }
        return isLocal(fqdn);
    }

    /**
     * True for no host, "localhost", a loopback address or a name of this machine.
     */
    public static boolean isLocal(String host) {
        if (host == null || host.trim().length() == 0 || host.equalsIgnoreCase("localhost")) {
            return true;
        }
        try {
            InetAddress a = InetAddress.getByName(host);
            if (a.isLoopbackAddress()) {
                return true;
            }
            InetAddress local = InetAddress.getLocalHost();
            return a.equals(local) || host.equalsIgnoreCase(local.getHostName())
                    || host.equalsIgnoreCase(local.getCanonicalHostName());
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            return new PLConnection(fqdn, port, username, password, communicatorID);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PLConnection)) {
            return false;
        }
        PLConnection c = (PLConnection) o;
        return port == c.port && same(fqdn, c.fqdn) && same(username, c.username);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return (fqdn == null ? 0 : fqdn.toLowerCase().hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return (username == null ? "" : username + "@") + getHostAndPort();
    }
}
