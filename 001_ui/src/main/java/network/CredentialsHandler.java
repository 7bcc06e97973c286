package network;

/**
 * Gets the user name and password that were asked for a connection (ConnectionCredentialsDialog);
 * state is what the asker passed with its request.
 */
public interface CredentialsHandler {

    public void credentialsFound(PLConnection connection, Object state);
}
