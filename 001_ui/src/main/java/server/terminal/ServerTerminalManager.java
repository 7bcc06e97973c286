/*
 * Acts as the message hub behind the server administration terminal: it starts a NetworkManager on
 * its own thread, subscribes to it in both directions, and picks a command-line or Swing terminal
 * to show results. Terminal code calls the public request methods. Each builds a message and
 * broadcasts it, most of them with a communicator ID that selects the server connection. Replies
 * come back through executeMessage, which matches the message text, casts to the concrete reply
 * class and hands the data to the terminal. Network-level replies are instead routed to the
 * NetworkListener that was attached to the original request.
 */
package server.terminal;

import execution.message.ExecutionMessageFactory;
import execution.message.GetReconnectWorkflowXMLReplyMessage;
import execution.message.ListExecutionSessionsReplyMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import logging.LoggingManager;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.NetworkListener;
import network.NetworkManager;
import network.NetworkSourceStruct;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;

import server.message.ServerMessageFactory;
import server.message.UserMsgMessage;
import server.terminal.gui.GUITerminal;
import server.terminal.message.ConnectionListMessage;
import server.terminal.message.JobReportMessage;
import server.terminal.message.MemoryFootprintMessage;
import server.terminal.message.PreferencesMessage;
import server.terminal.message.ServerInfoMessage;
import server.terminal.message.ServerPreferencesReplyMessage;
import server.terminal.message.ServerTerminalMessageFactory;
import server.terminal.message.ThreadUsageMessage;
import server.terminal.message.UpdateItemMessage;
import server.terminal.message.UpdateLogsMessage;
import server.terminal.message.UserUsageMessage;
import server.util.UpdateItem;

import ui.gui.runnables.PopupUserMessageRunnable;

public class ServerTerminalManager extends AbstractManager {
	
	/**
	 * Chosen once in init by getTerminalInterface; executeMessage sends nearly every display call
	 * here, and several branches first check whether it is a GUITerminal.
	 */
	protected TerminalInterface terminalInterface;
	
	/**
	 * Assigned in the constructor before init runs, so objects created during init, such as the
	 * terminal, can already fetch this instance through getServerTerminalManager; each later
	 * construction replaces it.
	 */
	private static ServerTerminalManager serverTerminalManager;
	
	private final ExecutionMessageFactory executionMessageFactory;

	private final ServerTerminalMessageFactory serverTerminalMessageFactory;

	/**
	 * The arguments are ignored; this only delegates to the no-argument constructor.
	 */
	public ServerTerminalManager(String[] args) {
		this();
	}

	
	public ServerTerminalManager() {
		super("ServerUtil");
		
    	serverTerminalManager = this;
    	executionMessageFactory = new ExecutionMessageFactory("ServerUtil");
    	serverTerminalMessageFactory = new ServerTerminalMessageFactory(getName());
		// Runs last, so the final factory fields are set before the network thread and the
		// terminal, which is given this manager, come into existence.
		init();
		
	}
	
	private void init() {
    	
		// ensures the logging manager exists before anything else runs
		LoggingManager.getLoggingManager();
    	NetworkManager nm = new NetworkManager();
    	// Subscribing in both directions lets broadcasts from this manager reach the
    	// NetworkManager and lets its replies arrive in executeMessage.
    	nm.addSubscriber(this);
    	this.addSubscriber(nm);
    	// The NetworkManager runs on its own thread, started before the terminal is built.
    	Thread nmThread = new Thread(nm);
    	nmThread.start();
    	
		this.terminalInterface = this.getTerminalInterface();
	}
	
	protected TerminalInterface getTerminalInterface() {
		TerminalInterface ti = null;
		
		// The CLI check is made first, so it wins if both the CLI and the GUI mode report true.
		if (Constants.isCLI()) {
			ti = new CLITerminal(this);
		}		
		else if (Constants.isServerTerminal() || Constants.isGUI()) {
			ti =  new GUITerminal(this);
			((GUITerminal)ti).start();
		}
		else {
			// Any other mode terminates the JVM with status 1 instead of running without a
			// terminal.
			System.exit(1);
		}
		
		return ti;
	}
	


