/*
 * Request passed through a blocking queue to the vendor worker threads, naming an action and the
 * path it targets. Each constructor sets only the fields its action needs, fileid for Box folder
 * IDs and newFolderName for MAKEDIR. Fields that are not set keep 0 or null.
 */
package cloud;

public class FileActionMessage
{
    public String path;
    public long fileid;
    public FileAction action;
    public String newFolderName;

    public enum FileAction
    {
        LIST,
        LISTUP,
        MAKEDIR,
        /**
         * Of the threads shown, only the Amazon one handles LISTBUCKETS and only the Box one
         * handles LISTUP.
         */
        LISTBUCKETS
    }

    public FileActionMessage(FileAction action, String path)
    {
        this.action = action;
        this.path = path;
    }

    public FileActionMessage(FileAction action, String path, long fileid)
    {
        this.action = action;
        this.path = path;
        this.fileid = fileid;
    }

    public FileActionMessage(FileAction action, String path, String newFolderName)
    {
        this.action = action;
        this.path = path;
        this.newFolderName = newFolderName;
    }

    public FileActionMessage(FileAction action, String path, long fileid, String newFolderName)
    {
        this.action = action;
        this.path = path;
        this.fileid = fileid;
        this.newFolderName = newFolderName;
    }
}
