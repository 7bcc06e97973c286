/*
 * Captures a snapshot of a path's attributes as a Serializable value. The File constructor reads
 * only the attributes whose keys are in the requested set, or all of them when the set is null,
 * and leaves the rest at false, null, 0 or NFS_NA. The other constructors fill the same fields
 * directly, either from explicit values or as placeholders that report a readable, writable,
 * existing entry. The getters return the captured values, except that the path getters cut off
 * anything from "->" onward for entries marked as links. The exists check and the NFS check read
 * the process-wide ServerManager, and equals and hashCode cover every captured field except id.
 */
package network.net;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import server.ServerManager;

/*
 * Stores the main File checks of a path.
 */
public class FileCheck implements Serializable {

    private final boolean canRead;
    private final boolean canWrite;
    private final boolean exists;
    private String absolutePath;
    private final String name;
    private final String parent;
    private String path;
    private final boolean absolute;
    private final boolean directory;
    private final boolean isLink;
    private final boolean isFile;
    private final boolean hidden;
    private final long lastModified;
    private final long length;
    private final String[] list;

    /**
     * Keys for the constructor's request set. Most keys fill the field of the same name, but
     * IS_NFS fills nfs, and LENGTH and LENGTH_NOT_RECURSIVE both fill length.
     */
    public static class Operation {

        public static final String CAN_READ = "canRead";
        public static final String CAN_WRITE = "canWrite";
        public static final String EXISTS = "exists";
        public static final String ABSOLUTE_PATH = "absolutePath";
        public static final String NAME = "name";
        public static final String PARENT = "parent";
        public static final String PATH = "path";
        public static final String ABSOLUTE = "absolute";
        public static final String DIRECTORY = "directory";
        public static final String IS_LINK = "isLink";
        public static final String IS_FILE = "isFile";
        public static final String HIDDEN = "hidden";
        public static final String LAST_MODIFIED = "lastModified";
        public static final String LENGTH = "length";
        public static final String LENGTH_NOT_RECURSIVE = "lengthNotRecursive";
        public static final String LIST = "list";
        public static final String IS_NFS = "isNfs";
    }
    // FileID
    private long id = 0;
    // NFS flag
    private final int nfs;

    /**
     * Values stored in nfs: NFS_NA when the check was not requested or no validation paths are
     * configured, NFS_YES when the path lies under a configured prefix, NFS_NO otherwise.
     */
    public static final int NFS_YES = 0x1;
    public static final int NFS_NO = 0x2;
    public static final int NFS_NA = 0x0;

    /**
     * Fixed serialization version; changing it makes previously serialized instances fail to
     * deserialize.
     */
    static final long serialVersionUID = 1;

