package entity.ram;

import data.URL;

/**
 * One row of FILE_TRANSFER: a file copied from a source to a destination for a node.
 */
public class FileTransferRAM {

    private final long id;
    private final String sessionId;
    private final String nodeName;
    private final URL srcURL;
    private final URL dstURL;

    public FileTransferRAM(long id, String sessionId, String nodeName, URL srcURL, URL dstURL) {
        this.id = id;
        this.sessionId = sessionId;
        this.nodeName = nodeName;
        this.srcURL = srcURL;
        this.dstURL = dstURL;
    }

    public long getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public URL getSrcURL() {
        return srcURL;
    }

    public URL getDstURL() {
        return dstURL;
    }
}
