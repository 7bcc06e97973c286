/*
 * Builds the server terminal window: a tabbed pane of panels for workflows, users online, usage,
 * memory, threads, grid jobs, preferences and logs, with a status line below and a Server menu.
 * The constructor stores the frame in a static field, builds the components, lays them out and
 * wires the listeners. It then starts in the disconnected state. Server data arrives through the
 * public update methods, which pass it to the matching panel or rebuild the users table;
 * setConnected enables or clears the tabs as the connection changes. Connecting, disconnecting and
 * update checks go through the GUITerminal and ServerTerminalManager singletons.
 */
package server.terminal.gui;

import data.URL;
import entity.ram.SessionRAM;

import execution.userManagement.UserUsageItem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.table.TableCellRenderer;

import network.ConnectionInfo;
import network.net.CommunicatorInfo;

import pipeline.Constants;

import server.terminal.ServerMemoryUsage;
import server.terminal.ServerTerminalManager;
import server.terminal.gui.actions.DisconnectAction;
import server.terminal.gui.actions.ShowUtilPreferencesAction;
import server.terminal.gui.dialogs.SendMessageDialog;
import server.terminal.gui.models.UsersOnlineModel;
import server.terminal.gui.panels.DebugPanel;
import server.terminal.gui.panels.MemoryUsagePanel;
import server.terminal.gui.panels.PreferencesPanel;
import server.terminal.gui.panels.ThreadUsagePanel;
import server.terminal.gui.panels.UserUsagePanel;
import server.terminal.gui.panels.WorkflowPanel;
import server.terminal.message.ServerPreferencesReplyMessage;
import server.util.UpdateItem;

import ui.gui.ComponentFactory;
import ui.gui.table.JTableButton;

/**
 * The server terminal's window: one tab each for the server's workflows, connected users, user
 * usage, memory, threads, grid jobs, preferences and logs, fed by GUITerminal. There is one frame
 * per process, reached through getServerUtilFrame.
 */
public class ServerUtilFrame extends JFrame {

	static final long serialVersionUID = 1L;

	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	private final int panelMargin = 20;
	private final int dist = 5;

	public static final int DEFAULT_WIDTH = 1200;
	public static final int DEFAULT_HEIGHT = 800;

	/**
	 * Set by the constructor to the newest frame; getServerUtilFrame returns it.
	 */
	private static ServerUtilFrame serverUtilFrame;

	/** True when the frame was opened from the GUI client rather than as its own program */
	private boolean fromGUIClient;
	/** Set by checkForUpdates: whether "no updates" is worth a message */
	private boolean reportNoUpdates;

	private ServerUtilPanel panel;
	private JTabbedPane tabbedPane;
	private WorkflowPanel workflowPanel;
	private UserUsagePanel userUsagePanel;
	private MemoryUsagePanel memoryUsagePanel;
	private ThreadUsagePanel threadUsagePanel;
	private DebugPanel debugPanel;
	private PreferencesPanel preferencesPanel;

	private UsersOnlineModel usersOnlineModel;
	private JTable usersOnlineTable;
	private JScrollPane usersOnlineScrollPane;
	private JButton sendMessageButton;

	private JTextArea logsTextArea;

	private JLabel statusLabel;
	private JLabel serverInfoLabel;

	private JMenuItem connectItem;
	private JMenuItem disconnectItem;
	private JMenuItem checkUpdatesItem;

	private ServerUtilPreferencesDialog preferencesDialog;

	public ServerUtilFrame() {
		super("Server Terminal");
		// Stored first, so getServerUtilFrame already answers while the panels below are created.
		serverUtilFrame = this;
		fromGUIClient = Constants.isGUI();
		initComponents();
		initLayout();
		initListeners();
		// Runs last because it touches the menu items, the send button and every panel made in
		// initComponents.
		setConnected(false);
	}

	/**
	 * Returns null until the frame has been built.
	 */
	public static ServerUtilFrame getServerUtilFrame() {
		return serverUtilFrame;
	}

