/*
 * Builds an XNAT read request from the form, sends it to the pipeline server chosen in the combo
 * box, and shows the server's progress reports. readButtonAction checks the form, sends an
 * "xnatTransfer" message and remembers the request and its server. xnatParsingComplete then
 * receives each report, and cancelButtonAction sends "xnatCancel" for the same request.
 * readFinished ends a run on an error report, a finished report or a cancel: it clears the running
 * request and swaps the Read and Cancel buttons back. The server list is refilled each time the
 * tab is shown.
 */
package ui.gui.panels;

import data.file.parser.ParseXNATCatalogResponse;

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
import ui.gui.dialogs.DatabaseDialog;
import ui.gui.util.InfiniteProgressPanel;

import util.xnat.XNATParsingRequest;

/**
 * The XNAT tab of the database dialog: a connected pipeline server reads catalogs of an XNAT
 * host with the user's XNAT account and fetches their files. The host is the one the user types
 * in. The server reports the files as it reads them, or an error.
 */
public class XNATPanel extends JPanel {

    /**
     * The request sent last; non-null only while a read runs, so Cancel knows what to cancel.
     */
    private XNATParsingRequest runningRequest;
    /**
     * The server the running request went to, so the cancel goes there even if the combo selection
     * changes in the meantime.
     */
    private String runningServer;

    public XNATPanel(DatabaseDialog owner, InfiniteProgressPanel progressPanel) {
        initComponents();
        initLayout();
        initListeners();
    }

    public void refreshServers() {
        IDAPanel.fillServers(serverComboBox, servers);
    }

    public void tabActivated() {
        refreshServers();
    }

    /**
     * A report of the server on the running request: files read so far, an error, or the end.
     */
    public void xnatParsingComplete(ParseXNATCatalogResponse response) {
        // An error report shows its message and ends the run; the file list stays as it was.
        if (response.isError()) {
            statusLabel.setText(response.error);
            readFinished();
            return;
        }
        // each response lists every file fetched so far
        filesArea.setText("");
        for (String f : response.files) {
            filesArea.append(f + "\n");
        }
        // A total of 0 still gives a maximum of 1, so the bar shows empty; 3 of 12 files fills a
        // quarter of it.
        progressBar.setMaximum(Math.max(1, response.total));
        progressBar.setValue(response.completed);
        statusLabel.setText("Read " + response.completed + " of " + response.total + " files.");
        // Only a report marked finished ends the run; earlier ones just update the list and the
        // bar.
        if (response.finished) {
            readFinished();
        }
    }

    private void readButtonAction() {
        Object server = serverComboBox.getSelectedItem();
        // Nothing is selected when no server is listed.
        if (server == null) {
            statusLabel.setText("Please connect to a pipeline server first.");
            return;
        }
        // Checks run in the order server, host, catalogs; the first failing one sets the status
        // and nothing is sent.
        if (hostField.getText().trim().length() == 0) {
            statusLabel.setText("Please enter the address of the XNAT host.");
            return;
        }
        XNATParsingRequest request = new XNATParsingRequest();
        request.host = hostField.getText().trim();
        request.username = userField.getText().trim();
        request.password = new String(passwordField.getPassword());
        request.option = 1;
        // Splits on both "\n" and "\r\n"; lines are trimmed and blank ones dropped, so "a\r\n\r\n
        // b \n" gives the catalogs "a" and "b".
        for (String s : catalogsArea.getText().split("\\r?\\n")) {
            if (s.trim().length() > 0) {
                request.catalogs.add(s.trim());
            }
        }
        if (request.catalogs.isEmpty()) {
            statusLabel.setText("Please enter at least one catalog.");
            return;
        }
        // The combo box shows the map's keys; the value stored under the chosen one is what
        // sendToServer gets.
        runningServer = servers.get(server);
        runningRequest = request;
        GUIManager.getGUIManager().sendToServer(runningServer, "xnatTransfer", request);
        // Clears the results of an earlier read; Read stays disabled until readFinished, so this
        // panel runs one request at a time.
        filesArea.setText("");
        progressBar.setValue(0);
        statusLabel.setText("Reading " + request.catalogs.size() + " catalogs...");
        readButton.setEnabled(false);
        cancelButton.setEnabled(true);
    }

    private void cancelButtonAction() {
        // With nothing running, Cancel only resets the buttons.
        if (runningRequest != null) {
            GUIManager.getGUIManager().sendToServer(runningServer, "xnatCancel", runningRequest);
            statusLabel.setText("Cancelled.");
        }
        readFinished();
    }

    private void readFinished() {
        // Cleared so a later Cancel sends nothing.
        runningRequest = null;
        readButton.setEnabled(true);
        cancelButton.setEnabled(false);
    }

