/*
 * Keeps one dialog per client that merges the session lists of several servers and shows them in a
 * read-only table. Showing the dialog or pressing Refresh clears the per-server map and sends one
 * list request; each server's reply enters through sessionsReceived, replaces that server's entry,
 * and the merged list is rebuilt through reconnectSessionsChanged. The sessions field and the
 * table rows share one order, which is how reconnectSelected and selectionChanged map a selected
 * row to its session. Reconnect sends a message naming the selected session's key, communicator ID
 * and filename.
 */
package ui.gui.dialogs;

import data.URL;
import entity.ram.SessionRAM;

import execution.message.GetReconnectWorkflowXMLMessage;
import execution.message.ListExecutionSessionsMessage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import ui.common.ReconnectWorkflowSession;
import ui.gui.ComponentFactory;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.common.listeners.ReconnectSessionsListener;
import ui.gui.listeners.DialogListener;
import ui.gui.table.LiveConnectionsModel;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

/**
 * The workflow sessions that the connected servers hold for the user, running or finished. A
 * session not open in a window can be reconnected: the server sends the workflow back and it
 * opens with its execution status. Refresh asks the servers for their sessions again.
 */
public class ActiveSessionsDialog extends JDialog implements ReconnectSessionsListener {

    /**
     * The order here must match the order of values in each row built by reconnectSessionsChanged.
     */
    private static final String[] COLUMNS = { "Workflow", "Server", "User", "Started", "Finished", "Status" };

    /**
     * Created on first request; the method is synchronized so two threads cannot build two
     * dialogs.
     */
    private static ActiveSessionsDialog activeSessionsDialog;

    /**
     * Replaced, not changed in place, on each update; index i is table row i.
     */
    private List<ReconnectWorkflowSession> sessions = new ArrayList<ReconnectWorkflowSession>();
    /**
     * Keyed by communicator ID, which can be null for sessions run in this program; a
     * LinkedHashMap takes a null key and keeps the order in which servers answered.
     */
    private Map<String, List<ReconnectWorkflowSession>> sessionsByServer = new LinkedHashMap<String, List<ReconnectWorkflowSession>>();

    /**
     * The one sessions window of the client.
     */
    public static synchronized ActiveSessionsDialog getActiveSessionsDialog() {
        if (activeSessionsDialog == null) {
            activeSessionsDialog = new ActiveSessionsDialog();
        }
        return activeSessionsDialog;
    }

