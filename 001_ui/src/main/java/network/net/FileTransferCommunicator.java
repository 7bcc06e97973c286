/*
 * Runs a second connection dedicated to file transfer alongside a general Communicator, which also
 * serves as its acceptor for status and problem callbacks. Each constructor starts the
 * communicator thread and blocks on selfStartLock until preRun or postRun releases it, so
 * construction returns only once the connection is running or has already ended. On the client
 * side, preRun first sends the request that switches this connection to file-transfer mode, using
 * the general connection's key. Outgoing files are passed to executeCommand as FileTransferSender
 * tasks, and incoming "fileTransfer" commands go to a FileTransferReceiver.
 */
package network.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import network.net.receiver.FileTransferReceiver;
import network.net.receiver.Receiver;
import network.net.sender.FileTransferSender;
import network.net.sender.SwitchToFileTranserModeSender;

import security.CertificateManager;
import security.EncryptedCertificate;

public class FileTransferCommunicator extends AbstractCommunicator {

    private final Communicator generalCommunicator;
    private final FileTransferAcceptor acceptor;
    private final LinkedBlockingQueue<Runnable> transferQueue;
    // communicator has to be started to switch on file
    // transfer for whole connection
    private CountDownLatch selfStartLock = new CountDownLatch(1);

    /*
     * Server side. Start on instance.
     */
    public FileTransferCommunicator(Communicator generalCommunicator, String uuid, SSLSocket socket, int systemVersion,
            int packetSize, LinkedBlockingQueue<Runnable> transferQueue, CertificateManager certificateManager) {
        super(uuid, socket, systemVersion, packetSize, certificateManager);
        this.acceptor = generalCommunicator;
        this.generalCommunicator = generalCommunicator;
        this.transferQueue = transferQueue;
        setThreadPoolQueue(transferQueue);
        // Starting must come after the fields are set, because preRun and the callbacks read them;
        // an interrupt during the wait is printed and construction carries on.
        super.start();
        try {
            selfStartLock.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        setName("FileTransferCommunicator - " + getID() + " [server]");
    }

    /*
     * Client side. Start on instance.
     */
    protected FileTransferCommunicator(Communicator generalCommunicator, String uuid, String address, int port,
            String userName, String password, int systemVersion, int packetSize,
            LinkedBlockingQueue<Runnable> transferQueue, CertificateManager certificateManager) {
        super(uuid, address, port, userName, password, systemVersion, packetSize, certificateManager);
        this.acceptor = generalCommunicator;
        this.generalCommunicator = generalCommunicator;
        this.transferQueue = transferQueue;
        setThreadPoolQueue(transferQueue);
        super.start();
        try {
            selfStartLock.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Client constructor that authenticates with an encrypted certificate instead of a user name
     * and password; it starts and waits in the same way as the other constructors.
     */
    protected FileTransferCommunicator(Communicator generalCommunicator, String uuid, String address, int port,
            EncryptedCertificate eCertificate, int systemVersion, int packetSize, LinkedBlockingQueue<Runnable> transferQueue, CertificateManager certificateManager) {
        super(uuid, address, port, eCertificate, systemVersion, packetSize, certificateManager);
        this.acceptor = generalCommunicator;
        this.generalCommunicator = generalCommunicator;
        this.transferQueue = transferQueue;
        setThreadPoolQueue(transferQueue);
        super.start();
        try {
            selfStartLock.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void preRun() {
        // Only the client asks the peer to switch modes, and it sends the request before releasing
        // the latch, so the constructor returns only after the request has gone out.
        if (isClient()) {
            SwitchToFileTranserModeSender sender = new SwitchToFileTranserModeSender(
                    generalCommunicator,
                    this, acceptor,
                    getCommunicatorUUID(),
                    generalCommunicator.getConnectionKey());
            sender.send();
        }

        selfStartLock.countDown();
        super.preRun();
    }

    /**
     * A communicator that ended without reaching preRun (server not found, login refused) must
     * still release the constructor that waits for it.
     */
    @Override
    protected void postRun() {
        // A second countDown after preRun has no effect, because a latch at zero ignores further
        // calls.
        selfStartLock.countDown();
    }

    @Override
    protected void receiveCommand(String command, Map<String, DataObject> parameterMapping) {
        // Any other command is ignored. The receiver reads the file data straight from this
        // connection's input stream, sized by getPacketSize, and reports to the general
        // communicator.
        if (command.equals("fileTransfer")) {
            Receiver r = new FileTransferReceiver(getDataInputStream(),
                    generalCommunicator, getID(),
                    getPacketSize());
            r.receive(parameterMapping);
        }
    }

    @Override
    protected void communicatorConnectionStatus(String communicatorUUID, ConnectionStatus cs) {
        acceptor.communicatorConnectionStatus(this, communicatorUUID, cs);
    }

    @Override
    public void communicatorProblemReply(String communicatorUUID, ProblemReply problemReply) {
        acceptor.communicatorProblemReply(this, communicatorUUID, problemReply);
    }

    @Override
    public DataOutputStream getDataOutputStream() {
        return super.getDataOutputStream();
    }

    @Override
    public DataInputStream getDataInputStream() {
        return super.getDataInputStream();
    }

    @Override
    protected boolean init() {
        // Server-side instances skip the superclass initialization and report success.
        if (this.isClient()) {
            return super.init();
        }
        return true;
    }

    public void sendFile(String uuidCommunicator, String source, String destLocation, String fileOwner, boolean updateFlag) {
        // The sender is built with the general communicator and its ID rather than this one's,
        // along with this connection's packet size.
        FileTransferSender sender = new FileTransferSender(this.generalCommunicator, this.generalCommunicator.getID(), this.getPacketSize(), source, destLocation, fileOwner, uuidCommunicator, updateFlag);
        super.executeCommand(sender);
    }

    public FileTransferSender getCurrentFileTransfer() {
        // Returns the task the pool is running right now, or null when it is idle or no pool
        // exists; the cast requires that only FileTransferSender tasks run on this pool.
        NetworkThreadPool ntp = super.getThreadPool();
        if (ntp != null) {
            return (FileTransferSender) ntp.getCurrentRunnable();
        }
        return null;
    }

    @Override
    public NetworkThreadPool getThreadPool() {
        return super.getThreadPool();
    }
}
