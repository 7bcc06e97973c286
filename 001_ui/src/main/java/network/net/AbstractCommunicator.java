/*
 * Runs one end of an SSL connection as a thread: either a client that opens the socket itself, or
 * a server-side handler built around an accepted socket. run() first opens the streams. It then
 * performs the handshake, version check, authentication and connection-key exchange in a fixed
 * order that both peers mirror. After that it reads length-prefixed XML messages and passes each
 * parsed command to the subclass's receiveCommand. Outgoing work is queued as Sender tasks on
 * threadPoolQueue, which the NetworkThreadPool built at the start of run() is given, and every
 * state change is reported to the subclass as a ConnectionStatus built by createConnectionStatus.
 */
package network.net;

import data.PreferencesConstants;

import entity.dao.SessionDAO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import network.net.sender.GoodByeSender;
import network.net.sender.PingSender;
import network.net.sender.Sender;

import pipeline.Constants;
import pipeline.Preferences;

import security.CertificateManager;
import security.EncryptedCertificate;
import security.OpenPermission;
import security.Permission;
import security.PipelineAuthenticator;
import security.PipelineCertificate;

import ui.gui.PipelineFrame;

import util.NativeCalls;

/**
 * Base communicator over an SSL socket. Extend AbstractCommunicator and
 * implement receiveCommand, then use the command executor or send a system
 * command.
 */
public abstract class AbstractCommunicator extends Thread implements HandshakeCompletedListener {

    /**
     * These are the first value a client writes during authentication; the server compares only
     * against the password string and treats any other value as the certificate method.
     */
    private static final String PASSWORD_AUTHENTICATION_METHOD = "password";
    private static final String CERTIFICATE_AUTHENTICATION_METHOD = "certificate";
    private final CertificateManager certificateManager;
    protected final static Logger logger = Logger.getLogger(AbstractCommunicator.class.getSimpleName());
    /**
     * continueRunning is set by the setup steps in run() and, together with stop, is checked
     * before each incoming message is read, so clearing either ends the loop only after the
     * current read returns.
     */
    private boolean continueRunning = false;
    private boolean stop = false;
    /**
     * Set only by the address-and-port constructor; it makes run() stop as soon as the socket and
     * streams open, skipping handshake and login.
     */
    private boolean ping = false;
    /**
     * Created by ping() for the duration of its wait and reset to null afterwards.
     */
    protected Semaphore pingSemaphore;

    private final String communicatorUUID;

    private final boolean client;
    private final int packetSize;
    private String userName;
    private String password;
    /**
     * Filled in on a client only after the server accepts the login.
     */
    private String hashword;
    private EncryptedCertificate encryptedCertificate;
    protected final boolean passwordAuthenticationMethod;
    private String address;
    private int port = -1;
    private final int systemVersion;
    private boolean handshake = false;
    /**
     * Starts with no permits: handshakeCompleted releases one and doHandshake waits for it, which
     * lets the handshake callback signal the thread running run().
     */
    private final Semaphore handshakeLock = new Semaphore(0, true);
    /**
     * Built lazily by getID once a socket exists.
     */
    private String identificationString = null;
    private SSLSocket socket = null;
    private DataOutputStream dataOutputStream = null;
    private OutputStream rawOutputStream = null;
    private DataInputStream dataInputStream = null;
    private InputStream rawInputStream = null;
    /**
     * The last status built; createConnectionStatus copies its text into the next one.
     */
    private ConnectionStatus connectionStatus = new ConnectionStatus();
    /**
     * Sender tasks queued by executeCommand. The pool is given this queue when run() creates it,
     * so a queue set with setThreadPoolQueue after that point is not the one the pool drains.
     */
    protected LinkedBlockingQueue<Runnable> threadPoolQueue = new LinkedBlockingQueue<>();
    private NetworkThreadPool threadPool;
    /**
     * On the server side this is a random UUID made in the constructor and sent to the client; a
     * client receives it in doConnectionKeyExchange.
     */
    protected String connectionKey = null;
    /**
     * Starts as OpenPermission; server-side certificate login replaces it with the certificate's
     * permissions when those are non-null.
     */
    protected Permission permission = new OpenPermission();
    /**
     * Connect timeout in milliseconds, filled in by loadTimeout.
     */
    private int timeout = 0;
    private long startTime = 0L;
    private Preferences prefs = Preferences.getPreferences();

