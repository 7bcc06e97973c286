package security;

/**
 * The permission of a connection that logged in with a password: it may fetch every file the
 * account of this side may read.
 */
public class OpenPermission extends Permission {

    static final long serialVersionUID = 1L;

    public OpenPermission() {
    }

    @Override
    public boolean canRead(String path) {
        return path != null;
    }
}
