package network.net;

/**
 * AbstractCommunicator.doAuthentication throws this, without a message, on I/O failure or
 * rejection.
 */
public class AuthenticationException extends Exception {

    /** Field required to allow network.net.AuthenticationException to be serializable */
    static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String msg) {
        super(msg);
    }
}
