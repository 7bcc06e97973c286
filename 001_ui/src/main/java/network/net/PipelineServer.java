package network.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * The listening socket of the server. Each connection it accepts gets a server side Communicator
 * of the factory, which does the handshake, the login and the rest. The acceptor hears of the
 * birth of the server once the port is open and of its death when the socket closes or can not
 * be opened.
 */
public class PipelineServer extends Thread {

    private static final Logger logger = Logger.getLogger(PipelineServer.class.getName());

    private final int port;
    private final InetAddress bindAddress;
    private final CommunicatorFactory communicatorFactory;
    private final String serverUUID;
    private volatile SSLServerSocket serverSocket;
    private volatile boolean running = true;

    /**
     * @param bindAddress the address to listen on; null listens on all of them
     */
    public PipelineServer(int port, InetAddress bindAddress, CommunicatorFactory communicatorFactory, String serverUUID) {
        super("PipelineServer:" + port);
        this.port = port;
        this.bindAddress = bindAddress;
        this.communicatorFactory = communicatorFactory;
        this.serverUUID = serverUUID;
        CipherSuiteSetup.enableSocketCipherSuites();
    }

    @Override
    public void run() {
        Acceptor acceptor = communicatorFactory.getAcceptor();
        try {
            SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            serverSocket = (SSLServerSocket) factory.createServerSocket(port, 50, bindAddress);
            serverSocket.setEnabledCipherSuites(NetworkConstants.sslCipherSuite);
        } catch (IOException | IllegalArgumentException ex) {
            logger.log(Level.SEVERE, "Unable to listen on port " + port, ex);
            running = false;
            acceptor.pipelineServerDeath(this, serverUUID);
            return;
        }

        acceptor.pipelineServerBirth(this, serverUUID);

        while (running) {
            try {
                SSLSocket socket = (SSLSocket) serverSocket.accept();
                socket.setEnabledCipherSuites(NetworkConstants.sslCipherSuite);
                Communicator communicator = communicatorFactory.createCommunicator(UUID.randomUUID().toString(), socket);
                communicator.setStartTime(System.currentTimeMillis());
                communicator.start();
            } catch (SocketException ex) {
                // the socket was closed by shutdown
                break;
            } catch (IOException ex) {
                logger.log(Level.WARNING, "Unable to accept a connection on port " + port, ex);
            }
        }
        running = false;
        try {
            serverSocket.close();
        } catch (IOException ex) {
        }
        acceptor.pipelineServerDeath(this, serverUUID);
    }

    /**
     * Closes the listening socket; the connections already made go on.
     */
    public void shutdown() {
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
            }
        }
    }

    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }
}
