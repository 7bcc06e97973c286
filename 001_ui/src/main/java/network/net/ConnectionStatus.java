/*
 * Holds a connection's address, port, user, ID and status text as a plain serializable bean whose
 * fields are set one by one through the setters, with nothing checked or derived.
 */
package network.net;

import java.io.Serializable;

/**
 * The state of one connection at one moment ("Handshaking", "Connected", "Not Connected", ...),
 * with the peer's address and port, the user and the connection's ID.
 */
public class ConnectionStatus implements Serializable {

    static final long serialVersionUID = 1L;

    private String address;
    /**
     * -1 marks a port not yet set, and a bean from the default constructor reports it until
     * setPort is called.
     */
    private Integer port = -1;
    private String username;
    private String communicatorID;
    private String currentStatus;

    public ConnectionStatus() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCommunicatorID() {
        return communicatorID;
    }

    public void setCommunicatorID(String communicatorID) {
        this.communicatorID = communicatorID;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    @Override
    public String toString() {
        // Unset fields print as "null", so a fresh bean gives "null:-1 null null".
        return address + ":" + port + " " + username + " " + currentStatus;
    }
}