	/**
	 * Dispatches on the message text, and each branch casts m to the reply class that goes with
	 * that text, so a message whose text and class disagree fails with ClassCastException. Text
	 * that matches no branch is ignored.
	 */
	@Override
	protected void executeMessage(Message m) {
		String msg = m.getMessage();
    	// Only the uiMessageUser branch uses this, to pass the sender's communicator ID to the
    	// popup.
    	NetworkSourceStruct nss = new NetworkSourceStruct(m.getFrom());

    	//find out what kind of message was sent
		if (msg.equals("serverConnectionList")) {
			ConnectionListMessage clm = (ConnectionListMessage) m;
			this.terminalInterface.displayConnectionList(clm.getCommunicatorInfoList());
		}
		else if (msg.equals("userUsage")) {
			UserUsageMessage uum = (UserUsageMessage) m;
			this.terminalInterface.displayUserUsage(uum.getUserUsageItems());
		}
		else if (msg.equals("jobReport")) {
			JobReportMessage jrm = (JobReportMessage) m;
			this.terminalInterface.displayJobReport(jrm.getPluginJobs(), jrm.getGridManagerJobs(), jrm.getDbJobs());
		}
		else if (msg.equals("threadUsage")) {
			ThreadUsageMessage tum = (ThreadUsageMessage) m;
			this.terminalInterface.displayThreadUsage(tum.getThreadCount(), tum.getPeakThreadCount());
		}
		else if (msg.equals("getMemoryFootprint")) {
			MemoryFootprintMessage mfm = (MemoryFootprintMessage) m;
			this.terminalInterface.displayMemoryFootprint(mfm.getServerMemoryUsage());
		}
		else if (msg.equals("getServerPreferences")) {
			PreferencesMessage prefsMessage = (PreferencesMessage)m;
			this.terminalInterface.displayServerPreferences(prefsMessage.getPreferences(), prefsMessage.getVersionToken());
		}
		else if (msg.equals("requestPrefEditReply")) {
			// prefLockReply, updatesFound, installingUpdates, restartingServer and
			// displayServerInfo are not declared in TerminalInterface, so these branches cast to
			// GUITerminal; with a CLI terminal the replies are dropped.
			if (terminalInterface instanceof GUITerminal) {
				GUITerminal terminal = (GUITerminal)terminalInterface;
				ServerPreferencesReplyMessage lm = (ServerPreferencesReplyMessage)m;
				terminal.prefLockReply(lm);
			}
		}
    	else if (msg.equals("SERVER_CHECK_UPDATES")) {
    		if (terminalInterface instanceof GUITerminal) {
    			GUITerminal terminal = (GUITerminal)terminalInterface;
    			UpdateItemMessage uim = (UpdateItemMessage)m;
    			terminal.updatesFound(uim.getUpdateItemList());
    		}
    	}
    	else if (msg.equals("SERVER_INSTALLING_UPDATES")) {
    		if (terminalInterface instanceof GUITerminal) {
    			GUITerminal terminal = (GUITerminal)terminalInterface;
    			UpdateItemMessage uim = (UpdateItemMessage)m;
    			terminal.installingUpdates(uim.getUpdateItemList());
    		}
    	}
    	else if (msg.equals("SERVER_RESTARTING_SERVER")) {
    		if (terminalInterface instanceof GUITerminal) {
    			GUITerminal terminal = (GUITerminal)terminalInterface;
    			terminal.restartingServer();
    		}
    	}
		else if (msg.equals("SERVER_UPDATE_LOGS")) {
			// displayServerLogs is declared in TerminalInterface, yet logs are still shown only
			// when the terminal is a GUITerminal.
			if (terminalInterface instanceof GUITerminal) {
				GUITerminal terminal = (GUITerminal)terminalInterface;
				UpdateLogsMessage ulm = (UpdateLogsMessage)m;
				terminal.displayServerLogs(ulm.getLogs());
			}
		}
    	else if (msg.equals("uiMessageUser")) {
    		UserMsgMessage swtu = (UserMsgMessage)m;
         	// The popup is queued on the Swing event thread rather than built on the thread
         	// calling executeMessage.
         	SwingUtilities.invokeLater(new PopupUserMessageRunnable(swtu.getAdminUsername(), swtu.getUserMessage(), swtu.getServerAddress(), nss.communicatorID));
    	}
    	else if(msg.equals("getServerInfo")) {
    		ServerInfoMessage serverInfoMessage = (ServerInfoMessage)m;
    		if(terminalInterface instanceof GUITerminal) {
    			((GUITerminal)terminalInterface).displayServerInfo(serverInfoMessage.getPipelineVersion(),serverInfoMessage.getOSVersion());
    		}
    	}
		else if (msg.equals("listSessionsReply")) {
			ListExecutionSessionsReplyMessage lessrm = (ListExecutionSessionsReplyMessage)m;
			this.terminalInterface.displaySessions(lessrm.getSessions());
		}
		else if (msg.equals("reconnectXMLReply")) {
			GetReconnectWorkflowXMLReplyMessage grwxmlrm = (GetReconnectWorkflowXMLReplyMessage)m;
			this.terminalInterface.getWorkflowXMLCallback(grwxmlrm.getSessionID(), grwxmlrm.getWorkflowXML(), grwxmlrm.getFileName());
		}
		else if (msg.equals("connectionStatus")) {
			// The six network-level replies all go to handleNetworkMessage, which repeats the text
			// match to pick the listener callback.
			this.handleNetworkMessage(m);
		}
		else if (msg.equals("networkOperationFailed")) {
			this.handleNetworkMessage(m);
		}
		else if (msg.equals("listConnections")) {
			this.handleNetworkMessage(m);
		}
		else if (msg.equals("findConnectionReply")) {
			this.handleNetworkMessage(m);
		}
		else if (msg.equals("fileTransferProgress")) {
			this.handleNetworkMessage(m);
		}
		else if (msg.equals("fileCheck")) {
			this.handleNetworkMessage(m);
		}

	}