    private void initComponents() {
        serverLabel = ComponentFactory.label("Server:");
        serverComboBox = ComponentFactory.combobox();
        hostLabel = ComponentFactory.label("XNAT host:");
        hostField = ComponentFactory.textfield(24);
        userLabel = ComponentFactory.label("Username:");
        userField = ComponentFactory.textfield(24);
        passwordLabel = ComponentFactory.label("Password:");
        passwordField = ComponentFactory.passwordfield(24);
        catalogsLabel = ComponentFactory.label("Catalogs (one path per line):");
        catalogsArea = ComponentFactory.textarea();
        catalogsScrollPane = new JScrollPane(catalogsArea);
        catalogsScrollPane.setPreferredSize(new Dimension(480, 90));
        readButton = ComponentFactory.button("Read");
        cancelButton = ComponentFactory.button("Cancel");
        // Cancel is enabled only while a read runs.
        cancelButton.setEnabled(false);
        progressBar = new JProgressBar();
        filesArea = ComponentFactory.textarea();
        filesArea.setEditable(false);
        filesScrollPane = new JScrollPane(filesArea);
        filesScrollPane.setPreferredSize(new Dimension(480, 100));
        statusLabel = ComponentFactory.label(" ");
        statusLabel.setForeground(Color.DARK_GRAY);
    }

    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        for (Component c : new Component[] { serverLabel, serverComboBox, hostLabel, hostField, userLabel, userField,
            passwordLabel, passwordField, catalogsLabel, catalogsScrollPane, readButton, cancelButton, progressBar,
            filesScrollPane, statusLabel }) {
            add(c);
        }
        // Every field starts at the same x: the margin plus the width of hostLabel plus a gap;
        // each label is right-aligned to end dist pixels before its field.
        int fieldX = panelMargin + hostLabel.getPreferredSize().width + dist;
        Component above = null;
        JLabel[] labels = { serverLabel, hostLabel, userLabel, passwordLabel };
        Component[] fields = { serverComboBox, hostField, userField, passwordField };
        // Stacks the four label and field pairs: the first field at the top margin, each next one
        // vDist below the one above.
        for (int i = 0; i < 4; i++) {
            if (above == null) {
                layout.putConstraint(north, fields[i], panelMargin, north, this);
            } else {
                layout.putConstraint(north, fields[i], vDist, south, above);
            }
            layout.putConstraint(west, fields[i], fieldX, west, this);
            // The label sits 3 pixels below its field's top so the text lines up.
            layout.putConstraint(north, labels[i], 3, north, fields[i]);
            layout.putConstraint(east, labels[i], -dist, west, fields[i]);
            above = fields[i];
        }
        // Gives the server combo box the right edge of the host field, so both end at the same x.
        layout.putConstraint(east, serverComboBox, 0, east, hostField);
        layout.putConstraint(north, catalogsLabel, vDist, south, passwordField);
        layout.putConstraint(west, catalogsLabel, panelMargin, west, this);
        layout.putConstraint(north, catalogsScrollPane, dist, south, catalogsLabel);
        layout.putConstraint(west, catalogsScrollPane, panelMargin, west, this);
        layout.putConstraint(east, catalogsScrollPane, -panelMargin, east, this);
        layout.putConstraint(north, readButton, vDist, south, catalogsScrollPane);
        layout.putConstraint(west, readButton, panelMargin, west, this);
        layout.putConstraint(north, cancelButton, vDist, south, catalogsScrollPane);
        layout.putConstraint(west, cancelButton, dist, east, readButton);
        // The progress bar sits 4 pixels lower than the buttons, beside them, and stretches to the
        // right margin.
        layout.putConstraint(north, progressBar, 4, north, readButton);
        layout.putConstraint(west, progressBar, 2 * dist, east, cancelButton);
        layout.putConstraint(east, progressBar, -panelMargin, east, this);
        layout.putConstraint(north, filesScrollPane, vDist, south, readButton);
        layout.putConstraint(west, filesScrollPane, panelMargin, west, this);
        layout.putConstraint(east, filesScrollPane, -panelMargin, east, this);
        // The files area fills the height between the buttons and the status line, so it grows
        // with the panel.
        layout.putConstraint(south, filesScrollPane, -vDist, north, statusLabel);
        layout.putConstraint(west, statusLabel, panelMargin, west, this);
        // The status line is pinned to the bottom margin.
        layout.putConstraint(south, statusLabel, -panelMargin, south, this);
    }

    private void initListeners() {
        readButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                readButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButtonAction();
            }
        });
    }

    /**
     * Keys are the items offered in the server combo box, values what sendToServer receives; a
     * linked map keeps the order entries were added.
     */
    private Map<String, String> servers = new LinkedHashMap<String, String>();

    /**
     * Spacing in pixels: panelMargin at the panel's edges, dist between items in a row, vDist
     * between rows.
     */
    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JLabel serverLabel, hostLabel, userLabel, passwordLabel, catalogsLabel, statusLabel;
    private JComboBox serverComboBox;
    private JTextField hostField, userField;
    private JPasswordField passwordField;
    private JTextArea catalogsArea, filesArea;
    private JScrollPane catalogsScrollPane, filesScrollPane;
    private JButton readButton, cancelButton;
    private JProgressBar progressBar;

    static final long serialVersionUID = 1L;
}
