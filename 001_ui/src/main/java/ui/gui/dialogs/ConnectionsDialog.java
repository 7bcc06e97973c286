/*
 * Swing dialog with two tables: one for live network connections and one for saved connections,
 * where the user can create, edit, remove, sort and connect saved entries. Saved rows are loaded
 * from Userdata by populateData, and flushData writes the whole table back after every change. The
 * dialog registers as a NetworkListener, so netConnectionStatus moves live rows through the
 * handshaking, authenticating, connected and failed states and keeps the saved table's status
 * column and the Connect button in step. The header sort handler, the selection listener and the
 * status callbacks share state through numClicks, colClicked, isSorting and connectionRequests.
 */
package ui.gui.dialogs;

import data.URL;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.NetworkListener;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.PipelineControlBar;
import ui.gui.PipelineFrame;
import ui.gui.actions.DisconnectNetworkConnectionAction;
import ui.gui.animation.ConnectionsDialogAnimator;
import ui.gui.listeners.DialogListener;
import ui.gui.table.JTableButton;
import ui.gui.table.LiveConnectionsModel;
import ui.gui.table.OSXTableCellRenderer;
import ui.gui.table.SavedConnectionsModel;

import util.NativeCalls;

/**
 * Receives connection status callbacks from ConnectionManager and shows them in the live table
 * while managing the user's saved connection list.
 */
public class ConnectionsDialog extends JDialog implements NetworkListener {

