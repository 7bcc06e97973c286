/*
 * Collects a target server, an IDA account and a list of series, then sends the server an account
 * message followed by a transfer request through the GUI manager. fillServers builds the server
 * choices from the live-connections table as a map from address to communicator ID, and the
 * download action looks the chosen address up there. While a transfer runs, runningRequest holds
 * it, Download is disabled and Cancel enabled. idaFileCompleted advances the progress bar and file
 * list, and downloadFinished restores the buttons on the last file, an error or a cancel. idaError
 * and idaFileCompleted are the public entry points for the server's reports.
 */
package ui.gui.panels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.DatabaseDialog;
import ui.gui.table.JTableButton;
import ui.gui.table.LiveConnectionsModel;
import ui.gui.util.InfiniteProgressPanel;

import util.ida.IDABrokerRenewMessage;
import util.ida.IDAErrorEvent;
import util.ida.IDAFileCompletedEvent;
import util.ida.IDATransferRequest;

/**
 * The IDA tab of the database dialog: downloads image series from an IDA archive onto a connected
 * pipeline server, which fetches them with the user's IDA account. Each series is given as
 * "seriesId:collection". The server reports each file as it completes, or an error.
 */
public class IDAPanel extends JPanel {

    /**
     * Non-null only between a started download and downloadFinished; Cancel sends it back only
     * while it is set.
     */
    private IDATransferRequest runningRequest;
    /**
     * Communicator ID of the server the latest download went to; it is not cleared when the
     * download ends.
     */
    private String runningServer;

    public IDAPanel(DatabaseDialog owner, InfiniteProgressPanel progressPanel) {
        initComponents();
        initLayout();
        initListeners();
    }

    /**
     * The IDA account, for the server that keeps the user's IDA session alive.
     */
    public IDABrokerRenewMessage getIDARenewMessage() {
        // Built fresh from the fields on each call, so it reflects what is typed now; the
        // password's char array becomes a String.
        IDABrokerRenewMessage message = new IDABrokerRenewMessage();
        message.idaUseremail = emailField.getText().trim();
        message.idaPassword = new String(passwordField.getPassword());
        return message;
    }

    public void idaError(IDAErrorEvent event) {
        // An error ends the download: the buttons are restored and runningRequest is cleared.
        statusLabel.setText(event.getMessage());
        downloadFinished();
    }

    public void idaFileCompleted(IDAFileCompletedEvent event) {
        // The maximum is floored at 1 so a total of 0 never leaves the bar with a zero range. For
        // example, completed 3 of total 10 shows 3/10 and "Downloaded 3 of 10 files.".
        progressBar.setMaximum(Math.max(1, event.getTotal()));
        progressBar.setValue(event.getCompleted());
        filesArea.append(event.getPath() + "\n");
        statusLabel.setText("Downloaded " + event.getCompleted() + " of " + event.getTotal() + " files.");
        // Only the event flagged as last ends the download; earlier ones just advance the bar.
        if (event.isLast()) {
            downloadFinished();
        }
    }

    /**
     * Lists the connected servers again.
     */
    public void refreshServers() {
        // Reuses the panel's own servers map, which fillServers empties and refills.
        fillServers(serverComboBox, servers);
    }

    public void tabActivated() {
        refreshServers();
    }

    /**
     * Puts the connected servers (address to communicator ID) into the combo box.
     */
    static void fillServers(JComboBox comboBox, Map<String, String> servers) {
        // The current choice is saved first because removeAllItems drops it, and it is set again
        // afterwards.
        Object selected = comboBox.getSelectedItem();
        // The map and the combo box are emptied together, so addresses of closed connections leave
        // both.
        servers.clear();
        comboBox.removeAllItems();
        LiveConnectionsModel live = PipelineFrame.getPipelineFrame().getConnectionsDialog().getLiveConnectionsModel();
        for (int i = 0; i < live.getRowCount(); i++) {
            Object button = live.getValueAt(i, live.DISCONNECT_INDEX);
            // A row whose button offers Disconnect is a connection that is up.
            if (button instanceof JTableButton && "Disconnect".equals(((JTableButton) button).getText())) {
                String address = (String) live.getValueAt(i, live.ADDRESS_INDEX);
                // A repeated address overwrites the earlier communicator ID in the map.
                servers.put(address, (String) live.getValueAt(i, live.COMMUNICATOR_ID_INDEX));
                comboBox.addItem(address);
            }
        }
        if (selected != null) {
            comboBox.setSelectedItem(selected);
        }
    }

