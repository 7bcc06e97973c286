package security;

import java.io.Serializable;

/**
 * Which files of this side a connection may fetch (GetFileReceiver). A connection holds the
 * permission of its certificate; this base permission allows none. OpenPermission allows all.
 */
public class Permission implements Serializable {

    static final long serialVersionUID = 1L;

    public boolean canRead(String path) {
        return false;
    }
}
