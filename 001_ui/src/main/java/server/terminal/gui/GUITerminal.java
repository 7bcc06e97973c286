/*
 * Runs a polling thread that asks the server for status through ServerTerminalManager and passes
 * the replies on to ServerUtilFrame. The network layer reports connection changes through
 * netConnectionStatus, which stores the communicator ID and sets firstPass. After each sleep, run
 * sends the one-off requests in preActions once per new connection, then the memory and thread
 * requests on every pass. The request methods send nothing and log a warning while there is no ID.
 * Each display callback forwards data to the frame, mostly via SwingUtilities.invokeLater.
 */
package server.terminal.gui;

import data.URL;
import entity.ram.SessionRAM;

import execution.userManagement.UserUsageItem;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import network.NetworkListener;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;
import pipeline.Userdata;

import server.terminal.ServerMemoryUsage;
import server.terminal.ServerTerminalManager;
import server.terminal.TerminalInterface;
import server.terminal.message.ServerPreferencesReplyMessage;
import server.util.UpdateItem;

public class GUITerminal extends Thread implements TerminalInterface, NetworkListener
{
	private boolean shouldRun = true;
	/**
	 * The delay between polls, in milliseconds; setPollingInterval takes seconds.
	 */
	private int pollingInterval = 5000;
	private ServerTerminalManager stm;
	/**
	 * Written in netConnectionStatus and read by the polling loop in run, so it is volatile.
	 */
	private volatile String communicatorID;
	/**
	 * Set to true in netConnectionStatus when a connection is made or the ID changes; run clears
	 * it before sending the one-off requests.
	 */
	private volatile boolean firstPass = true;
	private ServerUtilFrame serverUtilFrame;
	
	private Logger logger = Logger.getLogger(getClass().getName());
	
	// singleton
	private static GUITerminal gt;
	
	/**
	 * Holds host, or host:port when the port is not URL.DEFAULT_PORT. It is set only on a
	 * "Connected" status.
	 */
	private String currentServerAddress;
	
	public GUITerminal(ServerTerminalManager stm)
	{
		this.stm = stm;
		serverUtilFrame = ServerUtilFrame.getServerUtilFrame();
		gt = this;
	}
	
	public static GUITerminal getGUITerminal() {
		return gt;
	}
	
	/**
	 * Sleeps before each request, so the first poll comes at least one interval after start. An
	 * interrupt only ends the current sleep early; the loop keeps going while shouldRun stays
	 * true.
	 */
	public void run()
	{
		while (shouldRun)
		{
			try
			{
				Thread.sleep(pollingInterval);
				if (communicatorID != null)
				{
					if (firstPass)
					{
						// Cleared before preActions, so a new connection reported during
						// preActions sets it again and triggers another full refresh.
						firstPass = false;
						preActions(new ActionEvent(this, 1, "UIUpdateExecution"));
					}
					actionPerformed(new ActionEvent(this, 1, "UIUpdateExecution"));
				}
			}
			catch (InterruptedException e) {}
		}
	}
	
	/**
	 * Requests that run once per connection; the event argument is not read.
	 */
	public void preActions(ActionEvent e)
	{
		serverInfo();
		connectionList();
		userUsage();
		activeInstances(true);
        getServerPreferences();
	}
	
	/**
	 * Requests sent on every poll; the event argument is not read.
	 */
	public void actionPerformed(ActionEvent e)
	{
		memoryUsage();
		threadUsage();
	}
	
