/*
 * Swing action that asks the singleton GUI terminal to break one user's connection. It identifies
 * the connection by the id of the CommunicatorInfo it holds. Both constructors fill the host, port
 * and username fields, but only the communicator id is used when the action fires.
 */
package server.terminal.gui.actions;

import data.URL;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import network.net.CommunicatorInfo;

import server.terminal.gui.GUITerminal;

public class DisconnectAction extends AbstractAction {
    private String fqdn;
    private int port;
    private String username;
    private CommunicatorInfo ci;
    static final long serialVersionUID = 1L;

    public DisconnectAction(String address, String username) {
        // An address that splits on ":" into exactly two parts sets both fields, e.g. "srv:8020"
        // gives fqdn "srv" and port 8020. A bare host, or an address with more colons, is kept
        // whole as fqdn with URL.DEFAULT_PORT. A non-numeric port makes parseInt throw
        // NumberFormatException.
        String addressParts[] = address.split(":");
        if (addressParts.length == 2) {
            this.fqdn = addressParts[0];
            this.port = Integer.parseInt(addressParts[1]);
        } else {    // default port
            this.fqdn = address;
            this.port = URL.DEFAULT_PORT;
        }
        if (username == null) {
            throw new IllegalArgumentException("Null username not allowed");
        }
        this.username = username;
    }

    public DisconnectAction(String fqdn, int port, String username, CommunicatorInfo ci) {
        if (fqdn == null || username == null) {
            throw new IllegalArgumentException("Null arguments not allowed");
        }
        this.fqdn = fqdn;
        this.port = port;
        this.username = username;
        this.ci = ci;
    }

    @Override
    public void actionPerformed(ActionEvent etvt) {
        // Only ci is read here, and only the four-argument constructor assigns it.
        GUITerminal.getGUITerminal().breakUserConnection(this.ci.getId());
    }
}