	/**
	 * The reply's object is a MessageKeys map whose OriginalMessage entry is the request that
	 * caused it. The listener is read from that request's own attachment, where connectTo or
	 * disconnectFrom placed it. If the request had no attachment or no listener, the reply is
	 * dropped without notice. Example: a connect issued with nl = null later yields a
	 * connectionStatus reply that reaches no one.
	 */
	@SuppressWarnings("unchecked")
	public void handleNetworkMessage(Message m) {
		String msgTxt = m.getMessage();
		Map<MessageKeys, Object> netObjectMap = (Map<MessageKeys, Object>)m.getObject();

		Message origMsg = (Message) netObjectMap.get(MessageKeys.OriginalMessage);
		Map<MessageKeys, Object> origObjectMap = (Map<MessageKeys, Object>) origMsg.getObject();

		if (origObjectMap != null && origObjectMap.get(MessageKeys.NetworkListener) != null) {
			NetworkListener listener = (NetworkListener) origObjectMap.get(MessageKeys.NetworkListener);
			if (msgTxt.equals("connectionStatus")) {
				ConnectionStatus connStat = (ConnectionStatus) netObjectMap.get(MessageKeys.ConnectionStatus);
				listener.netConnectionStatus(connStat);
			}

			else if (msgTxt.equals("networkOperationFailed")) {
				ProblemReply prob = (ProblemReply) netObjectMap.get(MessageKeys.ProblemReply);
				listener.netOpFailed(prob);
			}

			else if (msgTxt.equals("listConnections")) {
				List<CommunicatorInfo> connections = (List<CommunicatorInfo>) netObjectMap.get(MessageKeys.CommunicatorInfoList);
				listener.netConnectionsList(connections);
			}

			else if (msgTxt.equals("findConnectionReply")) {
				String commID = (String) netObjectMap.get(MessageKeys.CommunicatorID);
				CommunicatorInfo commInfo = (CommunicatorInfo) netObjectMap.get(MessageKeys.CommunicatorInfo);
				listener.netFoundConnection(commID, commInfo);
			}

			else if (msgTxt.equals("fileTransferProgress")) {
				FileTransferProgress ftp = (FileTransferProgress) netObjectMap.get(MessageKeys.FileTransferProgress);
				listener.netTransferProgress(ftp);
			} else if (msgTxt.equals("fileCheck")) {
				FileCheck fileCheck = (FileCheck) netObjectMap.get(MessageKeys.FileCheck);
				listener.netFileCheckResponse(fileCheck);
			}
		}
	}

	/**
	 * Server, port, username and password must be non-null; any null throws NullPointerException,
	 * whose text lists the values but shows the password only as "****" (or null). nl is not
	 * checked; if it is null, replies for this request are dropped by handleNetworkMessage.
	 */
	public void connectTo(String server, Integer port, String username, String password, NetworkListener nl) {
		if (server == null || port == null || username == null || password == null) {
			throw new NullPointerException("(server=" + server + " port=" + port + " username=" + username + " password=" + (password == null ? null : "****") + ")");
		}
		Map<MessageKeys, Object> attachment = new HashMap<>();
		attachment.put(MessageKeys.ServerName, server);
		attachment.put(MessageKeys.Port, new Integer(port));
		attachment.put(MessageKeys.Username, username);
		attachment.put(MessageKeys.Password, password);
		attachment.put(MessageKeys.NetworkListener, nl);
		// Addressed to "NetworkManager" and broadcast without a communicator ID, unlike the server
		// requests below, because it is meant for the local NetworkManager subscribed in init.
		Message m = this.createMessage("NetworkManager", "connect", attachment);
		this.broadcastMessage(m);
	}

