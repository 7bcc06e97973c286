/*
 * Declares the display and callback methods that ServerTerminalManager uses to hand server replies
 * to the terminal it selected, whether command-line or Swing.
 */
package server.terminal;

import entity.ram.SessionRAM;

import execution.userManagement.UserUsageItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;

/**
 * Only the methods declared here are reachable through the manager's terminalInterface field;
 * GUI-only callbacks are reached by casting to GUITerminal.
 */
public interface TerminalInterface {

	public void displaySessions(List<SessionRAM> sessions);
	public void displayConnectionList(List<CommunicatorInfo> connections);
	public void displayUserUsage(List<UserUsageItem> userUsageItems);
	public void displayJobReport(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs);
	public void displayMemoryFootprint(ServerMemoryUsage serverMemoryUsage);
	public void displayThreadUsage(Integer threadCount, Integer peakThreadCount);
	void displayServerPreferences(Map<String, String> preferences, String versionToken);	
	void displayServerLogs(List<String> logs);
	public void netConnectionStatus(ConnectionStatus connectionStatus);
	public void getWorkflowXMLCallback(String sessionID, String workflowXML, String fileName);
	public void setConnected(boolean isConnected);
}