    /**
     *
     * @param socket client communication socket
     */
    protected AbstractCommunicator(
            String uuid,
            SSLSocket socket,
            int systemVersion,
            int packetSize,
            CertificateManager certificateManager) {
        // Server side: the socket is already accepted, so address and port are read from it and
        // initStreams skips the connect step. The password flag is true here, but the server
        // follows whichever method name the client sends.
        this.socket = socket;
        client = false;
        this.communicatorUUID = uuid;
        connectionKey = UUID.randomUUID().toString();
        this.packetSize = packetSize;
        address = socket.getInetAddress().getHostAddress();
        port = socket.getPort();
        this.systemVersion = systemVersion;
        this.passwordAuthenticationMethod = true;
        this.certificateManager = certificateManager;

        loadTimeout();
    }

    /**
     *
     * @param uuid
     * @param address
     * @param port
     * @param userName
     * @param password
     * @param systemVersion
     * @param packetSize
     * @param certificateManager
     */
    protected AbstractCommunicator(
            String uuid,
            String address,
            int port,
            String userName,
            String password,
            int systemVersion,
            int packetSize,
            CertificateManager certificateManager) {
        // Client that logs in with user name and password.
        client = true;
        this.communicatorUUID = uuid;
        this.userName = userName;
        this.password = password;
        this.address = address;
        this.port = port;
        this.systemVersion = systemVersion;
        this.packetSize = packetSize;
        this.passwordAuthenticationMethod = true;
        this.certificateManager = certificateManager;

        loadTimeout();
    }

    /**
     *
     * @param uuid
     * @param address
     * @param port
     * @param encryptedCertificate
     * @param systemVersion
     * @param packetSize
     * @param certificateManager
     */
    protected AbstractCommunicator(
            String uuid,
            String address,
            int port,
            EncryptedCertificate encryptedCertificate,
            int systemVersion,
            int packetSize,
            CertificateManager certificateManager) {
        // Client that logs in with an encrypted certificate instead of a password.
        client = true;
        this.communicatorUUID = uuid;
        this.encryptedCertificate = encryptedCertificate;
        this.address = address;
        this.port = port;
        this.systemVersion = systemVersion;
        this.packetSize = packetSize;
        this.passwordAuthenticationMethod = false;
        this.certificateManager = certificateManager;

        loadTimeout();
    }

    protected AbstractCommunicator(
            String uuid,
            String address,
            int port) {
        // Connection probe: empty credentials, no certificate manager, and zero version and packet
        // size, since run() never gets past opening the streams.
        ping = true;
        client = true;
        this.communicatorUUID = uuid;
        this.encryptedCertificate = null;
        this.address = address;
        userName = "";
        password = "";
        this.port = port;
        this.systemVersion = 0;
        this.packetSize = 0;
        this.passwordAuthenticationMethod = false;
        this.certificateManager = null;

        loadTimeout();
    }

