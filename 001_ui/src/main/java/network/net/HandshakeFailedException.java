package network.net;

/**
 * Thrown when handshake fails but protocol otherwise ok.
 *
 */
public class HandshakeFailedException extends Exception {

    static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of <code>HandshakeFailedException</code>
     * without detail message.
     */
    public HandshakeFailedException() {
    }

    /**
     * Constructs an instance of
     * <code>HandshakeFailedException</code> with the specified detail
     * message.
     *
     * @param msg the detail message.
     */
    public HandshakeFailedException(String msg) {
        super(msg);
    }
}
