package network;

/**
 * The source (or sink) of a message that crossed the network: the manager name with the ID of
 * the connection it came through, written "ManagerName@communicatorID". A name without a
 * connection is a manager of this process; its communicatorID is null.
 */
public class NetworkSourceStruct {

    public static final char SEPARATOR = '@';

    public final String managerName;
    public final String communicatorID;

    public NetworkSourceStruct(String source) {
        int i = source == null ? -1 : source.indexOf(SEPARATOR);
        if (i < 0) {
            managerName = source;
            communicatorID = null;
        } else {
            managerName = source.substring(0, i);
            communicatorID = source.substring(i + 1);
        }
    }

    public static String toSource(String managerName, String communicatorID) {
        return managerName + SEPARATOR + communicatorID;
    }

    public boolean isRemote() {
        return communicatorID != null;
    }

    @Override
    public String toString() {
        return communicatorID == null ? managerName : toSource(managerName, communicatorID);
    }
}
