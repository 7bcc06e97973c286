/*
 * Gives every TerminalInterface callback an empty body on a JPanel, so a terminal panel extends it
 * and overrides only the callbacks it shows. PreferencesPanel, for example, overrides just
 * displayServerPreferences and setConnected, and calls to any other callback do nothing.
 */
package server.terminal.gui.panels;

import entity.ram.SessionRAM;

import execution.userManagement.UserUsageItem;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;

import server.terminal.ServerMemoryUsage;
import server.terminal.TerminalInterface;

public class TerminalPanelAdapter extends JPanel implements TerminalInterface{


	static final long serialVersionUID = 1L;

	@Override
	public void displaySessions(List<SessionRAM> sessions) {
		
		
	}

	@Override
	public void displayConnectionList(List<CommunicatorInfo> connections) {
		
		
	}

	@Override
	public void displayUserUsage(List<UserUsageItem> uuil) {
		
		
	}

	@Override
	public void displayJobReport(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs) {
		
		
	}

	@Override
	public void displayMemoryFootprint(ServerMemoryUsage smu) {
		
		
	}

	@Override
	public void displayThreadUsage(Integer threadCount, Integer threadPeak) {
		
		
	}

	@Override
	public void displayServerPreferences(Map<String, String> prefs, String versionToken) {
		
		
	}

	@Override
	public void displayServerLogs(List<String> logs) {
		
		
	}


	@Override
	public void netConnectionStatus(ConnectionStatus status) {
		
	}
	
	/**
	 * Empty here, so a panel that does not override this ignores the workflow XML it receives
	 * along with the session key and file name.
	 */
	@Override
	public void getWorkflowXMLCallback(String sessionKey, String xml,
			String filename) {
		
	}

	/**
	 * ThreadUsagePanel keeps this empty default, so a connection change leaves its labels and
	 * chart untouched.
	 */
	@Override
	public void setConnected(boolean b) {
		
		
	}

}