    /**
     * The steps run in a fixed order because each one uses what the previous one built. Layout
     * needs the components, listeners attach to the laid-out panel, and population fills models
     * created in initComponents.
     */
    public ConnectionsDialog() {
        super(PipelineFrame.getPipelineFrame());

        // Stored first so that anonymous listeners, where this refers to the listener itself, can
        // still reach the dialog.
        connectionsDialog = this;

        initComponents();
        initLayout();
        initListeners();
        populateData();

        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * Only name, address and username are copied into the edit dialog. The usage-stats and status
     * cells of the row are left as they were.
     */
    private void editButtonAction() {
        int row = savedConnectionsTable.getSelectedRow();
        if (row != -1) {
        	ConnectionInfo conn = new ConnectionInfo();
        	conn.name = (String) savedConnectionsModel.getValueAt(row, savedConnectionsModel.NAME_INDEX);
        	conn.address = (String) savedConnectionsModel.getValueAt(row, savedConnectionsModel.ADDRESS_INDEX);
        	conn.username = (String) savedConnectionsModel.getValueAt(row, savedConnectionsModel.USERNAME_INDEX);
        	
            // A null result from showDialog means the edit was abandoned, so the row and Userdata
            // stay unchanged.
            EditConnectionDialog ecd = new EditConnectionDialog(this, conn);
        	conn = ecd.showDialog();

            if (conn != null) {
                // The sort arrow is cleared because the edited values may no longer match the
                // order the header claims.
                removeTableArrowIcon();
                repaint();
                savedConnectionsModel.setValueAt(conn.name, row, savedConnectionsModel.NAME_INDEX);
                savedConnectionsModel.setValueAt(conn.address, row, savedConnectionsModel.ADDRESS_INDEX);
                savedConnectionsModel.setValueAt(conn.username, row, savedConnectionsModel.USERNAME_INDEX);
                // Rewrites the entire saved list in Userdata from the table, not just this row.
                flushData();
            }
        }
    }

    /**
     * Variant used when the caller already holds a ConnectionInfo rather than a selected row.
     */
    private void editButtonAction(ConnectionInfo conn) {
        // The row is located by the original address and username before the dialog opens, because
        // the user may change both.
        int row = savedConnectionsModel.getRowIndex(conn.address, conn.username);
        EditConnectionDialog ecd = new EditConnectionDialog(this, conn);
        conn = ecd.showDialog();

        if (conn != null) {
            savedConnectionsModel.setValueAt(conn.name, row, savedConnectionsModel.NAME_INDEX);
            savedConnectionsModel.setValueAt(conn.address, row, savedConnectionsModel.ADDRESS_INDEX);
            savedConnectionsModel.setValueAt(conn.username, row, savedConnectionsModel.USERNAME_INDEX);
            flushData();
        }
    }

    /**
     * Starts a connection for the selected saved row. Progress is reported later through
     * netConnectionStatus, not by a return value.
     */
    private void connectButtonAction() {
        int row = savedConnectionsTable.getSelectedRow();
        
        if (row != -1) {
        	String address = (String) savedConnectionsModel.getValueAt(row, savedConnectionsModel.ADDRESS_INDEX);
            String username = (String) savedConnectionsModel.getValueAt(row, savedConnectionsModel.USERNAME_INDEX);
            // The table holds no password fields, so the full record is fetched from Userdata. A
            // row missing from Userdata is only logged.
            ConnectionInfo connectionInfo = Userdata.getUserdata().getConnection(address, username);
            
            if (connectionInfo == null) {
                System.err.println("Couldn't find following connection in userdata. Address:" + address + " Username: "
                        + username);
                return;
            }
                         
            String password = null;
                        
            // A remembered password is used without prompting. The button is disabled at once so a
            // second click cannot queue a duplicate request.
            if (connectionInfo.hasPassword) {
            	password = connectionInfo.password;
            	connectButton.setEnabled(false);
            } else {
                PasswordPromptDialog ppd = new PasswordPromptDialog(PipelineFrame.getPipelineFrame(), address, username);            	
                ppd.toFront();
                
                // A guest user on the try-it-now server skips the prompt with the password "*"
                // while the shared counter in PipelineControlBar is below 2. The third such
                // request therefore shows the prompt.
                if (address.equals(Constants.tryItNowServer) && Constants.isGuestUsername(username) && 
                		PipelineControlBar.tryItNowNumRequests < 2) {
                	password = "*";
                	PipelineControlBar.tryItNowNumRequests++;
                } else {
                	// place the password prompt relative to this dialog
                	Point location = connectionsDialog.getLocation();
                    // The prompt is placed at the horizontal middle and one third of the way down
                    // the dialog. For a dialog at (100,100) sized 600x450, that is (400,250).
                    location.x += (connectionsDialog.getWidth()/2);
                    location.y += (connectionsDialog.getHeight()/3);
                    ppd.setLocation(location);
                    
                    password = ppd.showDialog();
                }
                
                if (password != null) {
                	// A saved entry with an empty username takes the name typed into the prompt,
                	// and Userdata is updated before the password is remembered.
                	if ((username == null) || (username.length() == 0)) {
                		username = ppd.getUsername();
                		Userdata.getUserdata().updateConnectionInfoUsername(connectionInfo, username);
                	}
                	connectButton.setEnabled(false);
                	connectionInfo.password = password;
                	connectionInfo.username = username;
                	// The password is stored with the connection, so later attempts take the
                	// hasPassword path unless it is forgotten after a rejected login.
                	Userdata.getUserdata().rememberConnectionPassword(connectionInfo);
                } else {
                	// A cancelled prompt drops any pending request key for this address, so a
                	// later attempt is not treated as a duplicate.
                	connectionRequests.remove(connectionInfo.address);
                }
            }
            
               
            if (password != null) {            	
            	// The address text may carry a port after a colon. "host:9001" gives host "host"
            	// and port 9001, while "host" keeps URL.DEFAULT_PORT.
            	String addressParts[] = address.split(":");
            	String fqdn = addressParts[0];
            	int port = URL.DEFAULT_PORT;

            	// A non-numeric port only prints the exception and keeps the default port. An
            	// address with more than one colon also keeps the default port, because the split
            	// then yields more than two parts.
            	if (addressParts.length == 2) {
            		try {
            			port = Integer.parseInt(addressParts[1]);
            		} catch (Exception ex) {
            			ex.printStackTrace();
            		}
            	}

            	ConnectionManager cm = ConnectionManager.getConnectionManager();

            	// The last argument is passed as null. The result is not used here, because every
            	// state change comes back through netConnectionStatus.
            	cm.getConnection(fqdn, port, username, password, null);
            }
        }
    }

    /**
     * Persists the saved table exactly as shown, so the current sort order becomes the stored
     * order in Userdata.
     */
    public void flushData() {
        Userdata userdata = Userdata.getUserdata();

        // Each ConnectionInfo built here carries only name, address, username and the usage-stats
        // flag. The status column is display-only and is not saved.
        int numConnections = savedConnectionsModel.getRowCount();
        List<ConnectionInfo> allConnections = new ArrayList<ConnectionInfo>(numConnections);

        for (int i = 0; i < numConnections; i++) {
            ConnectionInfo connInfo = new ConnectionInfo();

            connInfo.name = (String) savedConnectionsModel.getValueAt(i, savedConnectionsModel.NAME_INDEX);
            connInfo.address = (String) savedConnectionsModel.getValueAt(i, savedConnectionsModel.ADDRESS_INDEX);
            connInfo.username = (String) savedConnectionsModel.getValueAt(i, savedConnectionsModel.USERNAME_INDEX);
            // The model holds the flag as the text "true" or "false", so it is parsed back here.
            // Any other text becomes false.
            connInfo.sendUsageStats = Boolean.parseBoolean((String) savedConnectionsModel.getValueAt(i,
                    savedConnectionsModel.USAGE_STATS_INDEX));

            allConnections.add(connInfo);
        }

        userdata.setConnections(allConnections);
    }

    public LiveConnectionsModel getLiveConnectionsModel() {
        return liveConnectionsModel;
    }

    private void initComponents() {
        setTitle("Connections");

        panel = new JPanel();

        // The live table's model columns are read by index in netConnectionStatus: the disconnect
        // button, the communicator ID, and column 5 for a timestamp.
        liveConnectionsModel = new LiveConnectionsModel();
        // Cell selection is enabled because clicking a single cell is what triggers the button
        // renderers below.
        liveConnectionsTable = new JTable(liveConnectionsModel);
        liveConnectionsTable.setCellSelectionEnabled(true);
        liveConnectionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        Font font = liveConnectionsTable.getFont();
        // Both tables use the table's default font family at plain 11 point.
        liveConnectionsTable.setFont(FontManager.getInstance().getFont(font.getName(), Font.PLAIN, 11));

        liveConnectionsScrollPane = new JScrollPane(liveConnectionsTable);
        liveConnectionsScrollPane.setPreferredSize(new Dimension(550, 150));
        liveConnectionsScrollPane.setBorder(BorderFactory.createTitledBorder("Active Connections"));
        liveConnectionsScrollPane.setBackground(panel.getBackground());

        savedConnectionsModel = new SavedConnectionsModel();
        // The anonymous subclass only replaces header creation, so that clicks on the header sort
        // the saved connections.
        savedConnectionsTable = new JTable(savedConnectionsModel) {
                static final long serialVersionUID = 1L;

                protected JTableHeader createDefaultTableHeader()
                {
                        JTableHeader defaultTableHeader = new JTableHeader(columnModel);
                        defaultTableHeader.addMouseListener(new MouseListener()
                        {
                                public void mouseClicked(MouseEvent event)
                                {
                                        // Raised while the rows are rebuilt so the selection
                                        // listener ignores the selection changes caused by
                                        // clearing and re-adding rows.
                                        isSorting = true;
                                        Point p = event.getPoint();
                                        // The clicked view column is mapped to its model index, so
                                        // sorting still targets the right field after a user drags
                                        // columns around.
                                        int index = columnModel.getColumnIndexAtX(p.x);
                                        int realIndex = columnModel.getColumn(index).getModelIndex();
                                        
                                        // The status column is not sortable. The flag is reset
                                        // before returning so selection events are not suppressed
                                        // afterwards.
                                        if (realIndex == savedConnectionsModel.STATUS_INDEX) { isSorting = false; return; }
                                        
                                        TableColumnModel colModel = savedConnectionsTable.getColumnModel();
                                        removeArrowIcon(colModel);

                                        // Switching columns restarts the count. Odd counts sort
                                        // ascending and even counts reverse the order. Clicking
                                        // Address once gives 1 and ascending, clicking it again
                                        // gives 2 and descending.
                                        if (colClicked != realIndex) {
                                                numClicks = 0;
                                                colClicked = realIndex;
                                        }
                                        numClicks++;

                                        // Sorting reads numClicks, so the increment above must
                                        // happen first.
                                        sortSavedConnectionsByColumn(realIndex);

                                        // Windows headers get plain letters and other platforms
                                        // get triangle glyphs. An odd click count shows the up
                                        // marker and an even count the down marker.
                                        String arrowIcon;
                                        if (Constants.isWindows) {
                                        	if (numClicks % 2 == 0) arrowIcon = "v";
                                        	else arrowIcon = "^";
                                        } else {
                                        	if (numClicks % 2 == 0) arrowIcon = "\u25BD";
                                        	else arrowIcon = "\u25B3";
                                        }
                                        // The arrow is appended after two spaces. removeArrowIcon
                                        // has already stripped the old arrows, so markers never
                                        // pile up on one header.
                                        String s = colModel.getColumn(index).getHeaderValue().toString();
                                        colModel.getColumn(index).setHeaderValue(s + "  " + arrowIcon);

                                        repaint();
                                        isSorting = false;
                                }

                                public void mousePressed(MouseEvent event) {}
                                public void mouseReleased(MouseEvent event) {}
                                public void mouseEntered(MouseEvent event) {}
                                public void mouseExited(MouseEvent event) {}
                        });

                        return defaultTableHeader;
                }
        };
        savedConnectionsTable.setCellSelectionEnabled(true);
        savedConnectionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        savedConnectionsTable.setFont(FontManager.getInstance().getFont(font.getName(), Font.PLAIN, 11));

        savedConnectionsScrollPane = new JScrollPane(savedConnectionsTable);
        savedConnectionsScrollPane.setPreferredSize(new Dimension(550, 150));
        savedConnectionsScrollPane.setBorder(BorderFactory.createTitledBorder("Saved Connections"));
        savedConnectionsScrollPane.setBackground(panel.getBackground());

        // Three alignment variants are built per platform. On OS X the OSXTableCellRenderer type
        // is used instead of the default renderer.
        TableCellRenderer leftJustifiedRenderer = null;
        TableCellRenderer centerJustifiedRenderer = null;
        TableCellRenderer rightJustifiedRenderer = null;

		 if (Constants.isOSX) {
			 leftJustifiedRenderer = new OSXTableCellRenderer();
			 OSXTableCellRenderer tcr = new OSXTableCellRenderer();
			 tcr.setHorizontalAlignment(JLabel.CENTER);
			 centerJustifiedRenderer = tcr;
			 tcr = new OSXTableCellRenderer();
			 tcr.setHorizontalAlignment(JLabel.RIGHT);
			 rightJustifiedRenderer = tcr;
		 } else {
			 leftJustifiedRenderer = new DefaultTableCellRenderer();
			 DefaultTableCellRenderer tcr = new DefaultTableCellRenderer(); 
			 tcr.setHorizontalAlignment(JLabel.CENTER);
			 centerJustifiedRenderer = tcr;
			 tcr = new DefaultTableCellRenderer(); 
			 tcr.setHorizontalAlignment(JLabel.RIGHT);
			 rightJustifiedRenderer = tcr;		 
		 }

        TableColumnModel liveTCM = liveConnectionsTable.getColumnModel();
        // Live columns 0 to 2 are aligned by position: left, right, then center.
        liveTCM.getColumn(0).setCellRenderer(leftJustifiedRenderer);
        liveTCM.getColumn(1).setCellRenderer(rightJustifiedRenderer);
        liveTCM.getColumn(2).setCellRenderer(centerJustifiedRenderer);
        // Live rows store JButton objects in this column, so a renderer that returns the button
        // itself is required.
        liveTCM.getColumn(liveConnectionsModel.DISCONNECT_INDEX).setCellRenderer(new DisconnectButtonCellRenderer());

        TableColumnModel savedTCM = savedConnectionsTable.getColumnModel();
        savedTCM.getColumn(savedConnectionsModel.NAME_INDEX).setCellRenderer(leftJustifiedRenderer);
        savedTCM.getColumn(savedConnectionsModel.ADDRESS_INDEX).setCellRenderer(leftJustifiedRenderer);
        savedTCM.getColumn(savedConnectionsModel.USERNAME_INDEX).setCellRenderer(centerJustifiedRenderer);
        savedTCM.getColumn(savedConnectionsModel.STATUS_INDEX).setCellRenderer(centerJustifiedRenderer);

        newButton = ComponentFactory.button("New");
        editButton = ComponentFactory.button("Edit");
        // Edit, Remove and Connect start disabled and are enabled by the selection listener once a
        // saved row is selected.
        editButton.setEnabled(false);
        removeButton = ComponentFactory.button("Remove");
        removeButton.setEnabled(false);
        connectButton = ComponentFactory.button("Connect");
        connectButton.setEnabled(false);
        helpButton = ComponentFactory.button("Help");
        helpButton.setEnabled(true);

        cda = new ConnectionsDialogAnimator(this);
    }

    /**
     * Sorts the list returned by Userdata and rebuilds the table from it. Unknown column indexes,
     * such as status, return without touching the table.
     */
    private void sortSavedConnectionsByColumn(int col_index) {
            Userdata userdata = Userdata.getUserdata();
            List<ConnectionInfo> allConnections = userdata.getConnections();

            // Index -1 and the name column use ConnectionInfo's natural ordering.
            if ((col_index == -1) || (col_index == savedConnectionsModel.NAME_INDEX)) { // default field is name
                    Collections.sort(allConnections);
            }
            else {
                    Comparator<ConnectionInfo> comparator = null;
                    if (col_index == savedConnectionsModel.ADDRESS_INDEX) comparator = ConnectionInfo.ADDRESS_SORT;
                    else if (col_index == savedConnectionsModel.USERNAME_INDEX) comparator = ConnectionInfo.USERNAME_SORT;
                    else return;
                    Collections.sort(allConnections, comparator);
            }

            // Even click counts reverse the ascending result to give a descending order.
            if (numClicks % 2 == 0) {
                    Collections.reverse(allConnections);
            }

            // populateSavedConnections moves primary-server entries to the top and sorts them in
            // their natural order. They therefore stay first and ascending even when the rest is
            // reversed.
            savedConnectionsModel.clearAllRows();
            populateSavedConnections(allConnections);
    }

    private void initLayout() {
        // SpringLayout with 12-pixel outer margins. The saved pane sits 12 pixels below the live
        // pane.
        layout = new SpringLayout();
        getContentPane().add(panel);
        panel.setLayout(layout);

        panel.add(liveConnectionsScrollPane);
        layout.putConstraint(SpringLayout.WEST, liveConnectionsScrollPane, 12, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, liveConnectionsScrollPane, 12, SpringLayout.NORTH, panel);

        panel.add(savedConnectionsScrollPane);
        // The saved pane's east edge is tied to the live pane's, so both tables have the same
        // width.
        layout.getConstraints(savedConnectionsScrollPane).setConstraint(SpringLayout.EAST,
                layout.getConstraint(SpringLayout.EAST, liveConnectionsScrollPane));
        layout.putConstraint(SpringLayout.WEST, savedConnectionsScrollPane, 12, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, savedConnectionsScrollPane, 12, SpringLayout.SOUTH,
                liveConnectionsScrollPane);

        panel.add(connectButton);
        layout.putConstraint(SpringLayout.EAST, connectButton, 0, SpringLayout.EAST, savedConnectionsScrollPane);
        layout.putConstraint(SpringLayout.NORTH, connectButton, 8, SpringLayout.SOUTH, savedConnectionsScrollPane);

        panel.add(removeButton);
        // The buttons are chained right to left below the saved pane: Connect flush right, Remove
        // 24 pixels to its left, then Edit and New 8 pixels apart. Help sits alone on the left.
        layout.putConstraint(SpringLayout.EAST, removeButton, -24, SpringLayout.WEST, connectButton);
        layout.putConstraint(SpringLayout.NORTH, removeButton, 8, SpringLayout.SOUTH, savedConnectionsScrollPane);

        panel.add(editButton);
        layout.putConstraint(SpringLayout.EAST, editButton, -8, SpringLayout.WEST, removeButton);
        layout.putConstraint(SpringLayout.NORTH, editButton, 8, SpringLayout.SOUTH, savedConnectionsScrollPane);

        panel.add(newButton);
        layout.putConstraint(SpringLayout.EAST, newButton, -8, SpringLayout.WEST, editButton);
        layout.putConstraint(SpringLayout.NORTH, newButton, 8, SpringLayout.SOUTH, savedConnectionsScrollPane);

        panel.add(helpButton);
        layout.putConstraint(SpringLayout.WEST, helpButton, 8, SpringLayout.WEST, panel);
        layout.putConstraint(SpringLayout.NORTH, helpButton, 8, SpringLayout.SOUTH, savedConnectionsScrollPane);

        // The panel's south and east edges are set 12 pixels past the bottom button row and the
        // live pane, so pack can size the dialog to its contents.
        layout.getConstraints(panel).setConstraint(SpringLayout.SOUTH,
                Spring.sum(Spring.constant(12), layout.getConstraint(SpringLayout.SOUTH, removeButton)));
        layout.getConstraints(panel).setConstraint(SpringLayout.EAST,
                Spring.sum(Spring.constant(12), layout.getConstraint(SpringLayout.EAST, liveConnectionsScrollPane)));

        validate();
        pack();
    }

    private void initListeners() {
        // Without this registration no status callbacks arrive and the live table stays empty.
        ConnectionManager.getConnectionManager().addNetworkListener(this);
        // Key events go to whichever component has focus, so the same DialogListener is attached
        // to the dialog, every direct child of the panel, and both tables.
        DialogListener dl = new DialogListener(this);
        addKeyListener(dl);

        Component[] allComps = panel.getComponents();

        for (int i = 0; i < allComps.length; i++) {
            allComps[i].addKeyListener(dl);
        }

        liveConnectionsTable.addKeyListener(dl);
        savedConnectionsTable.addKeyListener(dl);

        savedConnectionsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                 // Intermediate drag events and the changes caused by a sort rebuild are skipped.
                 if (!e.getValueIsAdjusting() && !isSorting) {
                        int selectedRow = savedConnectionsTable.getSelectedRow();

                        if (selectedRow == -1) {
                                editButton.setEnabled(false);
                                removeButton.setEnabled(false);
                                connectButton.setEnabled(false);
                        }
                        else {
                                editButton.setEnabled(true);
                                removeButton.setEnabled(true);
                                // Connect is not simply enabled. It depends on whether the
                                // selected entry is already live and connected.
                                updateConnectButtonAction(selectedRow);
                        }
                  }
            }
        });

        newButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) { newButtonAction(); }
        });

        editButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) { editButtonAction(); }
        });

        connectButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) { connectButtonAction(); }
        });

        removeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                        int row = savedConnectionsTable.getSelectedRow();
                        String name = (String) savedConnectionsModel.getValueAt(row, savedConnectionsModel.NAME_INDEX);
                        // A confirmation dialog with the application icon is shown. Only YES
                        // removes the row. Closing the confirmation matches neither case, so
                        // nothing is removed.
                        int result = JOptionPane.showConfirmDialog(
                                        connectionsDialog,
                                        "Do you want to delete \"" + name + "\" from saved connections?",
                                        "Delete from saved connections",
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE,
                                        new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png"))
                        );

                        switch (result) {
                                case JOptionPane.YES_OPTION:
                                        if (row != -1) {
                                                // The row is removed from the model and then the
                                                // whole list is written back to Userdata.
                                                savedConnectionsModel.removeRow(row);
                                                flushData();
                                        }
                                        break;
                                case JOptionPane.NO_OPTION:
                                        break;
                        }
                }
        });

        helpButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) { helpButtonAction(); }
        });
    }

    /**
     * Connect is disabled only when the live table has a row for this address and username and the
     * saved status reads Connected. An entry that is still handshaking has a live row but a Not
     * Connected status, so Connect stays enabled.
     */
    private void updateConnectButtonAction(int selectedRow) {
            String address = (String) savedConnectionsModel.getValueAt(selectedRow, savedConnectionsModel.ADDRESS_INDEX);
            String username = (String) savedConnectionsModel.getValueAt(selectedRow, savedConnectionsModel.USERNAME_INDEX);
            String status = (String) savedConnectionsModel.getValueAt(selectedRow, savedConnectionsModel.STATUS_INDEX);
            int rowIndex = liveConnectionsModel.getRowByHostnameAndUsername(address, username);

            if (rowIndex > -1 && status.equals(CONNECTED)) {
                    connectButton.setEnabled(false);
            }
            else {
                    connectButton.setEnabled(true);
            }
    }

    /**
     * Passing null opens the edit dialog empty, to create a new entry.
     */
    private void newButtonAction() {
        EditConnectionDialog ncd = new EditConnectionDialog(this, null);
        ConnectionInfo newConn = ncd.showDialog();

        if (newConn != null) {
            removeTableArrowIcon();
            repaint();
            // New entries are appended at the bottom as Not Connected. flushData then stores them
            // in that position.
            savedConnectionsModel.addRow(new Object[] { newConn.name, newConn.address, newConn.username,
                    NOT_CONNECTED, Boolean.toString(newConn.sendUsageStats) });
            flushData();
        }
    }

    /**
     * Opens the help page for this dialog in the system browser.
     */
    private void helpButtonAction() {
        NativeCalls.openBrowser(Constants.getHelpURL(this));
    }

    /**
     * Replaces the saved rows with Userdata's list and starts an empty pending-request list. The
     * constructor calls it, so connectionRequests is non-null from construction on.
     */
    public final void populateData() {
        Userdata userdata = Userdata.getUserdata();
        List<ConnectionInfo> allConnections = userdata.getConnections();

        savedConnectionsModel.clearAllRows();
        populateSavedConnections(allConnections);

        connectionRequests = new LinkedList<String>();
    }

    /**
     * Builds the table in two passes: entries for the primary server first, in natural order, then
     * all others in their incoming order.
     */
    private void populateSavedConnections(List<ConnectionInfo> allConnections) {
        List<ConnectionInfo> primaryServerCIs = new LinkedList<ConnectionInfo>();
        List<ConnectionInfo> otherCIs = new LinkedList<ConnectionInfo>();
        // The full list is copied so primary entries can be removed from the copy without altering
        // the caller's list.
        otherCIs.addAll(allConnections);

        // connections to the primary server are listed first
        for (ConnectionInfo conn : allConnections) {
            // For input [B, P2, P1, C], where the P entries have the primary address, the table
            // shows P1, P2, B, C.
            if (conn.address.equals("pipeline-primary.example")) {
                primaryServerCIs.add(conn);
            }
        }
        Collections.sort(primaryServerCIs);

        for (ConnectionInfo conn : primaryServerCIs) {
            otherCIs.remove(conn);
            addRowToSavedConnectionsTable(conn);
        }

        for (ConnectionInfo conn : otherCIs) {
            addRowToSavedConnectionsTable(conn);
        }
    }

    /**
     * Adds one saved row, with its status taken from the main window's control bar.
     */
    private void addRowToSavedConnectionsTable(ConnectionInfo conn) {
            PipelineControlBar controlBar = PipelineFrame.getPipelineFrame().getControlBar();
            String statusString = NOT_CONNECTED;
            // Before the control bar exists, every row is shown as Not Connected.
            if (controlBar != null) {
                    if (controlBar.connectionIsConnected(conn)) {
                        statusString = CONNECTED;
                    }
            }

            // The usage-stats flag is stored as text, which flushData parses back.
            savedConnectionsModel.addRow(new Object[] { conn.name, conn.address, conn.username, statusString,
                                                        Boolean.toString(conn.sendUsageStats) });
    }

    /**
     * Dispatches on the status text. The early branches create or update live rows. The later
     * branches finish, remove or mark them failed, and also release pending request keys and
     * update the Connect button.
     */
    public void netConnectionStatus(ConnectionStatus status) {
        String currStatus = status.getCurrentStatus();

        // The displayed address includes the port only when it differs from the default, for
        // example "host:9001" versus "host".
        if (currStatus.equals("Handshaking")) {
            String address;
            // The disconnect action is attached now, but the button stays disabled, so it cannot
            // fire until the Connected branch enables it.
            if (!status.getPort().equals(URL.DEFAULT_PORT))
            	address = status.getAddress() + ":" + status.getPort();
            else
            	address = status.getAddress();

            JButton disconnectButton = new JTableButton("Handshaking");
            disconnectButton.setEnabled(false);
            disconnectButton.addActionListener(new DisconnectNetworkConnectionAction(
            										status.getAddress(),
            										status.getPort(),
                                                    status.getUsername()));

        	// A new live row leaves the second column blank and the timestamp null. An existing
        	// row for the same host and user is reused, and only its communicator ID is replaced
        	// so later callbacks, which look rows up by ID, find it.
        	int rowIndex = liveConnectionsModel.getRowByHostnameAndUsername(address, status.getUsername());
            if (rowIndex == -1) {
            	liveConnectionsModel.addRow(new Object[] { address,
                                                       "",
                                                       status.getUsername(),
                                                       disconnectButton,
                                                       status.getCommunicatorID(),
                                                       null });
            } else {
            	// reuse the existing row for this host and user
            	liveConnectionsModel.setValueAt(status.getCommunicatorID(), rowIndex, liveConnectionsModel.COMMUNICATOR_ID_INDEX);
            }
        } else if (currStatus.equals("Handshake done") || currStatus.equals("Authenticating")
                || currStatus.equals("Authentication done")) {
            // Callbacks for unknown communicator IDs are ignored. Otherwise the button text shows
            // the current stage.
            int row = liveConnectionsModel.getRowByCommunicatorID(status.getCommunicatorID());
            if (row == -1) return;
            JTableButton button = (JTableButton) liveConnectionsModel.getValueAt(row, liveConnectionsModel.DISCONNECT_INDEX);
            button.setText(currStatus);
            liveConnectionsModel.setValueAt(button, row, liveConnectionsModel.DISCONNECT_INDEX);
        } else if (currStatus.equals("Connected")) {
                // The live row is found by communicator ID. The saved row is found by address,
                // port and username, which can fail for entries that are not saved.
                int liveRow = liveConnectionsModel.getRowByCommunicatorID(status.getCommunicatorID());
                int savedRow = savedConnectionsModel.getRowIndex(status.getAddress(), status.getPort(), status.getUsername());
                
                if (liveRow == -1) {
                    return;
                }

                // Column 5 was left null at handshake and now receives the connect time in
                // milliseconds.
                liveConnectionsModel.setValueAt(new Long(System.currentTimeMillis()), liveRow, 5);

                JTableButton disconnectButton = (JTableButton) liveConnectionsModel.getValueAt(liveRow,
                        liveConnectionsModel.DISCONNECT_INDEX);
                disconnectButton.setEnabled(true);
                disconnectButton.setText("Disconnect");

                // If the user is looking at this saved entry, Connect is disabled so the same
                // connection is not opened twice.
                int selectedRow = savedConnectionsTable.getSelectedRow();
                if (selectedRow == savedRow) {
                        connectButton.setEnabled(false);
                }

                liveConnectionsModel.setValueAt(disconnectButton, liveRow, liveConnectionsModel.DISCONNECT_INDEX);

                // Only saved entries get the Connected status. An unsaved connection just keeps
                // its live row.
                if (savedRow > -1) {
                    savedConnectionsModel.setValueAt(CONNECTED, savedRow, savedConnectionsModel.STATUS_INDEX);
                }
        } else if (currStatus.equals(NOT_CONNECTED) || currStatus.equals("Broken Connection")) {
                // Both rows must exist. Otherwise the callback is ignored and the live row, if
                // any, stays.
                int liveRow = liveConnectionsModel.getRowByCommunicatorID(status.getCommunicatorID());
                int savedRow = savedConnectionsModel.getRowIndex(status.getAddress(), status.getPort(), status.getUsername());                

                if (liveRow == -1 || savedRow == -1) {
                        return;
                }

                // The live row is removed first. The pending key is formatted as the host alone
                // for the default port and host:port otherwise.
                liveConnectionsModel.removeRow(liveRow);

                if (status.getPort().intValue() == URL.DEFAULT_PORT) {
                	connectionRequests.remove(status.getAddress());
                } else {
                	connectionRequests.remove(status.getAddress() + ":" + Integer.toString(status.getPort()));
                }

                // Connect is enabled again if this entry is selected, and its saved status
                // reverts.
                int selectedRow = savedConnectionsTable.getSelectedRow();
                if (selectedRow == savedRow) {
                        connectButton.setEnabled(true);
                }
                savedConnectionsModel.setValueAt(NOT_CONNECTED, savedRow, savedConnectionsModel.STATUS_INDEX);
        } else if (currStatus.equals("Bad hostname") || currStatus.equals("Server not found")) {
            // A failed lookup adds a new live row without checking for an existing one. It has a
            // disabled button showing the error and a timestamp.
            String address;
            if (!status.getPort().equals(URL.DEFAULT_PORT))
            	address = status.getAddress() + ":" + status.getPort();
            else
            	address = status.getAddress();

            JButton connectionFailedButton = new JTableButton(currStatus);
            connectionFailedButton.setEnabled(false);

            // The pending key is released so the user can retry the same address.
            if (status.getPort().intValue() == URL.DEFAULT_PORT) {
                connectionRequests.remove(status.getAddress());
            } else {
                connectionRequests.remove(status.getAddress() + ":" + Integer.toString(status.getPort()));
            }

            liveConnectionsModel.addRow(new Object[] { address,
                                                       "",
                                                       status.getUsername(),
                                                       connectionFailedButton,
                                                       status.getCommunicatorID(),
                                                       new Long(System.currentTimeMillis()) });

            // Connect is re-enabled regardless of which saved row is selected.
            connectButton.setEnabled(true);

        } else if (currStatus.equals("Authentication rejected") || currStatus.equals("Authentication failed") ||
                    currStatus.equals("Incompatible versions") || currStatus.equals("Handshake failed")) {
                // Handles failures after a live row was created at handshake. Unknown IDs are
                // ignored.
                int row = liveConnectionsModel.getRowByCommunicatorID(status.getCommunicatorID());
                if (row == -1) return;

                if (status.getPort().intValue() == URL.DEFAULT_PORT) {
                    connectionRequests.remove(status.getAddress());
                } else {
                    connectionRequests.remove(status.getAddress() + ":" + Integer.toString(status.getPort()));
                }
                
                // Only authentication failures discard the remembered password, so the next
                // attempt goes through the prompt. Version and handshake failures keep it.
                if (currStatus.equals("Authentication rejected") || currStatus.equals("Authentication failed")) {	    	
                	String addressAndPort = status.getAddress();
                	if (status.getPort().intValue() != URL.DEFAULT_PORT)
                		addressAndPort = status.getAddress() + ":" + status.getPort();

                	// the connection was rejected, we need to discard the password
                	Userdata.getUserdata().forgetPassword(addressAndPort, status.getUsername());
                }
                                
                // The failure time goes into the same column 5 as a successful connect time.
                liveConnectionsModel.setValueAt(new Long(System.currentTimeMillis()), row, 5);

                JTableButton button = (JTableButton) liveConnectionsModel.getValueAt(row,
                        liveConnectionsModel.DISCONNECT_INDEX);
                button.setText(currStatus);
                // The button becomes a disabled label showing the failure reason.
                button.setEnabled(false);

                liveConnectionsModel.setValueAt(button, row, liveConnectionsModel.DISCONNECT_INDEX);

                connectButton.setEnabled(true);
        }
    }

    /**
     * The remaining NetworkListener callbacks are left empty: this dialog reacts only to
     * connection status.
     */
    public void netTransferProgress(FileTransferProgress transferProgress) {}
    public void netOpFailed(ProblemReply prob) {}
    public void netFileCheckResponse(FileCheck fileCheck) {}
    public void netConnectionsList(List<CommunicatorInfo> connections) {}
    public void netFoundConnection(String commID, CommunicatorInfo commInfo) {}
    public void netDirListing(DirListing dirListing) {}

        /**
         * Strips sort markers from every header, so at most one column shows an arrow after a
         * click.
         */
        private void removeArrowIcon(TableColumnModel colModel)
        {
                for (int i=0; i<colModel.getColumnCount(); i++) {
                        String s = colModel.getColumn(i).getHeaderValue().toString();

                        // On Windows, only a trailing " v" or " ^" is cut, then the text is
                        // trimmed. "Address  ^" becomes "Address".
                        if (Constants.isWindows) {
                                if (s.endsWith(" v") || s.endsWith(" ^")) s = s.substring(0, s.length() - 1).trim();
                        }
                        else
                        {
                                // On other platforms, both triangle glyphs are removed wherever
                                // they appear, then the text is trimmed.
                                s = s.replaceAll("\u25BD", "").trim();  // Unicode code point U+25BD is a down-triangle
                                s = s.replaceAll("\u25B3", "").trim();  // Unicode code point U+25B3 is an up-hollow-triangle
                        }

                        colModel.getColumn(i).setHeaderValue(s);
                }
        }

    /**
     * Lets edit and new actions clear the arrow after they change the rows.
     */
    public void removeTableArrowIcon() {
            removeArrowIcon(savedConnectionsTable.getColumnModel());
    }

    private String north = "North";
    private String south = "South";
    private String west = "West";
    private String east = "East";

    /**
     * Returns the stored JButton itself as the cell's component, and turns selecting its cell into
     * the click.
     */
    private class DisconnectButtonCellRenderer implements TableCellRenderer {
            static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                // The value must be a JButton, which both live-row branches store in this column.
                JButton button = (JButton) value;
                button.setFont(table.getFont());

                // Rendering a selected, enabled button starts the disconnect. Disabling it first
                // stops later repaints of the still-selected cell from firing it again.
                if (isSelected && button.isEnabled()) {
                    button.setText("Disconnecting...");
                    button.setEnabled(false);
                    // Invokes the first listener, the DisconnectNetworkConnectionAction attached
                    // at handshake, with a null event.
                    button.getActionListeners()[0].actionPerformed(null);
                }

                return button;
            }
    }

    /**
     * Same click-by-selection pattern for a connect button, keyed by the saved row's address text.
     */
    private class ConnectButtonCellRenderer implements TableCellRenderer {
            static final long serialVersionUID = 1L;

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int column) {
                    JButton button = (JButton) value;
                    button.setFont(table.getFont());

                    String address = (String) savedConnectionsModel.getValueAt(row, savedConnectionsModel.ADDRESS_INDEX);

                    if (isSelected && button.isEnabled()) {
                        button.setEnabled(false);
                        // Selection is cleared so the cell does not stay in the state that
                        // triggers the action.
                        table.getSelectionModel().clearSelection();

                        // connectionRequests blocks a second request for an address already
                        // pending. The status branches release it when the attempt ends.
                        if (!connectionRequests.contains(address)) {
                            connectionRequests.add(address);
                            button.getActionListeners()[0].actionPerformed(null);
                        }

                        // Re-enabling is deferred to a later pass of the event queue rather than
                        // done during rendering.
                        SwingUtilities.invokeLater(new DepressButton(button, row));
                    }

                    return button;
            }
    };

    /**
     * Runnable that waits 200 milliseconds and then enables the given button again.
     */
    public class DepressButton implements Runnable {

            private JButton button;
            private int row;

            public DepressButton(JButton button, int row) {
                    this.button = button;
                    this.row = row;
            }

            /**
             * An interruption only prints the trace. The button is still re-enabled.
             */
            public void run() {
                    try {
                            Thread.sleep(200);
                    } catch (InterruptedException ex) {
                            ex.printStackTrace();
                    }

                    button.setEnabled(true);
            }
    }

    private JPanel panel;
    private SpringLayout layout;
    private JScrollPane liveConnectionsScrollPane;
    private JTable liveConnectionsTable;
    private LiveConnectionsModel liveConnectionsModel;

    private JScrollPane savedConnectionsScrollPane;
    private JTable savedConnectionsTable;
    private SavedConnectionsModel savedConnectionsModel;

    private ConnectionsDialogAnimator cda;

        /**
         * Clicks on the current sort column. Odd means ascending and even means descending.
         */
        private int numClicks = 0;
        /**
         * Model index of the last header clicked. -1 means no column has been clicked yet.
         */
        private int colClicked = -1;
        /**
         * Raised during a header-triggered rebuild so the selection listener leaves the buttons
         * alone.
         */
        private boolean isSorting = false;

    private JButton newButton;
    private JButton removeButton;
    private JButton editButton;
    private JButton connectButton;
    private JButton helpButton;

    static final long serialVersionUID = 1L;

    /**
     * Also compared with the status text from the network layer in netConnectionStatus, so this
     * text must match it.
     */
    private final String NOT_CONNECTED = "Not Connected";
    /**
     * Written to the saved status column and compared with it in updateConnectButtonAction.
     */
    private final String CONNECTED = "Connected";

    /**
     * Pending connection keys: the host alone for the default port, host:port otherwise. Reset to
     * empty by populateData.
     */
    private List<String> connectionRequests;
    
    /**
     * Self-reference for use inside anonymous listeners, such as the confirmation dialog's parent
     * and the password prompt placement.
     */
    private ConnectionsDialog connectionsDialog;
}
