/*
 * Holds one slot as public final fields, matches an item against a session, node and instance, and
 * gives four comparators that chain: username ties fall to session id, then node name, then
 * instance, so each order breaks ties by the fields after it.
 */
package execution.userManagement;

import java.io.Serializable;
import java.util.Comparator;

/**
 * One slot in use: the instance of a node of a session that a user runs on a queue.
 */
public class UserUsageItem implements Serializable {

    static final long serialVersionUID = 1L;

    public final String sessionId;
    public final String username;
    public final String nodeName;
    public final int instance;
    public final boolean isGuest;
    public final String queue;

    public UserUsageItem(String sessionId, String username, String nodeName, int instance, boolean isGuest, String queue) {
        this.sessionId = sessionId;
        this.username = username;
        this.nodeName = nodeName;
        this.instance = instance;
        this.isGuest = isGuest;
        this.queue = queue;
    }

    /**
     * True when this item is the given instance of the given node of the given session.
     */
    public boolean isSameAs(String sessionId, String nodeName, int instance) {
        // The int is checked first; a null session id or node name matches only null.
        return this.instance == instance && equal(this.sessionId, sessionId) && equal(this.nodeName, nodeName);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Nulls sort before any string and two nulls are equal, so compare(null, "a") is -1 and
     * compare("a", null) is 1.
     */
    private static int compare(String a, String b) {
        if (a == null) {
            return (b == null) ? 0 : -1;
        }
        return (b == null) ? 1 : a.compareTo(b);
    }

    /**
     * Two items of user "ann" with sessions "s1" and "s2" give c = 0 here, so SESSIONID_SORT puts
     * "s1" first.
     */
    public static final Comparator<UserUsageItem> USERNAME_SORT = new Comparator<UserUsageItem>() {
        @Override
        public int compare(UserUsageItem o1, UserUsageItem o2) {
            int c = UserUsageItem.compare(o1.username, o2.username);
            return (c != 0) ? c : SESSIONID_SORT.compare(o1, o2);
        }
    };

    /**
     * Reading NODENAME_SORT, declared later, is fine because it is read when compare runs, after
     * class initialization.
     */
    public static final Comparator<UserUsageItem> SESSIONID_SORT = new Comparator<UserUsageItem>() {
        @Override
        public int compare(UserUsageItem o1, UserUsageItem o2) {
            int c = UserUsageItem.compare(o1.sessionId, o2.sessionId);
            return (c != 0) ? c : NODENAME_SORT.compare(o1, o2);
        }
    };

    public static final Comparator<UserUsageItem> NODENAME_SORT = new Comparator<UserUsageItem>() {
        @Override
        public int compare(UserUsageItem o1, UserUsageItem o2) {
            int c = UserUsageItem.compare(o1.nodeName, o2.nodeName);
            return (c != 0) ? c : INSTANCE_SORT.compare(o1, o2);
        }
    };

    /**
     * The chain ends here: isGuest and queue never affect order, so items differing only in them
     * compare as 0.
     */
    public static final Comparator<UserUsageItem> INSTANCE_SORT = new Comparator<UserUsageItem>() {
        @Override
        public int compare(UserUsageItem o1, UserUsageItem o2) {
            return Integer.compare(o1.instance, o2.instance);
        }
    };
}
