package util;

/**
 * Writes sizes and the progress of file transfers for people to read.
 */
public class TransferProgressCalculator {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * @return the size in the largest unit that keeps it at 1 or more, as in "512 B" or "1.5 MB"
     */
    public static String getSizeString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format("%.1f %s", size, UNITS[unit]);
    }

    /**
     * @return the bytes done of the total with the percentage, as in "1.5 MB / 3.0 MB (50%)"
     */
    public static String getTransferProgress(long doneBytes, long totalBytes) {
        int percent = totalBytes > 0 ? (int) (doneBytes * 100 / totalBytes) : 0;
        return getSizeString(doneBytes) + " / " + getSizeString(totalBytes) + " (" + percent + "%)";
    }
}
