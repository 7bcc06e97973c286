/*
 * Disconnects a network connection identified by host, port and user name, after the frame's check
 * on local modules waiting for that host. The first constructor parses a "host:port" string, and
 * the second takes the parts directly. Both reject a null user name.
 */
package ui.gui.actions;

import data.URL;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

import network.ConnectionManager;

import ui.gui.PipelineFrame;

public class DisconnectNetworkConnectionAction extends AbstractAction{
    private String fqdn;
    private int port;
    private String username;
    
    static final long serialVersionUID = 1L;
    
    public DisconnectNetworkConnectionAction(String address, String username) {
        // Exactly one colon splits the address, e.g. "example.org:8001" gives host "example.org"
        // and port 8001. No colon or several colons keep the whole string as host with
        // URL.DEFAULT_PORT, and a non-numeric port makes parseInt throw NumberFormatException.
        String[] addressParts = address.split(":");
        if (addressParts.length == 2) {
            fqdn = addressParts[0];
            port = Integer.parseInt(addressParts[1]);
        }
        else {
            fqdn = address;
            port = URL.DEFAULT_PORT;
        }
        // The user name is checked only after parsing, so a null address already fails at split
        // with NullPointerException.
        if (username == null)
            throw new IllegalArgumentException("Null username not allowed");
        this.username = username;
    }
    
    public DisconnectNetworkConnectionAction(String fqdn, int port, String username) {
        if (fqdn == null || username == null)
            throw new IllegalArgumentException("Null arguments not allowed");
        this.fqdn = fqdn;
        this.port = port;
        this.username = username;
    }
    
    public void actionPerformed(ActionEvent e) {
        // A Cancel answer stops the disconnect, and any other answer lets it go ahead.
        if (PipelineFrame.checkWaitingLocalModules(fqdn) == JOptionPane.CANCEL_OPTION)
            return;
        
        ConnectionManager cm = ConnectionManager.getConnectionManager();
        cm.disconnectConnection(fqdn, port, username);
    }
}