    private ActiveSessionsDialog() {
        super(PipelineFrame.getPipelineFrame());
        initComponents();
        initLayout();
        initListeners();
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * Shows the sessions, newest first.
     */
    public void reconnectSessionsChanged(List<ReconnectWorkflowSession> reconnectWorkflowSessions) {
        // Copied, so the sort below leaves the caller's list untouched.
        sessions = new ArrayList<ReconnectWorkflowSession>(reconnectWorkflowSessions);
        // Sorting by start time and then reversing gives newest first.
        Collections.sort(sessions, ReconnectWorkflowSession.START_TIME_SORT);
        Collections.reverse(sessions);

        // All rows are cleared and rebuilt from the sorted list, so rows and sessions stay
        // index-aligned.
        tableModel.setRowCount(0);
        for (ReconnectWorkflowSession s : sessions) {
            String status;
            // The first matching test wins: an open session shows Open even if paused, and a
            // session with an end time is Finished only when it is not open, paused or backlogged.
            if (s.isOpen()) {
                status = "Open";
            } else if (s.isPaused()) {
                status = "Paused";
            } else if (s.isBacklogged()) {
                status = "Backlogged";
            } else if (s.getEndTime() > 0) {
                status = "Finished";
            } else {
                status = "Running";
            }
            tableModel.addRow(new Object[] { s.getFilename(), s.getServerAddress(), s.getUser(),
                formatTime(s.getStartTime()), formatTime(s.getEndTime()), status });
        }
        // For example 1 gives "1 session", 0 or 3 give "0 sessions" and "3 sessions".
        infoLabel.setText(sessions.size() + (sessions.size() == 1 ? " session" : " sessions"));
        // Re-checks the Reconnect button against the rebuilt list.
        selectionChanged();
    }

    /**
     * A server's answer to requestSessions: its sessions replace the ones it sent before. A
     * session already open in a window is marked open.
     */
    public void sessionsReceived(String communicatorID, List<SessionRAM> serverSessions) {
        // no connection: the sessions run in this program
        String address = communicatorID == null ? "localhost" : communicatorID;
        LiveConnectionsModel live = PipelineFrame.getPipelineFrame().getConnectionsDialog().getLiveConnectionsModel();
        int row = live.getRowByCommunicatorID(communicatorID);
        // When the live connections model has a row for this communicator, its address column
        // replaces the ID as the address.
        if (row != -1) {
            address = (String) live.getValueAt(row, live.ADDRESS_INDEX);
        }
        String host = address;
        int port = URL.DEFAULT_PORT;
        // Splits at the last colon: "host:8080" gives host "host" and port 8080, "host" keeps the
        // default port, and a colon at index 0 is not taken as a separator.
        int colon = address.lastIndexOf(':');
        if (colon > 0) {
            try {
                port = Integer.parseInt(address.substring(colon + 1));
                // The host is cut only after the port parses, so "host:abc" leaves the whole
                // string as host with the default port.
                host = address.substring(0, colon);
            } catch (NumberFormatException e) {
                // Not a port; the whole address is the host.
            }
        }

        // Session IDs of every workflow tab in every frame; a listed session whose ID is here is
        // marked open, which disables Reconnect for it.
        Set<String> open = new HashSet<String>();
        for (PipelineFrame frame : GUIManager.getGUIManager().getPLFrames()) {
            WorkflowArea area = frame.getWorkflowArea();
            for (int i = 0; i < area.getTabCount(); i++) {
                WorkflowGUI w = area.getWorkflowAt(i);
                if (w != null && w.getSessionId() != null) {
                    open.add(w.getSessionId());
                }
            }
        }

        List<ReconnectWorkflowSession> list = new ArrayList<ReconnectWorkflowSession>();
        // A null reply list still records an empty entry, so that server's earlier sessions are
        // dropped.
        if (serverSessions != null) {
            for (SessionRAM session : serverSessions) {
                ReconnectWorkflowSession rws = new ReconnectWorkflowSession(session, host, port, communicatorID, false);
                rws.setIsOpen(open.contains(session.getId()));
                list.add(rws);
            }
        }
        // A second reply from the same communicator overwrites its earlier list instead of adding
        // to it.
        sessionsByServer.put(communicatorID, list);

        // The merged list covers every server that has answered since the last request.
        List<ReconnectWorkflowSession> all = new ArrayList<ReconnectWorkflowSession>();
        for (List<ReconnectWorkflowSession> l : sessionsByServer.values()) {
            all.addAll(l);
        }
        reconnectSessionsChanged(all);
    }

    /**
     * Asks every connected server for the user's sessions; the replies come back through
     * sessionsReceived.
     */
    public void requestSessions() {
        // Cleared before asking, so a server that no longer answers has no sessions in the next
        // merged list; the table itself keeps its rows until a reply arrives.
        sessionsByServer.clear();
        GUIManager guiManager = GUIManager.getGUIManager();
        guiManager.sendWorkflowMessage(new ListExecutionSessionsMessage(guiManager.getName(), "ExecutionManager",
                guiManager.getName(), null));
        infoLabel.setText("Asking the servers for their sessions...");
    }

    @Override
    public void setVisible(boolean b) {
        // Requests only on the change from hidden to shown, so a repeated setVisible(true) sends
        // nothing.
        if (b && !isVisible()) {
            requestSessions();
        }
        super.setVisible(b);
    }

    private void reconnectSelected() {
        int row = sessionsTable.getSelectedRow();
        // Guards against a selection that no longer fits the session list.
        if (row < 0 || row >= sessions.size()) {
            return;
        }
        ReconnectWorkflowSession s = sessions.get(row);
        GUIManager guiManager = GUIManager.getGUIManager();
        guiManager.sendWorkflowMessage(new GetReconnectWorkflowXMLMessage(guiManager.getName(), "ExecutionManager",
                s.getSessionKey(), s.getCommunicatorID(), guiManager.getName(), s.getFilename()));
        infoLabel.setText("Reconnecting to " + s.getFilename() + "...");
    }

    private void selectionChanged() {
        int row = sessionsTable.getSelectedRow();
        // Enabled only for a valid row whose session is not already open in a window.
        reconnectButton.setEnabled(row >= 0 && row < sessions.size() && !sessions.get(row).isOpen());
    }

    private static String formatTime(long millis) {
        // Zero or negative times, such as the end time of a session still running, show as an
        // empty cell.
        if (millis <= 0) {
            return "";
        }
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    private void initComponents() {
        setTitle("Active Sessions");
        tableModel = new DefaultTableModel(COLUMNS, 0) {
            static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // No cell is editable, so the table only displays and selects.
                return false;
            }
        };
        sessionsTable = new JTable(tableModel);
        // One selected row at a time, which reconnectSelected turns into one session.
        sessionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane = new JScrollPane(sessionsTable);
        scrollPane.setPreferredSize(new Dimension(640, 220));
        infoLabel = ComponentFactory.label(" ");
        refreshButton = ComponentFactory.button("Refresh");
        reconnectButton = ComponentFactory.button("Reconnect");
        // Stays disabled until selectionChanged finds a valid row whose session is not open.
        reconnectButton.setEnabled(false);
    }

    private void initLayout() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttons.add(refreshButton);
        buttons.add(reconnectButton);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(infoLabel, BorderLayout.WEST);
        bottom.add(buttons, BorderLayout.EAST);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
        getContentPane().add(panel);
        pack();
    }

    private void initListeners() {
        DialogListener dialogListener = new DialogListener(this);
        addKeyListener(dialogListener);
        sessionsTable.addKeyListener(dialogListener);
        sessionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips the events fired while a selection is still being dragged.
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            }
        });
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requestSessions();
            }
        });
        reconnectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reconnectSelected();
            }
        });
    }

    /**
     * Created in initComponents, which the constructor calls before initLayout and initListeners
     * use them.
     */
    private DefaultTableModel tableModel;
    private JTable sessionsTable;
    private JScrollPane scrollPane;
    private JLabel infoLabel;
    private JButton refreshButton;
    private JButton reconnectButton;

    static final long serialVersionUID = 1L;
}