	/**
	 * Sends "bye" for the given connection to the local NetworkManager; nl is attached so
	 * handleNetworkMessage can route replies to this request.
	 */
	public void disconnectFrom(String communicatorID, NetworkListener nl) {
		Map<MessageKeys, Object> attachment = new HashMap<>();
		attachment.put(MessageKeys.CommunicatorID, communicatorID);
		attachment.put(MessageKeys.NetworkListener, nl);
		Message m = this.createMessage("NetworkManager", "bye", attachment);
		this.broadcastMessage(m);
	}
	
	/**
	 * Each bare request from here down to getUserUsage is addressed to "ServerManager" and sent
	 * over the connection named by communicatorID. Where executeMessage handles a reply, it uses
	 * the same text as the request, e.g. "threadUsage" out and "threadUsage" back to
	 * displayThreadUsage.
	 */
	public void gc(String communicatorID) {
		Message m = this.createMessage("ServerManager", "doGarbageCollection");
		this.broadcastMessage(communicatorID, m);
	}
	
	public void getMemoryFootprint(String communicatorID) {
		Message m = this.createMessage("ServerManager", "getMemoryFootprint");
		this.broadcastMessage(communicatorID, m);
	}
	
	public void getThreadUsage(String communicatorID) {
		Message m = this.createMessage("ServerManager", "threadUsage");
		this.broadcastMessage(communicatorID, m);
	}
	
	public void getServerPreferences(String communicatorID) {
		Message m = this.createMessage("ServerManager", "getServerPreferences");
		this.broadcastMessage(communicatorID, m);
	}
	
	public void getServerInfo(String communicatorID) {
		Message m = this.createMessage("ServerManager", "getServerInfo");
		this.broadcastMessage(communicatorID, m);
	}
	
	// NOTE: No ServerTerminalMessageFactory
	public void setServerPreferences(String communicatorID, Map<String, String> prefs, String token, boolean forceWrite) {
		Map<MessageKeys, Object> attachment = new HashMap<>();
		attachment.put(MessageKeys.Preferences, prefs);
		attachment.put(MessageKeys.Token, token);
		attachment.put(MessageKeys.Force, forceWrite);
		Message m = this.createMessage("ServerManager", "setServerPreferences", attachment);
		this.broadcastMessage(communicatorID, m);
	}
	
	public void getConnectionList(String communicatorID) {
		Message m = this.createMessage("ServerManager", "serverConnectionList");
		this.broadcastMessage(communicatorID, m);
	}
	
	public void getConnectionHistory(String communicatorID) {
		Message m = this.createMessage("ServerManager", "serverConnectionHistory");
		this.broadcastMessage(communicatorID, m);
	}

	public void getUserUsage(String communicatorID) {
		Message m = this.createMessage("ServerManager", "userUsage");
		this.broadcastMessage(communicatorID, m);
	}

	/**
	 * onlyRunningJobs travels under RunningJobsOnly; the "jobReport" reply carries plugin, grid
	 * manager and database job collections for displayJobReport.
	 */
	public void getJobReport(String communicatorID, boolean onlyRunningJobs) {
		Map<MessageKeys, Object> attachment = new HashMap<>();
		attachment.put(MessageKeys.RunningJobsOnly, onlyRunningJobs);
		Message m = this.createMessage("ServerManager", "jobReport", attachment);
		this.broadcastMessage(communicatorID, m);
	}
	
	/**
	 * Two IDs: communicatorID picks the server connection that carries the request, while breakID,
	 * stored under CommunicatorID in the attachment, names the connection that server is asked to
	 * break.
	 */
	public void breakConnection(String communicatorID, String breakID) {
		Map<MessageKeys, Object> attachment = new HashMap<>();
		attachment.put(MessageKeys.CommunicatorID, breakID);
		Message m = this.createMessage("ServerManager", "serverBreakAConnection", attachment);
		this.broadcastMessage(communicatorID, m);
	}

