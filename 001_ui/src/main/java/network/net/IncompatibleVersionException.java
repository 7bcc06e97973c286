package network.net;

/**
 * Thrown when versions are incompatible during connection.
 *
 */
public class IncompatibleVersionException extends Exception {

    static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of <code>IncompatibleVersionException</code>
     * without detail message.
     */
    public IncompatibleVersionException() {
    }

    /**
     * Constructs an instance of <code>IncompatibleVersionException</code> with
     * the specified detail message.
     *
     * @param msg the detail message.
     */
    public IncompatibleVersionException(String msg) {
        super(msg);
    }

}
