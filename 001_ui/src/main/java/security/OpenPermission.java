package security;

/**
 * The permission of a connection that logged in with a password: it may read and write every
 * file the server account may.
 */
public class OpenPermission extends Permission {

    static final long serialVersionUID = 1L;

    public OpenPermission() {
    }

    @Override
    public boolean canRead(String path) {
        return path != null;
    }

    @Override
    public boolean canWrite(String path) {
        return path != null;
    }
}