    private void loadTimeout() {
        try {
            // The preference is in seconds; for example a value of 10 gives 10000 ms. If it is
            // missing or not a number, the exception is swallowed and timeout stays 0, so the
            // timer thread in initStreams ends almost at once.
            timeout = Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_ConnectTimeoutSec)) * 1000;
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        try {
            // The pool is made first because cleanup calls shutdownNow on it on every path,
            // including a failed connect.
            threadPool = createThreadPool();

            continueRunning = initStreams();

            if (continueRunning) {
                // A ping probe only proves the socket opens, so it leaves before any protocol
                // exchange.
                if (ping) {
                    continueRunning = false;
                } else {
                    continueRunning = init();
                }

                if (continueRunning) {
                    preRun();
                    // Pool threads are prestarted only after setup succeeds. executeCommand only
                    // offers to the queue, so queued Senders depend on these threads to run.
                    threadPool.prestartAllCoreThreads();
                }
            }

            XMLProtocolParser parser = null;
            int byteLength = 0;
            byte[] byteArray = null;
            String inputString = null;

            // Each message is a 4-byte length from readInt followed by that many bytes, decoded
            // with the platform default charset and parsed as XML. The loop blocks in readInt, so
            // a stop request takes effect only after the next message arrives or the socket
            // closes.
            while (continueRunning && !stop) {
                byteLength = dataInputStream.readInt();
                byteArray = readMessageBytes(byteLength);
                inputString = new String(byteArray);
                parser = new XMLProtocolParser(inputString);

                if (parser.tryParse()) {
                    // A goodBye from the peer makes this side queue its own goodbye through
                    // stopCommunicator and leave the loop; every other command goes to
                    // receiveCommand on this reading thread.
                    if ("goodBye".equals(parser.getCommand())) {
                        stopCommunicator();
                    } else {
                        receiveCommand(parser.getCommand(), parser.getParameterMapping());
                    }
                } else {
                    // An unparsable message is logged and skipped, and the loop keeps reading.
                    logger.log(Level.WARNING, "Received an unparsable xml\nXML={0}\nInputString={1}", new Object[]{parser.getXml(), inputString});
                }
            }
        } catch (SocketException ex) {
        } catch (EOFException ex) {
        } catch (IOException ex) {
            // SocketException and EOFException come from a closed connection and end the loop with
            // no report. Any other IOException, including a negative length from readMessageBytes,
            // is reported as "Server not found" together with a problem reply.
            ConnectionStatus cs = createConnectionStatus();
            cs.setCurrentStatus("Server not found");
            communicatorConnectionStatus(communicatorUUID, cs);

            ProblemReply problemReply = new ProblemReply("ioException",
                    ex.toString(), "");
            communicatorProblemReply(communicatorUUID, problemReply);
        } catch (Throwable ex) {
            // Any other throwable is printed and logged, then handled like a normal exit below.
            ex.printStackTrace();
            logger.log(Level.WARNING, "An Uncought throwable", ex);
        }

        // Runs after a normal stop, a failure or a ping probe alike, so the streams and socket are
        // closed and "Not Connected" is the last status sent before postRun.
        cleanup();
        ConnectionStatus cs = createConnectionStatus();
        cs.setCurrentStatus("Not Connected");
        communicatorConnectionStatus(communicatorUUID, cs);

