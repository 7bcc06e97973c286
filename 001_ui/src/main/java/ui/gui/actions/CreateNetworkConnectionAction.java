/*
 * Opens a network connection through the shared ConnectionManager to an address of the form host
 * or host:port, with optional credentials.
 */
package ui.gui.actions;

import data.URL;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import network.ConnectionManager;

public class CreateNetworkConnectionAction extends AbstractAction {
	private String address;
	private String username;
	private String password;
	static final long serialVersionUID = 1L;
	
	public CreateNetworkConnectionAction(String address, String username, String password){
		super();	
		
		// The address is required because actionPerformed splits it.
		if(address == null)
			throw new IllegalArgumentException("An address is required to create a connection");
		
		this.address = address;
		this.username = username;
		this.password = password;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ConnectionManager cm = ConnectionManager.getConnectionManager();
		
		// Example: "host:8080" gives host "host" and port 8080; "host" alone, "host:abc" or an
		// address with two colons keeps URL.DEFAULT_PORT.
		String[] addressParts = address.split(":");
		String fqdn = addressParts[0];
		int port = URL.DEFAULT_PORT;
		
		if(addressParts.length == 2)
		{
			try
			{
				port = Integer.parseInt(addressParts[1]);
			}
			catch(Exception ex)
			{
				// A port that does not parse is reported and the default port is kept.
				ex.printStackTrace();
			}
		}
		
		cm.getConnection(fqdn, port, username, password, null);
	}
}
