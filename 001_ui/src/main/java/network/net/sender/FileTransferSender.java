/*
 * send first returns at once if already stopped. It then waits for the general communicator's file
 * transfer connection, which can be interrupted. Next it writes the command frame from generateXML
 * and streams the file in packetSize chunks, checking the volatile stopped flag before each read.
 * The closing length, 0 or -1, tells the receiver whether to keep the file. An interrupt or I/O
 * failure becomes an "ioException" problem reply to the local acceptor, with the source path in
 * the detail.
 */
package network.net.sender;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import network.net.Communicator;
import network.net.DataObject;
import network.net.FileTransferCommunicator;
import network.net.FileTransferProgress;
import network.net.ProblemReply;
import network.net.XMLProtocolGenerator;

/**
 * Sends one file over the file transfer connection of a communicator (FileTransferReceiver): the
 * fileTransfer command with the paths, the size and the time of the file, then the content in
 * chunks, each an int length and that many bytes. A chunk length of 0 ends the file; -1 means
 * the transfer was stopped and the other side drops what it got. Progress goes to the acceptor of
 * the communicator under the uuid of the request.
 */
public class FileTransferSender extends AbstractSender {
    /** progress is reported at least every this many bytes */
    private static final long PROGRESS_STEP = 1 << 20;

    private final Communicator generalCommunicator;
    private final String communicatorID;
    private final int packetSize;
    private final String source;
    private final String destLocation;
    private final String fileOwner;
    private final String uuid;
    private final boolean updateFlag;
    /**
     * Volatile so that a stopFileTransfer call from another thread is seen by the sending loop
     * before its next chunk.
     */
    private volatile boolean stopped = false;

    public FileTransferSender(Communicator generalCommunicator, String communicatorID, int packetSize,
            String source, String destLocation, String fileOwner, String uuid, boolean updateFlag) {
        this.generalCommunicator = generalCommunicator;
        this.communicatorID = communicatorID;
        // A non-positive size falls back to 8192, because a zero-length buffer would make read
        // return 0 and send nothing.
        this.packetSize = packetSize > 0 ? packetSize : 8192;
        this.source = source;
        this.destLocation = destLocation;
        this.fileOwner = fileOwner;
        this.uuid = uuid;
        this.updateFlag = updateFlag;
    }

    @Override
    public void send() {
        // A transfer stopped while still queued sends nothing, not even the command frame.
        if (stopped) {
            return;
        }
        File file = new File(source);
        DataOutputStream out;
        try {
            FileTransferCommunicator ftc = generalCommunicator.getFileCommunicator();
            out = ftc.getDataOutputStream();
        } catch (InterruptedException ex) {
            // Restores the interrupt status that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            generalCommunicator.communicatorProblemReply(uuid, new ProblemReply("ioException", source + ": " + ex, communicatorID));
            return;
        }
        long length = file.length();
        long sent = 0;
        // The file is opened before the frame is written, so a missing source fails before
        // anything goes out, and the receiver never gets a command without chunks.
        try (InputStream in = new FileInputStream(file)) {
            writeFrame(out);
            byte[] buffer = new byte[packetSize];
            long lastReport = 0;
            int n;
            // The flag is checked before each read, so a stop ends the loop after the chunk in
            // flight; a 20,000-byte file read in full 8192-byte chunks goes out as 8192, 8192 and
            // 3616, then 0.
            while (!stopped && (n = in.read(buffer)) > 0) {
                out.writeInt(n);
                out.write(buffer, 0, n);
                sent += n;
                // With 8192-byte chunks, 1,048,576 / 8192 means one report every 128 chunks.
                if (sent - lastReport >= PROGRESS_STEP) {
                    lastReport = sent;
                    progress(sent, length);
                }
            }
            // -1 makes the receiver delete what it wrote; after a stop no final progress is
            // reported.
            out.writeInt(stopped ? -1 : 0);
            out.flush();
            if (!stopped) {
                progress(sent, length);
            }
        } catch (IOException ex) {
            generalCommunicator.communicatorProblemReply(uuid, new ProblemReply("ioException", source + ": " + ex, communicatorID));
        }
    }

    private void progress(long sent, long length) {
        FileTransferProgress ftp = new FileTransferProgress(communicatorID, destLocation, sent, length);
        ftp.setSrcPath(source);
        ftp.setDestPath(destLocation);
        generalCommunicator.communicatorFileTransferProgress(uuid, ftp);
    }

    @Override
    public String generateXML() throws IOException {
        File file = new File(source);
        List<DataObject> dataObjects = new LinkedList<DataObject>();
        dataObjects.add(new DataObject("uuid", uuid));
        dataObjects.add(new DataObject("source", source));
        dataObjects.add(new DataObject("destination", destLocation));
        dataObjects.add(new DataObject("fileOwner", fileOwner));
        dataObjects.add(new DataObject("updateFlag", updateFlag));
        dataObjects.add(new DataObject("length", Long.toString(file.length())));
        dataObjects.add(new DataObject("lastModified", Long.toString(file.lastModified())));
        return XMLProtocolGenerator.generate(getSenderType(), dataObjects);
    }

    @Override
    public String getSenderType() {
        return "fileTransfer";
    }

    public String getSource() {
        return source;
    }

    public String getDestLocation() {
        return destLocation;
    }

    /**
     * Can be called from another thread. It takes effect before the next chunk, or before anything
     * is written if the command has not run yet.
     */
    public void stopFileTransfer() {
        stopped = true;
    }

    public boolean stoped() {
        return stopped;
    }
}
