package network;

import data.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import network.net.Communicator;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.dialogs.ConnectionCredentialsDialog;

/**
 * The client's connections to servers. A connection asked for is reused when one to the same
 * server (and user) is up; otherwise it is made with the user name and password given, or saved
 * with the connection, or asked for in the credentials dialog. Every listener added here hears
 * of the state changes of every connection.
 */
public class ConnectionManager implements CredentialsHandler {

    private static final int CONNECT_WAIT_SEC = 120;

    /** the states of a connection that the server or the handshake refused */
    private static final List<String> REFUSALS = Arrays.asList("Authentication rejected",
            "Authentication failed", "Incompatible versions", "Handshake failed");

    private static ConnectionManager connectionManager;

    /**
     * Connections asked for together (the servers of one workflow) and the listener that asked.
     */
    public static class ConnectionRequests {
        public final List<PLConnection> connections;
        public final NetworkListener listener;

        public ConnectionRequests(List<PLConnection> connections, NetworkListener listener) {
            this.connections = connections;
            this.listener = listener;
        }
    }

    private final List<NetworkListener> networkListeners = new CopyOnWriteArrayList<NetworkListener>();
    private final List<PLConnection> connections = new CopyOnWriteArrayList<PLConnection>();
    /** host:port:user of the connections being made, with the listeners waiting for each */
    private final Map<String, List<NetworkListener>> pending = new ConcurrentHashMap<String, List<NetworkListener>>();
    private ConnectionCredentialsDialog credentialsDialog;

    private ConnectionManager() {
    }