    private void downloadButtonAction() {
        Object server = serverComboBox.getSelectedItem();
        // The checks run in the order server, account, series, and each stops with a message
        // before anything is sent.
        if (server == null) {
            statusLabel.setText("Please connect to a pipeline server first.");
            return;
        }
        if (emailField.getText().trim().length() == 0 || passwordField.getPassword().length == 0) {
            statusLabel.setText("Please enter your IDA e-mail and password.");
            return;
        }
        IDATransferRequest request = new IDATransferRequest();
        request.username = emailField.getText().trim();
        request.password = new String(passwordField.getPassword());
        request.option = 1;
        // Splits on any run of whitespace, commas or semicolons, so "123:A, 456:B\n789:C" gives
        // three series. Empty tokens, such as one produced by leading whitespace, are dropped by
        // the check below.
        for (String s : seriesArea.getText().split("[\\s,;]+")) {
            if (s.trim().length() > 0) {
                request.seriesIdCollections.add(s.trim());
            }
        }
        if (request.seriesIdCollections.isEmpty()) {
            statusLabel.setText("Please enter at least one series, as seriesId:collection.");
            return;
        }
        // The combo box holds addresses; the map turns the chosen one into the communicator ID
        // that both messages go to.
        runningServer = servers.get(server);
        runningRequest = request;
        GUIManager guiManager = GUIManager.getGUIManager();
        // The account message is sent before the transfer request, both to the same server.
        guiManager.sendToServer(runningServer, "idaUserps", getIDARenewMessage());
        guiManager.sendToServer(runningServer, "idaTransfer", request);
        // Output from an earlier download is cleared only once the new request has gone out.
        filesArea.setText("");
        progressBar.setValue(0);
        statusLabel.setText("Downloading " + request.seriesIdCollections.size() + " series...");
        // Download stays disabled until downloadFinished, so this panel starts at most one
        // transfer at a time.
        downloadButton.setEnabled(false);
        cancelButton.setEnabled(true);
    }

    private void cancelButtonAction() {
        // Nothing is sent when no download is running, but the buttons are still reset.
        if (runningRequest != null) {
            GUIManager.getGUIManager().sendToServer(runningServer, "idaCancel", runningRequest);
            statusLabel.setText("Download cancelled.");
        }
        downloadFinished();
    }

    private void downloadFinished() {
        // Clearing the request makes a later Cancel send nothing.
        runningRequest = null;
        downloadButton.setEnabled(true);
        cancelButton.setEnabled(false);
    }

