/*
 * Static checks on a path string: whether it is a readable regular file, a readable directory, or
 * a location where a file could be written.
 */
package network.net;

import java.io.File;
import java.io.IOException;

public class FileHelper {

    public static boolean fileCanRead(String location) {
        File file = new File(location);
        return file.exists() && file.isFile() && file.canRead();
    }

    public static boolean dirCanRead(String location) {
        File dir = new File(location);
        return dir.exists() && dir.isDirectory() && dir.canRead();
    }

    /**
     * If the file and its parent are both missing, this creates the parent directories and an
     * empty file, deletes the file again and leaves the directories in place. A missing file with
     * an existing parent defers to the parent's writability, and an existing directory always
     * returns false.
     */
    public static boolean checkWritability(String location) {
        File file = new File(location);
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                boolean mkdirs = parent.mkdirs();
                if (mkdirs) {
                    boolean canCreate;
                    try {
                        canCreate = file.createNewFile();
                    } catch (IOException ex) {
                        return false;
                    }
                    if (file.exists()) {
                        file.delete();
                    }
                    return canCreate;
                }
                return false;
            }
            return parent == null || parent.canWrite();
        }
        if (file.isDirectory()) {
            return false;
        }
        return file.canWrite();
    }
}