    public static synchronized ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager();
        }
        return connectionManager;
    }

    public void addNetworkListener(NetworkListener listener) {
        if (listener != null && !networkListeners.contains(listener)) {
            networkListeners.add(listener);
        }
    }

    public void removeNetworkListener(NetworkListener listener) {
        networkListeners.remove(listener);
    }

    /**
     * The connections that are up.
     */
    public List<PLConnection> getListOfConnections() {
        return new LinkedList<PLConnection>(connections);
    }

    /**
     * Gets a connection to the server; the listener (may be null) hears netFoundConnection once it
     * is up, or netOpFailed. Without a user name the saved credentials of the server are used, or
     * (in the GUI) asked for.
     */
    public void getConnection(String host, int port, String username, String password, NetworkListener listener) {
        PLConnection up = findConnection(host, port, username);
        if (up != null) {
            if (listener != null) {
                listener.netFoundConnection(up.communicatorID, info(up.communicatorID));
            }
            return;
        }
        PLConnection request = new PLConnection(host, port, username, password, null);
        if (username == null || password == null) {
            if (!savedCredentials(request)) {
                askCredentials(request, listener);
                return;
            }
        }
        connect(request, listener);
    }

    /**
     * Connects and waits until the connection is up.
     *
     * @return the ID of the connection; null when it could not be made
     */
    public String getConnectionAndWait(String host, int port, String username, String password) {
        final String[] id = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        getConnection(host, port, username, password, new NetworkAdapter() {
            @Override
            public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
                id[0] = commID;
                done.countDown();
            }

            @Override
            public void netOpFailed(ProblemReply prob) {
                done.countDown();
            }

            @Override
            public void netConnectionStatus(ConnectionStatus status) {
                if ("Not Connected".equals(status.getCurrentStatus())) {
                    done.countDown();
                }
            }
        });
        try {
            done.await(CONNECT_WAIT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return id[0];
    }

    /**
     * Gets a connection to each of the servers.
     */
    public void getConnections(Collection<PLConnection> servers, NetworkListener listener) {
        for (PLConnection c : servers) {
            getConnection(c.fqdn, c.port, c.username, c.password, listener);
        }
    }

    public void disconnectConnection(String host, int port, String username) {
        PLConnection up = findConnection(host, port, username);
        NetworkManager nm = NetworkManager.getNetworkManager();
        if (up != null && nm != null) {
            nm.disconnect(up.communicatorID);
        }
    }

    /**
     * The credentials dialog gives the user name and password entered for a connection.
     */
    public void credentialsFound(PLConnection connection, Object state) {
        NetworkListener listener = null;
        if (state instanceof ConnectionRequests) {
            listener = ((ConnectionRequests) state).listener;
        } else if (state instanceof NetworkListener) {
            listener = (NetworkListener) state;
        }
        connect(connection, listener);
    }

    // ----------------------------------------------------------------

    private PLConnection findConnection(String host, int port, String username) {
        for (PLConnection c : connections) {
            if (c.port == port && c.fqdn != null && c.fqdn.equalsIgnoreCase(host)
                    && (username == null || username.equals(c.username))) {
                return c;
            }
        }
        return null;
    }

    private static CommunicatorInfo info(String communicatorID) {
        Communicator c = network.net.CommunicatorCollector.getCommunicatorCollector().getGeneralCommunicator(communicatorID);
        return c == null ? null : c.getShortInfo();
    }

    /**
     * The saved connection of the server (address "host" for port 8001, "host:port" otherwise)
     * with a remembered password.
     */
    private static boolean savedCredentials(PLConnection request) {
        String address = request.port == URL.DEFAULT_PORT ? request.fqdn : request.fqdn + ":" + request.port;
        try {
            for (ConnectionInfo ci : Userdata.getUserdata().getConnections()) {
                if (ci.hasPassword && ci.password != null && ci.address != null
                        && (ci.address.equalsIgnoreCase(address) || ci.address.equalsIgnoreCase(request.getHostAndPort()))
                        && (request.username == null || request.username.equals(ci.username))) {
                    request.username = ci.username;
                    request.password = ci.password;
                    return true;
                }
            }
        } catch (RuntimeException ex) {
            // no saved connections
        }
        return false;
    }

    private void askCredentials(PLConnection request, NetworkListener listener) {
        if (Constants.isGUI()) {
            synchronized (this) {
                if (credentialsDialog == null) {
                    credentialsDialog = new ConnectionCredentialsDialog();
                }
            }
            List<PLConnection> list = new LinkedList<PLConnection>();
            list.add(request);
            credentialsDialog.getCredentials(request, this, new ConnectionRequests(list, listener));
        } else if (Constants.isCLI() && System.console() != null && promptCredentials(request)) {
            connect(request, listener);
        } else if (listener != null) {
            listener.netOpFailed(new ProblemReply("no credentials", request.getHostAndPort(), null));
        }
    }

    /**
     * The command line client asks on the console.
     */
    private static synchronized boolean promptCredentials(PLConnection request) {
        java.io.Console console = System.console();
        String user = request.username;
        if (user == null) {
            user = console.readLine("Username for %s: ", request.getHostAndPort());
        }
        char[] pass = console.readPassword("Password for %s@%s: ", user, request.getHostAndPort());
        if (user == null || user.trim().length() == 0 || pass == null) {
            return false;
        }
        request.username = user.trim();
        request.password = new String(pass);
        return true;
    }

    private static String key(PLConnection c) {
        return c.fqdn + ":" + c.port + ":" + c.username;
    }

    private void connect(final PLConnection request, NetworkListener listener) {
        final String key = key(request);
        synchronized (pending) {
            List<NetworkListener> waiting = pending.get(key);
            if (waiting != null) {
                // already being made: wait for the same connection
                if (listener != null) {
                    waiting.add(listener);
                }
                return;
            }
            waiting = new CopyOnWriteArrayList<NetworkListener>();
            if (listener != null) {
                waiting.add(listener);
            }
            pending.put(key, waiting);
        }
        final List<NetworkListener> waiting = pending.get(key);

        NetworkListener tracker = new NetworkAdapter() {
            /** the login was refused: the "Not Connected" that follows leaves the refusal shown */
            private boolean refused;

            @Override
            public void netConnectionStatus(ConnectionStatus status) {
                if ("Not Connected".equals(status.getCurrentStatus())) {
                    connections.remove(request);
                    pending.remove(key);
                }
                for (NetworkListener l : waiting) {
                    l.netConnectionStatus(status);
                }
                if (refused && "Not Connected".equals(status.getCurrentStatus())) {
                    return;
                }
                refused = REFUSALS.contains(status.getCurrentStatus());
                for (NetworkListener l : networkListeners) {
                    if (!waiting.contains(l)) {
                        l.netConnectionStatus(status);
                    }
                }
            }

            @Override
            public void netFoundConnection(String commID, CommunicatorInfo commInfo) {
                request.communicatorID = commID;
                connections.add(request);
                pending.remove(key);
                for (NetworkListener l : waiting) {
                    l.netFoundConnection(commID, commInfo);
                }
            }

            @Override
            public void netOpFailed(ProblemReply prob) {
                for (NetworkListener l : waiting) {
                    l.netOpFailed(prob);
                }
            }
        };

        NetworkManager nm = networkManager();
        nm.connect(request.fqdn, request.port, request.username, request.password, null, tracker);
    }

    /**
     * The NetworkManager of the process; a program that did not start one (through the
     * CommandManager) gets one here.
     */
    private static synchronized NetworkManager networkManager() {
        NetworkManager nm = NetworkManager.getNetworkManager();
        if (nm == null) {
            nm = new NetworkManager();
            Thread t = new Thread(nm, NetworkManager.NAME);
            t.setDaemon(true);
            t.start();
        }
        return nm;
    }
}