	/**
	 * All three arguments are required; any null throws a NullPointerException without text before
	 * anything is sent. executeMessage passes a "reconnectXMLReply" message's session ID, XML and
	 * file name to getWorkflowXMLCallback.
	 */
	public void getWorkflowXML(String communicatorID, String sessionKey, String filename) {
		if (sessionKey != null && communicatorID != null && filename != null) {
			Message message = this.executionMessageFactory.generateGetReconnectWorkflowXMLMessage(sessionKey, null, this.getName(), filename);
			this.broadcastMessage(communicatorID, message);
		} 
		else {
			throw new NullPointerException();
		}

	}

	public void checkForUpdates(String communicatorID) {
		Message m = this.createMessage("ServerManager", "SERVER_CHECK_UPDATES");
		this.broadcastMessage(communicatorID, m);
	}

	/**
	 * Unlike checkForUpdates, the request is built by the terminal message factory so the chosen
	 * UpdateItem list travels with it; the SERVER_INSTALLING_UPDATES and SERVER_RESTARTING_SERVER
	 * branches report on it to the GUI.
	 */
	public void installUpdates(String communicatorID, List<UpdateItem> list) {
		Message m = this.serverTerminalMessageFactory.generateInstallUpdateMessage("ServerManager", list);
		this.broadcastMessage(communicatorID, m);
	}

	/**
	 * The four session controls from here use the execution message factory with only the session
	 * key; none attaches a listener.
	 */
	public void stopWorkflowExecution(String communicatorID, String sessionKey) {
		Message stopMessage = this.executionMessageFactory.generateExecutionStopWorkflowMessage(sessionKey);
		this.broadcastMessage(communicatorID, stopMessage);
	}

	public void resetWorkflowSession(String communicatorID, String sessionKey) {
		Message resetMessage = this.executionMessageFactory.generateResetWorkflowMessage(sessionKey);
		this.broadcastMessage(communicatorID, resetMessage);
	}

	public void pauseWorkflowExecution(String communicatorID, String sessionKey) {
		Message pauseMessage = this.executionMessageFactory.generatePauseWorkflowMessage(sessionKey);
		this.broadcastMessage(communicatorID, pauseMessage);
	}
	
	public void resumeWorkflowSession(String communicatorID, String sessionKey) {
		Message resumeMessage = this.executionMessageFactory.generateResumeWorkflowMessage(sessionKey);
		this.broadcastMessage(communicatorID, resumeMessage);
	}
	
	/**
	 * Passes this manager's name, null and two fixed true flags ahead of notFinishedOnly.
	 * executeMessage shows session lists from "listSessionsReply" messages through
	 * displaySessions.
	 */
	public void getActiveInstances(String communicatorID, boolean notFinishedOnly) {
		Message m = this.executionMessageFactory.generateListExecutionSessionStatusMessage(this.getName(), null, true, true, notFinishedOnly);
		
		this.broadcastMessage(communicatorID, m);
	}
	
	public void getWorkflowHistory(String communicatorID, boolean notFinishedOnly) {
		Message m = this.executionMessageFactory.generateListExecutionSessionHistoryMessage(this.getName(), null, notFinishedOnly);
		
		this.broadcastMessage(communicatorID, m);
	}

	/**
	 * Built by the terminal message factory and addressed to "ServerManager", whereas
	 * stopWorkflowExecution uses the execution message factory.
	 */
	public void stopWorkflow(String communicatorID, String sessionKey) {
		Message m = this.serverTerminalMessageFactory.generateStopWorkflowMessage("ServerManager", sessionKey);
		this.broadcastMessage(communicatorID, m);
	}

	public void sendSystemInfoMessage(String communicatorID) {
		Message message = this.executionMessageFactory.generateSystemInfoMessageClient("ServerManager");
		this.broadcastMessage(communicatorID, message);
	}

	/**
	 * The connection ID comes last here, unlike in the other requests, and a new
	 * ServerMessageFactory named "GUIManager" is created on every call.
	 */
	public void sendUserMessage(String message, List<String> recipients, String commId) {
		ServerMessageFactory smf = new ServerMessageFactory("GUIManager");
		Message msg = smf.getUserMsgMessage(message, recipients);
		this.broadcastMessage(commId, msg);
	}

	/**
	 * Returns the instance stored by the most recent constructor call, or null if none has been
	 * constructed.
	 */
	public static ServerTerminalManager getServerTerminalManager() {
		return serverTerminalManager;
	}



	
}