	public void runGC()
	{
		// Every request method below follows this guard: with no communicator ID it logs a warning
		// and sends nothing.
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.runGC()");
		}
		else
		{
			stm.gc(communicatorID);
		}
	}
	
	public void serverInfo()
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.serverInfo()");
		}
		else
		{
			stm.getServerInfo(communicatorID);
		}
	}
	
	public void memoryUsage()
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.memoryUsage()");
		}
		else
		{
			stm.getMemoryFootprint(communicatorID);
		}
	}
	
	public void threadUsage()
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.threadUsage()");
		}
		else
		{
			stm.getThreadUsage(communicatorID);
		}
	}
	
    public void getServerPreferences()
    {
        if (communicatorID == null || communicatorID.length() == 0)
        {
            logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.getServerPreferences()");
        }
        else
        {
            stm.getServerPreferences(communicatorID);
        }
    }
    
    /**
     * The token and forceWrite flag are passed to the manager unchanged.
     */
    public void setServerPreferences(Map<String,String> prefs, String token, boolean forceWrite)
    {
        if (communicatorID == null || communicatorID.length() == 0)
        {
            logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.setServerPreferences()");
        }
        else
        {
            stm.setServerPreferences(communicatorID, prefs, token, forceWrite);
        }
    }
	
	public void activeInstances(boolean notFinishedOnly)
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.activeInstances()");
		}
		else
		{
			stm.getActiveInstances(communicatorID, notFinishedOnly);
		}
	}
	
	public void workflowHistory(boolean notFinishedOnly)
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.workflowHistory()");
		}
		else
		{
			stm.getWorkflowHistory(communicatorID, notFinishedOnly);
		}
	}
	
	public void userUsage()
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.userUsage()");
		}
		else
		{
			stm.getUserUsage(communicatorID);
		}
	}
	
	public void jobReport(boolean onlyRunningJobs)
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.jobReport()");
		}
		else
		{
			stm.getJobReport(communicatorID, onlyRunningJobs);
		}
	}
	
	public void connectionList()
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.connectionList()");
		}
		else
		{
			stm.getConnectionList(communicatorID);
		}
	}
	
	public void connectionHistory()
	{
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.connectionHistory()");
		}
		else
		{
			stm.getConnectionHistory(communicatorID);
		}
	}
	
	public void getWorkflowXML(String sessionKey, String filename){
		if (communicatorID == null || communicatorID.length() == 0)
		{
			logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.getWorkflowXML()");
		}
		else
		{
			stm.getWorkflowXML(communicatorID, sessionKey, filename);
		}
	}
	
    public void checkForUpdates()
    {
        if (communicatorID == null || communicatorID.length() == 0)
        {
            logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.checkForUpdates()");
        }
        else
        {
            stm.checkForUpdates(communicatorID);
        }
    }
    
    public void installUpdates(List<UpdateItem> list)
    {
        if (communicatorID == null || communicatorID.length() == 0)
        {
            logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.installUpdates()");
        }
        else
        {
            stm.installUpdates(communicatorID, list);
        }
    }
	
    /**
     * Returns false only when there is no communicator ID. True means the message was handed to
     * the manager, not that it was delivered.
     */
    public boolean sendUserMessage(String message, List<String> recipients)
    {
    	if (communicatorID == null || communicatorID.length() == 0)
    	{
    		logger.log(Level.WARNING, "Communicator ID is null or empty. GUITerminal.sendUserMessage()");
    		return false;
    	}

    	stm.sendUserMessage(message, recipients, communicatorID);
    	return true;
    }
	
	/**
	 * The update runs on a new thread, not on the Swing event thread used by most display methods
	 * here.
	 */
	public void displaySessions(final List<SessionRAM> sessions)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				serverUtilFrame.updateActiveInstances(sessions);
			}
		});
		t.start();
	}
	
	public void displayConnectionList(final List<CommunicatorInfo> connections)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				serverUtilFrame.updateConnections(connections);
			}
		});
		t.start();
	}
	
	@Override
	public void displayUserUsage(final List<UserUsageItem> uuil)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				serverUtilFrame.updateUserUsage(uuil);
			}
		});
	}
	
	@Override
	public void displayJobReport(final List<String> pluginJobs, final List<String> gridManagerJobs, final Set<String> dbJobs)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				serverUtilFrame.updateJobReport(pluginJobs, gridManagerJobs, dbJobs);
			}
		});
	}
	
	@Override
	public void displayMemoryFootprint(final ServerMemoryUsage smu)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				serverUtilFrame.updateMemoryUsage(smu);
			}
		});
	}

	@Override
	public void displayThreadUsage(final Integer threadCount, final Integer threadPeak)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				serverUtilFrame.updateThreadUsage(threadCount, threadPeak);
			}
		});
	}
	
    @Override
    public void displayServerPreferences(final Map<String,String> prefs, final String versionToken)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                serverUtilFrame.updateServerPreferences(prefs, versionToken);
            }
        });
    }

    @Override
    public void displayServerLogs(final List<String> logs)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                serverUtilFrame.updateServerLogs(logs);
            }
        });
    }
	
    public void updatesFound(final List<UpdateItem> list)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                serverUtilFrame.updatesFound(list);
            }
        });
    }
    
    public void prefLockReply(final ServerPreferencesReplyMessage msg)
    {
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			serverUtilFrame.prefLockReply(msg);
    		}
    	});
    }
    
    /**
     * Calls the frame directly, on whichever thread delivers this callback.
     */
    public void installingUpdates(final List<UpdateItem> list)
    {
        serverUtilFrame.installingUpdates(list);
    }
    
    public void restartingServer()
    {
        serverUtilFrame.restartingServer();
    }
    
	public void displayServerInfo(final String plVersion, final String osVersion)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				serverUtilFrame.updateServerInfo(plVersion, osVersion);
			}
		});
	}
	
	public void setPollingInterval(int pollingInterval)
	{
		// Converts seconds to milliseconds, e.g. 10 becomes 10000. Values above 2147483 overflow
		// int, and the new value takes effect after the current sleep ends.
		this.pollingInterval = pollingInterval * 1000;
	}

	
	/**
	 * These control methods pass communicatorID to the manager without the null-or-empty check
	 * used by the request methods.
	 */
	public void breakUserConnection(String breakID)
	{
		stm.breakConnection(communicatorID, breakID);
	}
	
	public void stopWorkflow(String sessionKey)
	{
		stm.stopWorkflowExecution(communicatorID, sessionKey);
	}
	
	public void resetWorkflow(String sessionKey)
	{
		stm.resetWorkflowSession(communicatorID, sessionKey);
	}
	
	public void pauseWorkflow(String sessionKey)
	{
		stm.pauseWorkflowExecution(communicatorID, sessionKey);
	}

	public void resumeWorkflow(String sessionKey)
	{
		stm.resumeWorkflowSession(communicatorID, sessionKey);
	}

	@Override
	public void netConnectionStatus(ConnectionStatus status) {
		
		String currStatus = status.getCurrentStatus();
		String addressAndPort = status.getAddress();
		// Builds the same host or host:port form used for saved connections, so the password can
		// be looked up by that key.
		if (status.getPort() != URL.DEFAULT_PORT)
			addressAndPort += ":" + status.getPort();
		
		// Only these two exact status strings clear the saved password for this address and
		// username.
		if (currStatus.equals("Authentication rejected") || currStatus.equals("Authentication failed")) {
			Userdata.getUserdata().forgetPassword(addressAndPort, status.getUsername());
		}
		
    	String commId = status.getCommunicatorID();	   
    	// Kept so a change of communicator can be detected once the new ID is stored.
    	String previousID = communicatorID;

        if (currStatus.equals("Connected"))
        {
        	serverUtilFrame.setStatusText("Connected to " + status.getAddress());
        	serverUtilFrame.setConnected(true);
        	// Setting this makes the next poll repeat the one-off requests for the new connection.
        	firstPass = true;
        	
        	currentServerAddress = addressAndPort;
        	
        	// Send system info to the server over the new connection
        	stm.sendSystemInfoMessage(commId);
        	
        	// Only the server terminal checks for updates here, passing false.
        	if (Constants.isServerTerminal())
        	{
        		ServerUtilFrame.getServerUtilFrame().checkForUpdates(false);
        	}
            	
        }
        else {
        	// Any status other than "Connected" is shown as-is, and the frame is marked
        	// disconnected.
        	serverUtilFrame.setStatusText(currStatus);
            serverUtilFrame.setConnected(false);
        }
        
        // Stored for every status, including failures, so later requests use whatever ID the
        // latest status carried.
        this.communicatorID = commId;
        
        // equals is called on commId, so the status must carry a non-null ID. A null previous ID
        // counts as a change.
        if (!commId.equals(previousID)) {
        	firstPass = true;
        }   
	}

	/**
	 * The remaining NetworkListener callbacks have empty bodies, so these events have no effect
	 * here.
	 */
	@Override
	public void netConnectionsList(List<CommunicatorInfo> connections)
	{
	}

	@Override
	public void netFoundConnection(String commID,
			CommunicatorInfo commInfo) {
		
	}

	@Override
	public void netOpFailed(ProblemReply prob)
	{
	}

	@Override
	public void setConnected(boolean b) {
		
	}

	@Override
	public void netFileCheckResponse(FileCheck fileCheck){}

	@Override
	public void netDirListing(DirListing dirListing)
	{
		
	}

	@Override
	public void netTransferProgress(FileTransferProgress transferProgress)
	{
		
	}
	
    /**
     * Keeps the last connected address even after a later status marks the frame disconnected.
     */
    public String getCurrentServerAddress()
    {
        return currentServerAddress;
    }
	
	public String getCommunicatorID() {
		return communicatorID;
	}

	/**
	 * Passes the downloaded workflow XML to the frame on the Swing event thread.
	 */
	@Override
	public void getWorkflowXMLCallback(final String sessionKey,
			final String xml, final String filename) {
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				serverUtilFrame.updateDownloadXML(sessionKey, xml, filename);
			}
		});
	}
}
