/*
 * Mutable progress record for one file on one communicator. Path, communicator and total size are
 * fixed at construction, while the transferred byte count and the optional source and destination
 * paths can change afterwards. toString renders "(in=<id> filePath=<path>
 * <done>bytes/<total>bytes" followed by a newline.
 */
package network.net;

public class FileTransferProgress {

    /**
     * Boxed Longs, so either count may be null, which toString prints as "null".
     */
    private final Long totalSize;
    private Long bytesTransfered;
    private final String filePath;
    private final String communicatorID;

    /**
     * Not set by the constructor; these stay null until their setters are called.
     */
    private String srcPath;
    private String destPath;

    public FileTransferProgress(String communicatorID, String filePath, Long bytesTransfered, Long totalSize) {
        this.communicatorID = communicatorID;
        this.filePath = filePath;
        this.bytesTransfered = bytesTransfered;
        this.totalSize = totalSize;
    }

    public Long getBytesTransfered() {
        return bytesTransfered;
    }

    public String getCommunicatorID() {
        return communicatorID;
    }

    public String getFilePath() {
        return filePath;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public void setBytesTransfered(Long bytesTransfered) {
        this.bytesTransfered = bytesTransfered;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(in=");
        sb.append(communicatorID);
        sb.append(" filePath=");
        sb.append(filePath);
        sb.append(" ");
        sb.append(bytesTransfered);
        sb.append("bytes/");
        sb.append(totalSize);
        sb.append("bytes\n");
        return sb.toString();
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

}