	private void initComponents() {
		panel = new ServerUtilPanel();
		tabbedPane = new JTabbedPane();

		// The user usage panel asks for the workflow panel, so that one comes first.
		workflowPanel = new WorkflowPanel(this);
		tabbedPane.addTab("Workflows", null, workflowPanel, "Workflows on the server");

		usersOnlineModel = new UsersOnlineModel();
		usersOnlineTable = new JTable(usersOnlineModel);
		// Cells of class JTableButton are drawn by the button object stored in the cell, so the
		// model must put a Component there. A rendered button receives no clicks, which is why
		// initListeners forwards them.
		usersOnlineTable.setDefaultRenderer(JTableButton.class, new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				return (Component) value;
			}
		});
		// A fixed column order keeps the table's column indexes equal to the model's.
		usersOnlineTable.getTableHeader().setReorderingAllowed(false);
		usersOnlineScrollPane = new JScrollPane(usersOnlineTable);
		sendMessageButton = ComponentFactory.button("Send Message...");
		ServerUtilPanel usersPanel = new ServerUtilPanel();
		SpringLayout usersLayout = new SpringLayout();
		usersPanel.setLayout(usersLayout);
		usersPanel.add(usersOnlineScrollPane);
		usersPanel.add(sendMessageButton);
		// The list fills the tab from the top margin down to dist pixels above the Send Message
		// button, which sits in the bottom-right corner.
		usersLayout.putConstraint(north, usersOnlineScrollPane, panelMargin, north, usersPanel);
		usersLayout.putConstraint(west, usersOnlineScrollPane, panelMargin, west, usersPanel);
		usersLayout.putConstraint(east, usersOnlineScrollPane, -panelMargin, east, usersPanel);
		usersLayout.putConstraint(south, usersOnlineScrollPane, -dist, north, sendMessageButton);
		usersLayout.putConstraint(south, sendMessageButton, -dist, south, usersPanel);
		usersLayout.putConstraint(east, sendMessageButton, -panelMargin, east, usersPanel);
		tabbedPane.addTab("Users Online", null, usersPanel, "Connections to the server");

		userUsagePanel = new UserUsagePanel(this);
		tabbedPane.addTab("User Usage", null, userUsagePanel, "Running instances per user");

		memoryUsagePanel = new MemoryUsagePanel(this);
		tabbedPane.addTab("Memory", null, memoryUsagePanel, "Memory of the server");

		threadUsagePanel = new ThreadUsagePanel();
		tabbedPane.addTab("Threads", null, threadUsagePanel, "Threads of the server");

		debugPanel = new DebugPanel(this);
		tabbedPane.addTab("Debug", null, debugPanel, "Grid jobs of the server");

		preferencesPanel = new PreferencesPanel(this);
		tabbedPane.addTab("Preferences", null, preferencesPanel, "Preferences of the server");

		logsTextArea = ComponentFactory.textarea();
		logsTextArea.setEditable(false);
		tabbedPane.addTab("Logs", null, new JScrollPane(logsTextArea), "Server logs");

		statusLabel = ComponentFactory.label("Not connected");
		serverInfoLabel = ComponentFactory.label("");

		JMenuBar menuBar = new JMenuBar();
		JMenu serverMenu = new JMenu("Server");
		serverMenu.setMnemonic(KeyEvent.VK_S);
		connectItem = new JMenuItem("Connect...");
		disconnectItem = new JMenuItem("Disconnect");
		checkUpdatesItem = new JMenuItem("Check for Updates");
		// Labelled to match closeAction: from the GUI client only this window closes, otherwise
		// the program ends.
		JMenuItem exitItem = new JMenuItem(fromGUIClient ? "Close" : "Exit");
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeAction();
			}
		});
		serverMenu.add(connectItem);
		serverMenu.add(disconnectItem);
		serverMenu.addSeparator();
		serverMenu.add(checkUpdatesItem);
		serverMenu.add(new JMenuItem(new ShowUtilPreferencesAction()));
		serverMenu.addSeparator();
		serverMenu.add(exitItem);
		menuBar.add(serverMenu);
		setJMenuBar(menuBar);

		try {
			setIconImage(new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")).getImage());
		} catch (Exception e) {
			// no icon: the platform's default is shown
		}
	}

	private void initLayout() {
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		getContentPane().add(panel);

		panel.add(tabbedPane);
		layout.putConstraint(north, tabbedPane, 0, north, panel);
		layout.putConstraint(west, tabbedPane, 0, west, panel);
		layout.putConstraint(east, tabbedPane, 0, east, panel);
		// The tab pane's bottom is tied to dist pixels above the status label's top, so the tabs
		// take all the height the status line leaves as the window resizes.
		layout.getConstraints(tabbedPane).setConstraint(south,
				Spring.sum(Spring.constant(-dist), layout.getConstraint(north, statusLabel)));

		panel.add(statusLabel);
		layout.putConstraint(south, statusLabel, -dist, south, panel);
		layout.putConstraint(west, statusLabel, panelMargin, west, panel);

		panel.add(serverInfoLabel);
		// Bottom-aligned with the status label, at the right margin.
		layout.putConstraint(south, serverInfoLabel, 0, south, statusLabel);
		layout.putConstraint(east, serverInfoLabel, -panelMargin, east, panel);

		setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		setMinimumSize(new Dimension(800, 500));
		setLocationRelativeTo(null);
	}

	private void initListeners() {
		// From the GUI client the client keeps running when this window closes.
		setDefaultCloseOperation(fromGUIClient ? JFrame.DISPOSE_ON_CLOSE : JFrame.EXIT_ON_CLOSE);

		connectItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ConnectionInfoDialog.createDialog(ServerUtilFrame.this);
			}
		});
		disconnectItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				disconnectAction();
			}
		});
		checkUpdatesItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkForUpdates(true);
			}
		});
		sendMessageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendMessageAction();
			}
		});
		// A click in the Disconnect column breaks that user's connection.
		usersOnlineTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = usersOnlineTable.rowAtPoint(e.getPoint());
				int column = usersOnlineTable.columnAtPoint(e.getPoint());
				// rowAtPoint and columnAtPoint give -1 outside the table cells; only clicks in the
				// button column go on.
				if (row < 0 || column < 0 || usersOnlineTable.convertColumnIndexToModel(column) != UsersOnlineModel.COLUMN_BUTTON) {
					return;
				}
				// The row is converted to the model index, so a sorted view still reaches the
				// clicked user's button.
				Object value = usersOnlineModel.getValueAt(usersOnlineTable.convertRowIndexToModel(row), UsersOnlineModel.COLUMN_BUTTON);
				// doClick runs the button's listeners, which include the DisconnectAction attached
				// in updateConnections; disabled buttons are skipped.
				if (value instanceof JButton && ((JButton) value).isEnabled()) {
					((JButton) value).doClick();
				}
			}
		});
	}

	private void closeAction() {
		if (fromGUIClient) {
			dispose();
		} else {
			System.exit(0);
		}
	}

	private void disconnectAction() {
		GUITerminal terminal = GUITerminal.getGUITerminal();
		ServerTerminalManager stm = ServerTerminalManager.getServerTerminalManager();
		// Does nothing when either singleton is missing or the terminal has no current connection
		// ID.
		if (terminal != null && stm != null && terminal.getCommunicatorID() != null) {
			stm.disconnectFrom(terminal.getCommunicatorID(), terminal);
		}
	}

	/**
	 * Sends a message to the selected users, or to every connected user when none is selected.
	 */
	private void sendMessageAction() {
		List<String> recipients = new LinkedList<String>();
		int[] rows = usersOnlineTable.getSelectedRows();
		// With no selection, every model row index is appended, one at a time.
		if (rows.length == 0) {
			for (int row = 0; row < usersOnlineModel.getRowCount(); row++) {
				rows = appendRow(rows, row);
			}
		}
		for (int row : rows) {
			// A user with several connections appears once: rows for alice, bob and alice give the
			// recipients alice and bob, in table order.
			String username = (String) usersOnlineModel.getValueAt(usersOnlineTable.convertRowIndexToModel(row), UsersOnlineModel.COLUMN_USERNAME);
			if (!recipients.contains(username)) {
				recipients.add(username);
			}
		}
		SendMessageDialog.showDialog(this, recipients);
	}

	/**
	 * Returns a copy one element longer with row at the end: [0, 1] plus 2 gives [0, 1, 2].
	 */
	private static int[] appendRow(int[] rows, int row) {
		int[] more = new int[rows.length + 1];
		System.arraycopy(rows, 0, more, 0, rows.length);
		more[rows.length] = row;
		return more;
	}

	/**
	 * Connects the terminal to the server of the saved connection; its address is "host" or
	 * "host:port" (port 8001 by default).
	 */
	public void makeConnection(ConnectionInfo ci) {
		String host = ci.address;
		int port = URL.DEFAULT_PORT;
		// Only an address that splits into exactly two parts is taken as host and port. "srv:9000"
		// gives host srv and port 9000. An address with no colon, or with more than one, is used
		// whole as the host with the default port.
		String[] addressParts = ci.address.split(":");
		if (addressParts.length == 2) {
			host = addressParts[0];
			try {
				port = Integer.parseInt(addressParts[1]);
			} catch (NumberFormatException e) {
				// A non-numeric port such as "srv:abc" stops here, before the current connection
				// is dropped.
				setStatusText("Invalid port in " + ci.address);
				return;
			}
		}
		// Any existing connection is closed before the new one is opened; a null password is sent
		// as an empty string.
		disconnectAction();
		ServerTerminalManager.getServerTerminalManager().connectTo(host, port, ci.username,
				ci.password == null ? "" : ci.password, GUITerminal.getGUITerminal());
	}

	/**
	 * Asks the server whether updates are available; updatesFound gets the answer.
	 * 
	 * @param reportNoUpdates whether to tell the user when there are none
	 */
	public void checkForUpdates(boolean reportNoUpdates) {
		// Stored before the request goes out because updatesFound reads it later, when the reply
		// arrives. With no terminal, nothing is sent.
		this.reportNoUpdates = reportNoUpdates;
		GUITerminal terminal = GUITerminal.getGUITerminal();
		if (terminal != null) {
			terminal.checkForUpdates();
		}
	}

	public void updatesFound(List<UpdateItem> list) {
		// A null or empty list only produces a message when the check was started with
		// reportNoUpdates true.
		if (list == null || list.isEmpty()) {
			if (reportNoUpdates) {
				JOptionPane.showMessageDialog(this, "The server is up to date.", "Server Updates",
						JOptionPane.INFORMATION_MESSAGE);
			}
			return;
		}
		StringBuilder sb = new StringBuilder("The following updates are available for the server:\n\n");
		for (UpdateItem item : list) {
			// One line per update: name and version, plus the release date when known. The item's
			// server warning follows on an indented line when it is non-empty.
			sb.append("  ").append(item.name).append(" ").append(item.version);
			if (item.releaseDate != null) {
				sb.append("  (").append(item.releaseDate).append(")");
			}
			sb.append("\n");
			if (item.serverWarningContent != null && item.serverWarningContent.length() > 0) {
				sb.append("    ").append(item.serverWarningContent).append("\n");
			}
		}
		sb.append("\nInstall them now? The server restarts afterwards.");
		int n = JOptionPane.showConfirmDialog(this, sb.toString(), "Server Updates",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (n == JOptionPane.YES_OPTION) {
			// The same list that was shown is passed on for installation.
			GUITerminal.getGUITerminal().installUpdates(list);
		}
	}

	public void installingUpdates(List<UpdateItem> list) {
		StringBuilder sb = new StringBuilder("Installing updates:");
		// A null list leaves just the prefix as the status text.
		if (list != null) {
			for (UpdateItem item : list) {
				sb.append(" ").append(item.name).append(" ").append(item.version);
			}
		}
		setStatusText(sb.toString());
	}

	public void restartingServer() {
		setStatusText("The server is restarting...");
	}

	public void prefLockReply(ServerPreferencesReplyMessage msg) {
		preferencesPanel.prefLockReply(msg);
	}

	public void setStatusText(String text) {
		statusLabel.setText(text);
	}

	public String getStatusText() {
		return statusLabel.getText();
	}

	/**
	 * Enables the server commands and every tab while connected; on disconnection the tabs clear.
	 */
	public void setConnected(boolean connected) {
		// The Connect item is not touched, so it stays usable in both states.
		disconnectItem.setEnabled(connected);
		checkUpdatesItem.setEnabled(connected);
		sendMessageButton.setEnabled(connected);
		workflowPanel.setConnected(connected);
		userUsagePanel.setConnected(connected);
		memoryUsagePanel.setConnected(connected);
		threadUsagePanel.setConnected(connected);
		debugPanel.setConnected(connected);
		preferencesPanel.setConnected(connected);
		// On disconnect, the users table and the server info text are emptied; the panels get the
		// state through their own setConnected calls above.
		if (!connected) {
			usersOnlineModel.clearAllRows();
			usersOnlineModel.fireTableDataChanged();
			serverInfoLabel.setText("");
		}
	}

	public boolean isFromGUIClient() {
		return fromGUIClient;
	}

	public WorkflowPanel getWorkflowPanel() {
		return workflowPanel;
	}

	/**
	 * The same dialog is handed back on every call.
	 */
	public ServerUtilPreferencesDialog getServerUtilPreferencesDialog() {
		// Created on first use and kept for later calls.
		if (preferencesDialog == null) {
			preferencesDialog = new ServerUtilPreferencesDialog(this);
		}
		return preferencesDialog;
	}

	public void updateActiveInstances(List<SessionRAM> sessions) {
		workflowPanel.update(sessions);
	}

	public void updateConnections(List<CommunicatorInfo> connections) {
		// The table is rebuilt from scratch on every report, and each row gets a new button whose
		// DisconnectAction carries that row's connection.
		usersOnlineModel.clearAllRows();
		for (CommunicatorInfo ci : connections) {
			JTableButton button = new JTableButton("Disconnect");
			button.addActionListener(new DisconnectAction(ci.getRemoteName(), ci.getRemotePort(), ci.getUsername(), ci));
			// The array's order is the row's column order in the model, with the button last.
			usersOnlineModel.addRow(new Object[] {
				ci.getUsername(),
				ci.getRemoteName() + " (" + ci.getRemoteIP() + ")",
				ci.getClientInterface(), ci.getClientVersion(), ci.getClientOS(),
				timeText(ci.getStartTime()), timeText(ci.getEndTime()), timeText(ci.getLastActivityTime()),
				button });
		}
		usersOnlineModel.fireTableDataChanged();
		// usersOnlineScrollPane's parent is the panel added as the Users Online tab, so this finds
		// that tab; three connections give the title Users Online (3).
		tabbedPane.setTitleAt(tabbedPane.indexOfComponent(usersOnlineScrollPane.getParent()),
				"Users Online (" + connections.size() + ")");
	}

	private static String timeText(long time) {
		// Zero or negative times show as blank; others use Date.toString in the default time zone.
		return time <= 0 ? "" : new Date(time).toString();
	}

	public void updateUserUsage(List<UserUsageItem> uuil) {
		userUsagePanel.update(uuil);
	}

	public void updateJobReport(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs) {
		debugPanel.updateJobReport(pluginJobs, gridManagerJobs, dbJobs);
	}

	public void updateMemoryUsage(ServerMemoryUsage smu) {
		memoryUsagePanel.update(smu);
	}

	public void updateThreadUsage(Integer threadCount, Integer threadPeak) {
		threadUsagePanel.update(threadCount, threadPeak);
	}

	public void updateServerPreferences(Map<String, String> prefs, String versionToken) {
		preferencesPanel.update(prefs, versionToken);
	}

	public void updateServerLogs(List<String> logs) {
		StringBuilder sb = new StringBuilder();
		// Replaces the whole log text, one entry per line.
		for (String line : logs) {
			sb.append(line).append("\n");
		}
		logsTextArea.setText(sb.toString());
		// Moving the caret to the end keeps the newest line in view.
		logsTextArea.setCaretPosition(logsTextArea.getDocument().getLength());
	}

	public void updateServerInfo(String plVersion, String osVersion) {
		// Shown at the right of the status line as version | OS.
		serverInfoLabel.setText(plVersion + "  |  " + osVersion);
	}

	public void updateDownloadXML(String sessionKey, String xml, String filename) {
		workflowPanel.downloadXMLToUserLocation(sessionKey, xml, filename);
	}
}
