/*
 * Everything runs in receive: it reads the command parameters, decides whether the destination may
 * be written, and opens it. It then reads length-prefixed chunks from the shared input stream
 * until a 0 or negative length arrives. The bytes are consumed even when nothing is written, so
 * the next command on the stream starts at the right place. Progress reports go to the general
 * communicator for each megabyte written and once at a good end. A refused or failed write deletes
 * the opened file and sends the problem both to the peer and to the local side.
 */
package network.net.receiver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import network.net.Communicator;
import network.net.DataObject;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import server.ServerManager;

/**
 * Reads one file that FileTransferSender sends after its fileTransfer command, chunk by chunk,
 * into the destination. On a server the directory restrictions of the user apply; a destination
 * that may not or can not be written is read to the end and dropped, and the peer gets a problem
 * reply. A transfer the sender stopped leaves no file. With the update flag the file keeps the
 * time of its source.
 */
public class FileTransferReceiver extends Receiver {
    /**
     * 1 << 20 is 1,048,576 bytes; with 300,000-byte chunks the first report comes after the fourth
     * chunk (1,200,000) and the next at 2,400,000.
     */
    private static final long PROGRESS_STEP = 1 << 20;

    private final DataInputStream dataInputStream;
    private final Communicator generalCommunicator;
    private final String communicatorID;
    /**
     * Only sizes the read buffer, which is at least 8192 bytes whatever the peer negotiated.
     */
    private final int packetSize;

    public FileTransferReceiver(DataInputStream dataInputStream, Communicator generalCommunicator,
            String communicatorID, int packetSize) {
        this.dataInputStream = dataInputStream;
        this.generalCommunicator = generalCommunicator;
        this.communicatorID = communicatorID;
        this.packetSize = packetSize;
    }

    @Override
    public void receive(Map<String, DataObject> parameterMapping) {
        String uuid = value(parameterMapping, "uuid");
        String source = value(parameterMapping, "source");
        String destination = value(parameterMapping, "destination");
        boolean updateFlag = booleanValue(parameterMapping, "updateFlag");
        // A missing or malformed length becomes 0 through parseLong; it is only passed on in
        // progress reports.
        long length = parseLong(value(parameterMapping, "length"));
        // 0, from a missing or malformed value, turns off setting the file time at the end.
        long lastModified = parseLong(value(parameterMapping, "lastModified"));

        File dest = destination == null ? null : new File(destination);
        String problem = null;
        // On the client side there is no server manager, so the directory restrictions only apply
        // on a server.
        ServerManager sm = generalCommunicator.isClient() ? null : ServerManager.getServerManager();
        if (dest == null || (sm != null && sm.isRestricted(generalCommunicator.getUserName(), destination))) {
            problem = "permission denied";
        }

        OutputStream out = null;
        // Records that FileOutputStream has created or truncated the file, so a failed transfer
        // knows it must delete it.
        boolean opened = false;
        if (problem == null) {
            try {
                // The absolute form gives a relative destination such as "a.txt" a parent too; if
                // the directories cannot be made, the FileOutputStream constructor fails and the
                // catch sets the problem.
                File parent = dest.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                out = new FileOutputStream(dest);
                opened = true;
            } catch (IOException ex) {
                problem = "unable to write to sink";
            }
        }

        long received = 0;
        long lastReport = 0;
        boolean aborted = false;
        try {
            byte[] buffer = new byte[Math.max(packetSize, 8192)];
            while (true) {
                // Each chunk starts with its byte count: 0 ends the file, and a negative count
                // means the sender stopped.
                int n = dataInputStream.readInt();
                if (n == 0) {
                    break;
                }
                if (n < 0) {
                    aborted = true;
                    break;
                }
                // The whole chunk is read even when out is null, or the next readInt would land
                // inside file data.
                int remaining = n;
                while (remaining > 0) {
                    // A read may return fewer bytes than asked; a 20,000-byte chunk with an
                    // 8192-byte buffer takes at least three reads (8192, 8192, 3616).
                    int r = dataInputStream.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (r < 0) {
                        throw new IOException("Connection closed during the transfer of " + source);
                    }
                    // After a write failure out is set to null, and the rest of the file is still
                    // read and discarded.
                    if (out != null) {
                        try {
                            out.write(buffer, 0, r);
                        } catch (IOException ex) {
                            problem = "unable to write to sink";
                            closeQuietly(out);
                            out = null;
                        }
                    }
                    remaining -= r;
                    received += r;
                }
                if (out != null && received - lastReport >= PROGRESS_STEP) {
                    lastReport = received;
                    progress(uuid, source, destination, received, length);
                }
            }
        } catch (IOException ex) {
            aborted = true;
            problem = problem == null ? "ioException" : problem;
        }

        if (out != null) {
            closeQuietly(out);
        }
        // A stop by the sender with no problem deletes the file silently, with no reply to anyone.
        if (problem != null || aborted) {
            // a file begun here is not left half written
            if (opened) {
                dest.delete();
            }
            if (problem != null) {
                // The peer learns of the problem through sendProblemReply, and the local acceptor
                // through communicatorProblemReply, both under the transfer uuid.
                generalCommunicator.sendProblemReply(uuid, problem, destination);
                generalCommunicator.communicatorProblemReply(uuid, new ProblemReply(problem, destination, communicatorID));
            }
            return;
        }
        if (updateFlag && lastModified > 0) {
            dest.setLastModified(lastModified);
        }
        // The final report carries the full received count, even for files smaller than one
        // progress step.
        progress(uuid, source, destination, received, length);
    }

    private void progress(String uuid, String source, String destination, long received, long length) {
        FileTransferProgress ftp = new FileTransferProgress(communicatorID, destination, received, length);
        ftp.setSrcPath(source);
        ftp.setDestPath(destination);
        generalCommunicator.communicatorFileTransferProgress(uuid, ftp);
    }

    /**
     * Any failure, including a null string, yields 0.
     */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception ex) {
            return 0;
        }
    }

    private static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (IOException ex) {
        }
    }
}