    private void initComponents() {
        serverLabel = ComponentFactory.label("Server:");
        serverComboBox = ComponentFactory.combobox();
        emailLabel = ComponentFactory.label("IDA e-mail:");
        emailField = ComponentFactory.textfield(24);
        passwordLabel = ComponentFactory.label("Password:");
        passwordField = ComponentFactory.passwordfield(24);
        seriesLabel = ComponentFactory.label("Series (seriesId:collection, one per line):");
        seriesArea = ComponentFactory.textarea();
        seriesScrollPane = new JScrollPane(seriesArea);
        seriesScrollPane.setPreferredSize(new Dimension(480, 110));
        downloadButton = ComponentFactory.button("Download");
        cancelButton = ComponentFactory.button("Cancel");
        cancelButton.setEnabled(false);
        progressBar = new JProgressBar();
        filesArea = ComponentFactory.textarea();
        filesArea.setEditable(false);
        filesScrollPane = new JScrollPane(filesArea);
        filesScrollPane.setPreferredSize(new Dimension(480, 110));
        statusLabel = ComponentFactory.label(" ");
        statusLabel.setForeground(Color.DARK_GRAY);
    }

    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        for (Component c : new Component[] { serverLabel, serverComboBox, emailLabel, emailField, passwordLabel,
            passwordField, seriesLabel, seriesScrollPane, downloadButton, cancelButton, progressBar, filesScrollPane,
            statusLabel }) {
            add(c);
        }
        // All three fields share one x: the margin plus the e-mail label's preferred width plus a
        // gap. Each label is then right-aligned against its field.
        int fieldX = panelMargin + emailLabel.getPreferredSize().width + dist;
        Component above = null;
        JLabel[] labels = { serverLabel, emailLabel, passwordLabel };
        Component[] fields = { serverComboBox, emailField, passwordField };
        for (int i = 0; i < 3; i++) {
            // The first field hangs from the top margin, and each later one sits below the field
            // before it.
            if (above == null) {
                layout.putConstraint(north, fields[i], panelMargin, north, this);
            } else {
                layout.putConstraint(north, fields[i], vDist, south, above);
            }
            layout.putConstraint(west, fields[i], fieldX, west, this);
            // Each label sits 3 pixels below its field's top.
            layout.putConstraint(north, labels[i], 3, north, fields[i]);
            layout.putConstraint(east, labels[i], -dist, west, fields[i]);
            above = fields[i];
        }
        // The server combo's right edge follows the e-mail field's, so both end at the same point.
        layout.putConstraint(east, serverComboBox, 0, east, emailField);
        layout.putConstraint(north, seriesLabel, vDist, south, passwordField);
        layout.putConstraint(west, seriesLabel, panelMargin, west, this);
        layout.putConstraint(north, seriesScrollPane, dist, south, seriesLabel);
        layout.putConstraint(west, seriesScrollPane, panelMargin, west, this);
        layout.putConstraint(east, seriesScrollPane, -panelMargin, east, this);
        layout.putConstraint(north, downloadButton, vDist, south, seriesScrollPane);
        layout.putConstraint(west, downloadButton, panelMargin, west, this);
        layout.putConstraint(north, cancelButton, vDist, south, seriesScrollPane);
        layout.putConstraint(west, cancelButton, dist, east, downloadButton);
        // The bar sits on the button row, 4 pixels below the Download button's top.
        layout.putConstraint(north, progressBar, 4, north, downloadButton);
        layout.putConstraint(west, progressBar, 2 * dist, east, cancelButton);
        layout.putConstraint(east, progressBar, -panelMargin, east, this);
        layout.putConstraint(north, filesScrollPane, vDist, south, downloadButton);
        layout.putConstraint(west, filesScrollPane, panelMargin, west, this);
        layout.putConstraint(east, filesScrollPane, -panelMargin, east, this);
        // The file list stretches between the button row and the status line, which is pinned to
        // the bottom margin.
        layout.putConstraint(south, filesScrollPane, -vDist, north, statusLabel);
        layout.putConstraint(west, statusLabel, panelMargin, west, this);
        layout.putConstraint(south, statusLabel, -panelMargin, south, this);
    }

    private void initListeners() {
        downloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                downloadButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButtonAction();
            }
        });
    }

    /**
     * Address to communicator ID for each connection that was up at the last refresh; refilled by
     * fillServers and read by the download action.
     */
    private Map<String, String> servers = new LinkedHashMap<String, String>();

    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JLabel serverLabel, emailLabel, passwordLabel, seriesLabel, statusLabel;
    private JComboBox serverComboBox;
    private JTextField emailField;
    private JPasswordField passwordField;
    private JTextArea seriesArea, filesArea;
    private JScrollPane seriesScrollPane, filesScrollPane;
    private JButton downloadButton, cancelButton;
    private JProgressBar progressBar;

    static final long serialVersionUID = 1L;
}
