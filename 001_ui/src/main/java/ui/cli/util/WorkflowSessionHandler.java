package ui.cli.util;

import java.util.LinkedList;
import java.util.List;

import network.ConnectionManager;
import network.NetworkListener;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import ui.cli.CLIManager;

/**
 * <code> WorkflowSessionHandler</code> class to handle getting a workflows session status, stopping, pausing, and
 *  resuming running a workflow from the CLI
 */
public class WorkflowSessionHandler  implements NetworkListener
{
	private List<PLConnection> servers = new LinkedList<PLConnection>();
	/**
	 * All four actions currently start the same way, by requesting the active sessions.
	 */
	public enum Action  { STATUS, STOP, PAUSE, RESUME };
	private Action action;
	private CLIManager climgr;
	

	/**
	 * Creates a <code>WorkflowSessionHandler</code> 
	 * @param server_name
	 * @param port
	 * @param action
	 * @param climgr
	 */
	public WorkflowSessionHandler(String server_name, int port, Action action, CLIManager climgr)
	{
		// Only the host and port are given; this connection is the only entry in servers.
		PLConnection plc = new PLConnection(server_name, port, null, null, null);
		servers.add(plc);
		this.action = action;
		this.climgr = climgr;
	}
	
	/*
	 * Handle the session action call
	 */
	public void handleSessionAction()
	{
		// Asynchronous; the outcome arrives through netFoundConnection.
		initializeConnection();
	}
	
	/**
	 * Create a network connection
	 */
	private void initializeConnection()
	{
		ConnectionManager.getConnectionManager().getConnections(servers, this); 
	}
	
	/**
	 * Requests the active sessions from the server
	 * @param commID
	 */
	private void requestActiveSession(String commID)
	{
		climgr.requestActiveSessions(commID);
	}
	
	/**
	 * Receives the connection status 
	 * @param status
	 */
	public void netConnectionStatus(
					ConnectionStatus status)
	{ 
		String current = status.getCurrentStatus();
		if ("Authentication rejected".equals(current) || "Authentication failed".equals(current)
				|| "Not Connected".equals(current)) {
			System.err.println("Couldn't establish a connection to the server. Reason: " + current);
			System.exit(1);
		}
	}
	
	/**
	 * Receives the connection transfer progress status
	 */
	public void netTransferProgress(
					FileTransferProgress transferProgress)
	{
	}
	
	/**
	 * receives connection operation failed status 
	 */
	public void netOpFailed(ProblemReply prob)
	{
		System.err.println("Couldn't establish a connection to the server. Reason: " + prob.getProblem());
		System.exit(1);
	}
	
	/**
	 * receives the file check response status 
	 */
	public void netFileCheckResponse(
					FileCheck fileCheck)
	{ 
	}
	
	/**
	 * receives the connection list status
	 */
	public void netConnectionsList(List<CommunicatorInfo> connections)
	{
	}
	
	/**
	 * updates the status of the comm client after a successful connection occurs
	 */ 
	public void netFoundConnection(String commID, CommunicatorInfo commInfo)
	{
		// Nothing here distinguishes the actions further; each one only requests the active
		// sessions for this connection.
		switch(action) {
			case STATUS: requestActiveSession(commID);
				break;
			case STOP: requestActiveSession(commID);
				break;
			case PAUSE: requestActiveSession(commID);
				break;
			case RESUME: requestActiveSession(commID);
				break;
			default:
				
				break;
		}
		
	}

	/*
	 * Receives the directory listing
	 */
	public void netDirListing(
					DirListing dirListing)
	{ 
	}
}