    /*
     * Reads the requested checks from the file; null requests all checks.
     */
    public FileCheck(File file, Set<String> operationName) {
        // A null request is replaced by every key except LENGTH_NOT_RECURSIVE, so the default
        // length is the recursive size from LENGTH.
        if (operationName == null) {
            operationName = new TreeSet<String>();

            operationName.add(Operation.CAN_READ);
            operationName.add(Operation.CAN_WRITE);
            operationName.add(Operation.EXISTS);
            operationName.add(Operation.ABSOLUTE_PATH);
            operationName.add(Operation.NAME);
            operationName.add(Operation.PARENT);
            operationName.add(Operation.PATH);
            operationName.add(Operation.ABSOLUTE);
            operationName.add(Operation.DIRECTORY);
            operationName.add(Operation.IS_LINK);
            operationName.add(Operation.IS_FILE);
            operationName.add(Operation.HIDDEN);
            operationName.add(Operation.LAST_MODIFIED);
            operationName.add(Operation.LENGTH);
            operationName.add(Operation.LIST);
            operationName.add(Operation.IS_NFS);
        }
        // Each attribute follows the same pattern: it is read from the File only when its key is
        // requested, otherwise fixed at false, null or 0, so a false or 0 value cannot distinguish
        // "not requested" from the real answer.
        if (operationName.contains(Operation.CAN_READ)) {
            canRead = file.canRead();
        } else {
            canRead = false;
        }
        if (operationName.contains(Operation.CAN_WRITE)) {
            canWrite = file.canWrite();
        } else {
            canWrite = false;
        }

        // Fetched once and used by both the exists check and the NFS prefix lookup; both uses
        // handle a null manager.
        ServerManager sm = ServerManager.getServerManager();

        if (operationName.contains(Operation.EXISTS)) {
            // with privilege escalation the file may look missing only because
            // an enclosing directory is not readable by this process.
            if (sm != null && sm.isUsePrivilegeEscalation() && (!file.exists())) {
                // Walks up to the nearest existing ancestor and reports the file as existing when
                // that ancestor is unreadable, because its absence cannot be confirmed. For
                // /a/b/c.txt with /a/b missing and /a existing but unreadable, exists becomes
                // true; if /a is readable it becomes false, and if no ancestor exists it stays
                // false.
                boolean fileProbablyExists = false;
                // check whether we have read access to any level on the parent
                // hierarchy.
                for (File parentDir = file.getParentFile(); parentDir != null; parentDir = parentDir.getParentFile()) {
                    if (parentDir.exists()) {
                        fileProbablyExists = !parentDir.canRead();
                        break;
                    }
                }

                exists = fileProbablyExists;
            } else {
                // Without privilege escalation, or when the file is visible, the plain File.exists
                // result is used.
                exists = file.exists();
            }
        } else {
            exists = false;
        }

        if (operationName.contains(Operation.ABSOLUTE_PATH)) {
            absolutePath = file.getAbsolutePath();
        } else {
            absolutePath = null;
        }
        if (operationName.contains(Operation.NAME)) {
            name = file.getName();
        } else {
            name = null;
        }
        if (operationName.contains(Operation.PARENT)) {
            parent = file.getParent();
        } else {
            parent = null;
        }

        if (operationName.contains(Operation.PATH)) {
            path = file.getPath();
        } else {
            path = null;
        }

        if (operationName.contains(Operation.ABSOLUTE)) {
            absolute = file.isAbsolute();
        } else {
            absolute = false;
        }
        if (operationName.contains(Operation.DIRECTORY)) {
            directory = file.isDirectory();
        } else {
            directory = false;
        }
        if (operationName.contains(Operation.IS_LINK)) {
            boolean is_link = false;
            try {
                // A link is reported whenever the canonical path differs from the absolute path,
                // which also happens when a parent directory is a symbolic link or the path
                // contains "." or ".." segments. If canonicalization throws, the trace is printed
                // and isLink stays false.
                is_link = !file.getCanonicalPath().equals(file.getAbsolutePath());

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            isLink = is_link;
        } else {
            isLink = false;
        }


        if (operationName.contains(Operation.IS_FILE)) {
            isFile = file.isFile();
        } else {
            isFile = false;
        }
        if (operationName.contains(Operation.HIDDEN)) {
            hidden = file.isHidden();
        } else {
            hidden = false;
        }

        if (operationName.contains(Operation.LAST_MODIFIED)) {
            lastModified = file.lastModified();
        } else {
            lastModified = 0L;
        }

        // LENGTH wins when both length keys are present; LENGTH_NOT_RECURSIVE takes File.length
        // directly, without descending into directories.
        if (operationName.contains(Operation.LENGTH)) {
            length = getFileSize(file);
        } else if (operationName.contains(Operation.LENGTH_NOT_RECURSIVE)) {
            length = file.length();
        } else {
            length = 0L;
        }

        if (operationName.contains(Operation.LIST)) {
            // File.list returns null when the path is not a directory or cannot be read, so a null
            // list can also mean "not requested".
            list = file.list();
        } else {
            list = null;
        }

        if (operationName.contains(Operation.IS_NFS)) {
            // Without a ServerManager the prefix list is null, which checkNFS turns into NFS_NA.
            this.nfs = checkNFS(file, sm == null ? null : sm.getNFSValidationPaths());
        } else {
            this.nfs = NFS_NA;
        }
    }

    /**
     * Compares the file's directory, with a trailing separator, against each comma-separated
     * prefix, dropping the last component first for anything that is not a directory. With
     * separator "/", file /mnt/share/x.txt and nfspaths " /mnt/share , /data" give /mnt/share/,
     * which matches the trimmed first prefix, so the result is NFS_YES. The added separator keeps
     * /mnt/shared/ from matching /mnt/share. An empty entry between commas becomes the bare
     * separator and matches any absolute path.
     */
    public static int checkNFS(File file, String nfspaths) {
        int nfsstatus = NFS_NA; // N/A
        if (nfspaths == null || nfspaths.trim().isEmpty()) {
            return nfsstatus;
        }
        // check if it is an NFS file
        String filepath = file.getAbsolutePath();
        // if file is a file chop the filename first
        if (!file.isDirectory() && filepath.contains(File.separator)) {
            filepath = filepath.substring(0, filepath.lastIndexOf(File.separator));
        }
        // normalise the path with trailing separator
        filepath = filepath + File.separator;
        for (String npath : nfspaths.split(",")) {
            npath = npath.trim();
            if (!npath.endsWith(File.separator)) {
                npath = npath + File.separator;
            }
            if (filepath.startsWith(npath)) {
                // this is likely to be an NFS path
                nfsstatus = NFS_YES;
                break;
            }
        }
        // Only a non-blank list reaches this point, so the result here is always NFS_YES or
        // NFS_NO.
        if (nfsstatus != NFS_YES) {
            // no matching filepath found
            nfsstatus = NFS_NO;
        }
        return nfsstatus;
    }

    /**
     * Sets each captured field from the arguments exactly as given; id keeps its default of 0.
     */
    public FileCheck(boolean canRead, boolean canWrite, boolean exists, String absolutePath,
            String name, String parent, String path, boolean absolute, boolean directory,
            boolean isLink, boolean isFile, boolean hidden, long lastModified, long length,
            String[] list, int nfs) {

        this.canRead = canRead;
        this.canWrite = canWrite;
        this.exists = exists;
        this.absolutePath = absolutePath;
        this.name = name;
        this.parent = parent;
        this.path = path;
        this.absolute = absolute;
        this.directory = directory;
        this.isLink = isLink;
        this.isFile = isFile;
        this.hidden = hidden;
        this.lastModified = lastModified;
        this.length = length;
        this.list = list;
        this.nfs = nfs;
    }

    /**
     * Creates a placeholder filecheck object for the given path.
     */
    public FileCheck(String path, long id) {
        // The placeholder reports directory and isFile both as true, with empty name and parent,
        // no listing and zero size and time.
        canRead = true;
        canWrite = true;
        exists = true;
        this.absolutePath = path;
        this.name = "";
        this.parent = "";
        this.path = path;
        this.absolute = true;
        this.directory = true;
        this.isLink = false;
        this.isFile = true;
        this.hidden = false;
        this.lastModified = 0;
        this.length = 0L;
        this.list = null;
        this.id = id;
        this.nfs = NFS_NA;
    }

    /**
     * Creates a filecheck object with the given type, name and parent.
     */
    public FileCheck(String path, long id, boolean isDir, String name, String parent) {
        // Permissions and existence are assumed rather than read, and isDir keeps directory and
        // isFile mutually exclusive.
        canRead = true;
        canWrite = true;
        exists = true;
        this.absolutePath = path;
        this.name = name;
        this.parent = parent;
        this.path = path;
        this.absolute = true;
        this.directory = isDir;
        this.isLink = false;
        this.isFile = !isDir;
        this.hidden = false;
        this.lastModified = 0;
        this.length = 0L;
        this.list = null;
        this.id = id;
        this.nfs = NFS_NA;

    }

    /*
     * Automatically return the size of the folder or file size.
     * In case of nonexistent entities returns 0.
     */
    public final long getFileSize(File file) {
        // Anything that is not a regular file is treated as a directory, and listFiles returns
        // null for missing or unreadable entries, which count as 0. A directory holding a 10-byte
        // file and a subdirectory with a 5-byte file yields 15.
        if (file.isFile()) {
            return file.length();
        } else {
            File[] children = file.listFiles();
            if (children == null || children.length == 0) {
                return 0;
            }
            long size = 0;
            for (File f : children) {
                size += getFileSize(f);
            }
            return size;
        }
    }

    /*
     * List of methods which return the completed data on the file or path.
     */
    public boolean canRead() {
        return canRead;
    }

    public boolean canWrite() {
        return canWrite;
    }

    public boolean exists() {
        return exists;
    }

    public String getAbsolutePath() {
        // For link entries, a stored value of the form "name -> target" is cut before the arrow
        // and trimmed, so "/tmp/l -> /data" returns "/tmp/l". Non-link entries and values without
        // an arrow are returned unchanged.
        if (isLink && absolutePath != null) {
            int index = absolutePath.indexOf("->");
            if (index >= 0) {
                return absolutePath.substring(0, index).trim();
            }
        }
        return absolutePath;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public String getPath() {
        // Same arrow trimming as getAbsolutePath, applied to path.
        if (isLink && path != null) {
            int index = path.indexOf("->");
            if (index >= 0) {
                return path.substring(0, index).trim();
            }
        }
        return path;
    }

    public boolean isAbsolute() {
        return absolute;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return isFile;
    }

    public boolean isLink() {
        return isLink;
    }

    public boolean isHidden() {
        return hidden;
    }

    public long lastModified() {
        return lastModified;
    }

    public long length() {
        return length;
    }

    public long id() {
        return id;
    }

    public String[] list() {
        return list;
    }

    public int getNFS() {
        return nfs;
    }

    /*
     * String representation
     */
    @Override
    public String toString() {
        // Writes one "key = value" line per attribute; the path lines go through the getters, so
        // any link target after "->" is omitted.
        StringBuilder sb = new StringBuilder();

        sb.append("canRead = ");
        sb.append(canRead());
        sb.append("\n");
        sb.append("canWrite = ");
        sb.append(canWrite());
        sb.append("\n");
        sb.append("exists = ");
        sb.append(exists());
        sb.append("\n");
        sb.append("absolutePath = ");
        sb.append(getAbsolutePath());
        sb.append("\n");
        sb.append("name = ");
        sb.append(getName());
        sb.append("\n");
        sb.append("parent = ");
        sb.append(getParent());
        sb.append("\n");
        sb.append("path = ");
        sb.append(getPath());
        sb.append("\n");
        sb.append("absolute = ");
        sb.append(isAbsolute());
        sb.append("\n");
        sb.append("directory = ");
        sb.append(isDirectory());
        sb.append("\n");
        sb.append("link = ");
        sb.append(isLink());
        sb.append("\n");
        sb.append("file = ");
        sb.append(isFile());
        sb.append("\n");
        sb.append("hidden = ");
        sb.append(isHidden());
        sb.append("\n");
        sb.append("lastModified = ");
        sb.append(lastModified());
        sb.append("\n");
        sb.append("lenght = ");
        sb.append(length());
        sb.append("\n");
        sb.append("list = ");
        if (list != null) {
            sb.append(Arrays.asList(list));
            sb.append("\n");
        } else {
            sb.append("null\n");
        }
        sb.append("nfs = ");
        sb.append(getNFS());
        sb.append("\n");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Folds the fields in with multiplier 61 starting from 3. Each long is reduced by xoring
        // its high and low halves, and list uses deepHashCode, which gives 0 for null.
        int hash = 3;
        hash = 61 * hash + (this.canRead ? 1 : 0);
        hash = 61 * hash + (this.canWrite ? 1 : 0);
        hash = 61 * hash + (this.exists ? 1 : 0);
        hash = 61 * hash + (this.absolutePath != null ? this.absolutePath.hashCode() : 0);
        hash = 61 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 61 * hash + (this.parent != null ? this.parent.hashCode() : 0);
        hash = 61 * hash + (this.path != null ? this.path.hashCode() : 0);
        hash = 61 * hash + (this.absolute ? 1 : 0);
        hash = 61 * hash + (this.directory ? 1 : 0);
        hash = 61 * hash + (this.isLink ? 1 : 0);
        hash = 61 * hash + (this.isFile ? 1 : 0);
        hash = 61 * hash + (this.nfs);
        hash = 61 * hash + (this.hidden ? 1 : 0);
        hash = 61 * hash + (int) (this.lastModified ^ (this.lastModified >>> 32));
        hash = 61 * hash + (int) (this.length ^ (this.length >>> 32));
        hash = 61 * hash + Arrays.deepHashCode(this.list);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FileCheck) {
            final FileCheck fc = (FileCheck) obj;

            boolean canReadSame = canRead() == fc.canRead();
            boolean canWriteSame = canWrite() == fc.canWrite();
            boolean existsSame = exists() == fc.exists();

            boolean absolutePathSame = (getAbsolutePath() == null && fc.getAbsolutePath() == null)
                    || (getAbsolutePath() != null && getAbsolutePath().equals(fc.getAbsolutePath()));

            boolean nameSame = (getName() == null && fc.getName() == null)
                    || (getName() != null && getName().equals(fc.getName()));

            boolean parentSame = (getParent() == null && fc.getParent() == null)
                    || (getParent() != null && getParent().equals(fc.getParent()));

            boolean pathSame = (getPath() == null && fc.getPath() == null)
                    || (getPath() != null && getPath().equals(fc.getPath()));

            boolean absoluteSame = isAbsolute() == fc.isAbsolute();

            boolean directorySame = isDirectory() == fc.isDirectory();

            boolean fileSame = isFile() == fc.isFile();

            boolean linkSame = isLink() == fc.isLink();

            boolean nfsSame = getNFS() == fc.getNFS();

            boolean hiddenSame = isHidden() == fc.isHidden();

            boolean lastModifiedSame = lastModified() == fc.lastModified();

            boolean lengthSame = length() == fc.length();

            // Two null lists are equal, and two non-null lists of the same length are compared
            // element by element; one null list, or two lists of different lengths, count as
            // different.
            boolean listSizeSame = list() != null && fc.list() != null && list().length == fc.list().length;
            boolean listElementSame = list() == null && fc.list() == null;

            if (listSizeSame) {
                listElementSame = Arrays.asList(list()).equals(Arrays.asList((fc.list())));
            }

            // id is not part of the result, so two snapshots that differ only in id are equal.
            boolean result = canReadSame && canWriteSame && existsSame
                    && absolutePathSame && nameSame && parentSame
                    && pathSame && absoluteSame && directorySame
                    && fileSame && linkSame && nfsSame
                    && hiddenSame && lastModifiedSame && lengthSame && listElementSame;

            return result;
        } else {
            return false;
        }
    }
}
