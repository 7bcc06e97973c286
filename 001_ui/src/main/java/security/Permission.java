package security;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * What a connection may do with the files of the server: the directories (and everything below
 * them) whose files it may read and those it may write. A connection holds the permission of its
 * certificate; an empty permission allows nothing.
 */
public class Permission implements Serializable {

    static final long serialVersionUID = 1L;

    private final List<String> readableDirectories = new LinkedList<String>();
    private final List<String> writableDirectories = new LinkedList<String>();

    public void addReadableDirectory(String dir) {
        readableDirectories.add(normalize(dir));
    }

    public void addWritableDirectory(String dir) {
        writableDirectories.add(normalize(dir));
    }

    public boolean canRead(String path) {
        return isBelow(path, readableDirectories);
    }

    public boolean canWrite(String path) {
        return isBelow(path, writableDirectories);
    }

    private static boolean isBelow(String path, List<String> dirs) {
        if (path == null) {
            return false;
        }
        String p = normalize(path);
        for (String dir : dirs) {
            if (p.equals(dir) || p.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator)) {
                return true;
            }
        }
        return false;
    }

    private static String normalize(String path) {
        return new File(path).toPath().toAbsolutePath().normalize().toString();
    }
}
