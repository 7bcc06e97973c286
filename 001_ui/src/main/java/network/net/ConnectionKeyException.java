package network.net;

/**
 * The connection key could not be exchanged.
 */
public class ConnectionKeyException extends Exception {

    static final long serialVersionUID = 1L;

    public ConnectionKeyException() {
        super();
    }
}