        postRun();
    }

    /**
     * Reads exactly length bytes in chunks of up to 8192, so memory grows with the data actually
     * received rather than the claimed length. For example, a length of 20000 is read as 8192,
     * 8192 and 3616 bytes when each read fills its request, and short reads simply loop again. A
     * length of zero returns an empty array; a stream that ends early throws EOFException, which
     * run treats as a closed connection.
     */
    private byte[] readMessageBytes(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid message length: " + length);
        }

        // The initial capacity is capped so that a large claimed length does not allocate up
        // front.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;

        while (remaining > 0) {
            int read = dataInputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (read < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, read);
            remaining -= read;
        }

        return buffer.toByteArray();
    }

    /**
     * Default hook run once setup succeeds, just before the message loop; it reports "Connected".
     */
    protected void preRun() {
        ConnectionStatus cs = createConnectionStatus();
        cs.setCurrentStatus("Connected");
        communicatorConnectionStatus(communicatorUUID, cs);
    }

    /**
     * Hook run after cleanup and the final "Not Connected" status.
     */
    protected void postRun() {
    }

    /**
     * Called on the communicator thread for every parsed message except goodBye, with the command
     * name and parameters taken from the XML.
     */
    protected abstract void receiveCommand(String command, Map<String, DataObject> parameterMapping);

    private boolean initStreams() {
        try {

            if (client) {
                // The client connects on a separate thread so that the wait can be bounded: this
                // timer sleeps for timeout ms, and whichever thread finishes first decides the
                // outcome.
                Thread timeoutTimerThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(timeout);
                        } catch (Exception ex) {
                        }
                    }
                };

                // A shared flag that is also used as the lock. It tells the connecting thread the
                // wait was given up, so a socket that opens late is closed instead of stored.
                final boolean[] abandoned = {false};

                Thread socketThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                            SSLSocket s = (SSLSocket) factory.createSocket(address, port);
                            synchronized (abandoned) {
                                if (abandoned[0]) {
                                    s.close();
                                } else {
                                    socket = s;
                                }
                            }
                        } catch (Exception ex) {
                            if (!ping) {
                                logger.log(Level.WARNING, "Connection failed. " + address + ":" + port + "\n", ex);
                            }
                        }
                    }
                };

                socketThread.start();
                timeoutTimerThread.start();

                // Spins until either the timer ends or the connect thread finishes; in the second
                // case the timer is interrupted so the wait ends early.
                while (timeoutTimerThread.isAlive()) {
                    if (!socketThread.isAlive()) {
                        timeoutTimerThread.interrupt();
                        break;
                    }
                }

                synchronized (abandoned) {
                    // Fails when the timer ran out while connecting was still in progress, or when
                    // connecting ended without a socket. Setting abandoned under the lock makes
                    // the connect thread close any socket it gets later.
                    if ((!timeoutTimerThread.isAlive() && socketThread.isAlive()) || socket == null) {
                        abandoned[0] = true;
                        throw new IOException();
                    }
                }

                // Cipher suites and client mode are set here, before doHandshake starts the SSL
                // handshake.
                socket.setEnabledCipherSuites(NetworkConstants.sslCipherSuite);
                socket.setUseClientMode(true);
            }

            rawInputStream = socket.getInputStream();
            rawOutputStream = socket.getOutputStream();
            // Both directions are buffered, which is why every protocol step below flushes after
            // writing.
            dataOutputStream = new DataOutputStream(new BufferedOutputStream(rawOutputStream));
            dataInputStream = new DataInputStream(new BufferedInputStream(rawInputStream));
        } catch (IOException ex) {
            // Reached for a timeout or connect failure as well as for stream errors; run() then
            // skips the handshake and message loop.
            ConnectionStatus cs = createConnectionStatus();
            cs.setCurrentStatus("Server not found");
            communicatorConnectionStatus(communicatorUUID, cs);

            ProblemReply problemReply = new ProblemReply("ioException",
                    ex.toString(), "");
            communicatorProblemReply(communicatorUUID, problemReply);

            return false;
        }

        return true;
    }

    /**
     * Runs the four exchanges in the order both peers expect, with each step reading what the
     * other side wrote in the matching step. Changing the order on one side only would leave the
     * two reading at once. It returns false at the first failed step, and run() then skips the
     * message loop.
     */
    protected boolean init() {
        try {
            doHandshake();
            doVersionCheck();
            doAuthentication(userName, password, encryptedCertificate);
            doConnectionKeyExchange();
        } catch (HandshakeFailedException ex) {
            return false;
        } catch (IncompatibleVersionException ex) {
            return false;
        } catch (AuthenticationException ex) {
            return false;
        } catch (ConnectionKeyException ex) {
            return false;
        }
        return true;
    }

    /**
     * The client writes its version and then reads the server's; the server reads first and then
     * writes, so both sides never wait to read at the same time. A mismatch or an I/O error
     * reports "Incompatible versions" and throws; a client also runs checkForClientUpdates.
     */
    private void doVersionCheck() throws IncompatibleVersionException {
        if (client) {
            try {
                dataOutputStream.writeInt(systemVersion);
                dataOutputStream.flush();

                int serverVersion = dataInputStream.readInt();

                if (serverVersion != systemVersion) {
                    checkForClientUpdates();
                    ConnectionStatus cs = createConnectionStatus();
                    cs.setCurrentStatus("Incompatible versions");
                    communicatorConnectionStatus(communicatorUUID, cs);

                    throw new IncompatibleVersionException();
                }
            } catch (IOException ex) {
                checkForClientUpdates();

                ConnectionStatus cs = createConnectionStatus();
                cs.setCurrentStatus("Incompatible versions");
                communicatorConnectionStatus(communicatorUUID, cs);

                IncompatibleVersionException ive = new IncompatibleVersionException();
                ive.initCause(ex);

                throw ive;
            }
        } else {
            try {
                int clientVersion = dataInputStream.readInt();

                dataOutputStream.writeInt(systemVersion);
                dataOutputStream.flush();

                if (clientVersion != systemVersion) {
                    ConnectionStatus cs = createConnectionStatus();
                    cs.setCurrentStatus("Incompatible versions");
                    communicatorConnectionStatus(communicatorUUID, cs);

                    throw new IncompatibleVersionException();
                }
            } catch (IOException ex) {
                ConnectionStatus cs = createConnectionStatus();
                cs.setCurrentStatus("Incompatible versions");
                communicatorConnectionStatus(communicatorUUID, cs);

                IncompatibleVersionException ive = new IncompatibleVersionException();
                ive.initCause(ex);

                throw ive;
            }
        }
    }

    private void checkForClientUpdates() {
        // Only when running with the GUI; otherwise nothing happens.
        if (Constants.isGUI()) {
            PipelineFrame.getPipelineFrame().checkForUpdates(false);
        }
    }

    public boolean ping() {
        // Queues a ping and waits up to 60 seconds for a permit on a new pingSemaphore. This class
        // never releases that semaphore, so true comes only from code that releases the protected
        // field during the wait. The field is reset to null afterwards in every case.
        pingSemaphore = new Semaphore(0, true);
        Sender sender = new PingSender(getDataOutputStream());
        executeCommand(sender);
        boolean z;

        try {
            System.currentTimeMillis();
            z = pingSemaphore.tryAcquire(60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            pingSemaphore = null;
            logger.log(Level.WARNING, "Ping failed");
            return false;
        } finally {
            pingSemaphore = null;
        }

        return z;
    }

    private void doHandshake() throws HandshakeFailedException {
        ConnectionStatus cs = createConnectionStatus();
        cs.setCurrentStatus("Handshaking");
        communicatorConnectionStatus(communicatorUUID, cs);

        boolean canAcquire = false;

        try {
            // The listener is added before startHandshake so that the completion callback cannot
            // be missed; the callback sets handshake and releases handshakeLock.
            socket.addHandshakeCompletedListener(this);
            socket.startHandshake();

            canAcquire = handshakeLock.tryAcquire(60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            canAcquire = false;
        } finally {
            // Fails when the wait timed out, when startHandshake or the wait threw, or when the
            // callback saw a closed socket. Throwing from finally replaces any exception caught
            // above.
            if (!handshake || !canAcquire) {
                ConnectionStatus interruptCS = createConnectionStatus();
                interruptCS.setCurrentStatus("Handshake failed");
                communicatorConnectionStatus(communicatorUUID, interruptCS);

                throw new HandshakeFailedException();
            }
        }
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        SSLSocket result = event.getSocket();

        // The handshake counts as done only if the socket is still open. The permit is released
        // either way, so doHandshake stops waiting.
        handshake = !result.isClosed();

        if (handshake) {
            ConnectionStatus cs = createConnectionStatus();
            cs.setCurrentStatus("Handshake done");
            communicatorConnectionStatus(communicatorUUID, cs);
        } else {
            ConnectionStatus cs = createConnectionStatus();
            cs.setCurrentStatus("Handshake failed");
            communicatorConnectionStatus(communicatorUUID, cs);
        }

        handshakeLock.release();
    }

    private void doAuthentication(String userName, String password, EncryptedCertificate encryptedCertificate) throws AuthenticationException {
        boolean authentication = false;

        ConnectionStatus cs = createConnectionStatus();
        cs.setCurrentStatus("Authenticating");
        communicatorConnectionStatus(communicatorUUID, cs);

        // The client sends the method name, then either the user name and password or the
        // certificate XML, each with writeUTF, and reads back one boolean verdict. writeUTF cannot
        // encode more than 65535 bytes, so a longer value fails with an IOException and is
        // reported as an authentication failure.
        if (client) {
            try {
                if (passwordAuthenticationMethod) {
                    dataOutputStream.flush();
                    dataOutputStream.writeUTF(PASSWORD_AUTHENTICATION_METHOD);
                    dataOutputStream.flush();
                    dataOutputStream.writeUTF(userName);
                    dataOutputStream.flush();
                    dataOutputStream.writeUTF(password);
                    dataOutputStream.flush();
                } else {
                    dataOutputStream.flush();
                    dataOutputStream.writeUTF(CERTIFICATE_AUTHENTICATION_METHOD);
                    dataOutputStream.flush();
                    dataOutputStream.writeUTF(encryptedCertificate.toXML());
                    dataOutputStream.flush();
                }

                authentication = dataInputStream.readBoolean();

                if (authentication) {
                    // The password is kept after login; the hashword is derived from it only when
                    // the server accepts.
                    hashword = NativeCalls.getMD5Hash(password);
                }

                // The client keeps its password: its file transfer connection (made in
                // Communicator.preRun, and again after a lost connection) logs in with it too.
            } catch (IOException ex) {
                ConnectionStatus csf = createConnectionStatus();
                csf.setCurrentStatus("Authentication failed");
                communicatorConnectionStatus(communicatorUUID, csf);

                throw new AuthenticationException();
            }
        } else {
            try {
                // Reads the method name first. Only the exact password string selects password
                // login; any other value makes the next string be read as certificate XML.
                String authenticationMethod = dataInputStream.readUTF();

                // Either of the two preference keys being "true" enables guests.
                boolean enableGuests = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GuestsEnabled))
                        || Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GuestsEnabled_Old));

                if (PASSWORD_AUTHENTICATION_METHOD.equals(authenticationMethod)) {
                    this.userName = dataInputStream.readUTF();
                    this.password = dataInputStream.readUTF();

                    // A guest user name is accepted without a password check when guests are
                    // enabled. Other names go to authenticator, and the received password is
                    // cleared afterwards; a guest's password stays in the field.
                    if (Constants.isGuestUsername(this.userName) && enableGuests) {
                        authentication = true;
                    } else {
                        authentication = authenticator(this.userName, this.password);
                        this.password = null;
                    }
                } else {
                    String encryptedCertificateXML = dataInputStream.readUTF();

                    try {
                        this.encryptedCertificate = EncryptedCertificate.fromXML(encryptedCertificateXML);
                        // For certificate login, the certificate manager decrypts the certificate,
                        // and its permissions replace the default when they are present. Outside
                        // the guest case, the login holds only if its session ID exists. Any
                        // exception here, such as malformed XML, just rejects the login.
                        PipelineCertificate pc = certificateManager.decrypt(this.encryptedCertificate);

                        if (null != pc.getPermissions()) {
                            permission = pc.getPermissions();
                        }

                        this.userName = pc.getUsername();

                        if (Constants.isGuestUsername(this.userName) && enableGuests) {
                            authentication = true;
                        } else {
                            authentication = SessionDAO.exists(pc.getSessionID());
                        }
                    } catch (Exception ex) {
                        authentication = false;
                    }
                }

                // The verdict is written back whether true or false, so the client's readBoolean
                // returns before this side throws for a rejection.
                dataOutputStream.writeBoolean(authentication);
                dataOutputStream.flush();
            } catch (Exception ex) {
                ConnectionStatus csf = createConnectionStatus();
                csf.setCurrentStatus("Authentication failed");
                communicatorConnectionStatus(communicatorUUID, csf);

                throw new AuthenticationException();
            }
        }

        // Both sides end here: a rejection reports its status and throws so that init returns
        // false.
        if (authentication) {
            ConnectionStatus csa = createConnectionStatus();
            csa.setCurrentStatus("Authentication done");
            communicatorConnectionStatus(communicatorUUID, csa);
        } else {
            ConnectionStatus csr = createConnectionStatus();
            csr.setCurrentStatus("Authentication rejected");
            communicatorConnectionStatus(communicatorUUID, csr);

            throw new AuthenticationException();
        }
    }

    /**
     * Runs last, after authentication, so only an authenticated client receives the server's key.
     */
    protected void doConnectionKeyExchange() throws ConnectionKeyException {
        if (client) {
            try {
                connectionKey = dataInputStream.readUTF();
            } catch (IOException ex) {
                throw new ConnectionKeyException();
            }
        } else {
            try {
                dataOutputStream.writeUTF(connectionKey);
                dataOutputStream.flush();
            } catch (IOException ex) {
                throw new ConnectionKeyException();
            }
        }
    }

    /**
     * Overridable password check used only for non-guest password logins on the server side.
     */
    protected boolean authenticator(String user, String pass) {
        return PipelineAuthenticator.authenticate(user, pass);
    }

    /**
     * Besides ending the loop, this queues a goodbye for the peer; timeoutCommunicator and
     * lastCommand only set the flags. The loop notices the flags only between messages.
     */
    public void stopCommunicator() {
        continueRunning = false;
        stop = true;
        sendBye();
    }

    public void timeoutCommunicator() {
        continueRunning = false;
        stop = true;
    }

    public final void lastCommand() {
        continueRunning = false;
        stop = true;
    }

    protected final void sendBye() {
        // The goodbye is written later by a pool thread, not by the caller.
        Sender sender = new GoodByeSender(getDataOutputStream());
        executeCommand(sender);
    }

    protected NetworkThreadPool createThreadPool() {
        return new NetworkThreadPool(threadPoolQueue);
    }

    protected NetworkThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * Each close is attempted separately and its errors are ignored, so one failing close does not
     * skip the rest; the pool is then stopped with shutdownNow.
     */
    protected void cleanup() {
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (Exception ex) {
            }
        }

        if (dataOutputStream != null) {
            try {
                dataOutputStream.close();
            } catch (Exception ex) {
            }
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
            }
        }

        threadPool.shutdownNow();
    }

    public void executeCommand(Sender sender) {
        // A null Sender or a null queue throws NullPointerException. Otherwise the Sender is
        // offered to the queue without blocking, and a pool thread runs it later.
        if (sender == null || threadPoolQueue == null) {
            throw new NullPointerException();
        }

        threadPoolQueue.offer(sender);
    }

    protected ConnectionStatus createConnectionStatus() {
        // Each new status carries the connection's address, port, user name and ID plus the
        // previous status text, and it becomes the stored status, so callers only set the new
        // text.
        ConnectionStatus cs = new ConnectionStatus();
        cs.setAddress(address);
        cs.setPort(port);
        cs.setUsername(userName);
        cs.setCommunicatorID(getID());
        cs.setCurrentStatus(connectionStatus.getCurrentStatus());
        connectionStatus = cs;
        return cs;
    }

    /**
     * The identifier is: IP:REMOTEPORT directly followed by LOCALPORT
     *
     * @return the identifier, or an empty string if there is no socket yet
     */
    public String getID() {
        // Returns "" until a socket exists, which for a client means until initStreams connects,
        // and that empty value is not cached. The remote and local ports are joined with no
        // separator: a remote port of 5000 and a local port of 51234 give the host address
        // followed by ":500051234".
        if (socket == null) { // not connected yet
            return "";
        }

        if (identificationString == null) {
            // Double-checked so that the string is built once even if several threads ask at the
            // same moment.
            synchronized (this) {
                if (identificationString == null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(socket.getInetAddress().getHostAddress());
                    sb.append(":");
                    sb.append(Integer.toString(socket.getPort()));
                    sb.append(Integer.toString(socket.getLocalPort()));
                    identificationString = sb.toString();
                }
            }
        }

        return identificationString;
    }

    /**
     * Every status change and problem is reported through these two callbacks, tagged with this
     * communicator's UUID.
     */
    protected abstract void communicatorConnectionStatus(String communicatorUUID, ConnectionStatus cs);

    protected abstract void communicatorProblemReply(String communicatorUUID, ProblemReply problemReply);

    public String getCommunicatorUUID() {
        return communicatorUUID;
    }

    protected DataOutputStream getDataOutputStream() {
        return dataOutputStream;
    }

    protected OutputStream getRawOutputStream() {
        return rawOutputStream;
    }

    protected DataInputStream getDataInputStream() {
        return dataInputStream;
    }

    protected InputStream getRawInputStream() {
        return rawInputStream;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * On a client this is the login password; on the server it is null after a non-guest password
     * login.
     */
    public String getPassword() {
        return password;
    }

    public String getHashword() {
        return hashword;
    }

    public boolean isClient() {
        return client;
    }

    public String getAddress() {
        return address;
    }

    public int getLocalPort() {
        // Needs a socket, so it is not usable before a client has connected.
        return socket.getLocalPort();
    }

    public int getPort() {
        return port;
    }

    public int getSystemVersion() {
        return systemVersion;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public SSLSocket getSocket() {
        return socket;
    }

    @Override
    public String toString() {
        // Same as getID, so it is "" before a socket exists.
        return getID();
    }

    public LinkedBlockingQueue<Runnable> getThreadPoolQueue() {
        return threadPoolQueue;
    }

    /**
     * Has an effect on the pool only if called before run() creates it.
     */
    public void setThreadPoolQueue(LinkedBlockingQueue<Runnable> threadPoolQueue) {
        this.threadPoolQueue = threadPoolQueue;
    }

    public String getConnectionKey() {
        return connectionKey;
    }

    public EncryptedCertificate getEncryptedCertificate() {
        return encryptedCertificate;
    }

    public CertificateManager getCertificateManager() {
        return certificateManager;
    }
}
