/*
 * Collects a username and password for a server connection in a modal Swing dialog and passes them
 * back to a CredentialsHandler. getCredentials is the entry point: it cancels any pending request
 * by handing it back with a null password, then stores the new request as the only row of a table
 * model whose hidden columns hold the PLConnection, the handler and the requester state, and
 * selects that row so the selection listener fills and enables the inputs. Connect copies the
 * typed credentials into the stored PLConnection and calls credentialsFound. As a NetworkListener,
 * the dialog updates row status from netConnectionStatus, unlocks the inputs after a final status,
 * remembers the password of rows that reached "Connected", removes those rows and disposes itself
 * once the table is empty. For the try-it-now server, saved guest accounts are either submitted
 * directly or offered through a guest button.
 */
package ui.gui.dialogs;

import data.URL;
import static javax.swing.SpringLayout.EAST;
import static javax.swing.SpringLayout.NORTH;
import static javax.swing.SpringLayout.SOUTH;
import static javax.swing.SpringLayout.WEST;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.CredentialsHandler;
import network.NetworkListener;
import network.PLConnection;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.GUIManager;
import ui.gui.PipelineControlBar;
import ui.gui.PipelineFrame;
import ui.gui.RemoteFileBrowser;

/**
 * Dialog for input of username and password
 */
public class ConnectionCredentialsDialog extends JDialog implements NetworkListener {

    // Current selected row (-1 = none)
    private int currRow = -1;
    /**
     * Address and saved name for the request last set up by getCredentials, which replaces it on
     * every call; removeConnectedRequests adds the typed username and password to it before
     * handing it to Userdata.
     */
    private ConnectionInfo connectionInfo;
    private JLabel instructionLabel;

    /**
     * Modal, owned by the main pipeline frame. The three init calls must run in this order,
     * because layout and listeners both use components that initComponents creates.
     */
    public ConnectionCredentialsDialog(){
        // Modal dialog
        super(PipelineFrame.getPipelineFrame(), true);

        // Gives removeConnectedRequests a non-null object even when a status event arrives before
        // any getCredentials call.
        connectionInfo = new ConnectionInfo();
        initComponents();
        initLayout();
        initListeners();
    }

    /**
     * Setup all the components
     */
    private void initComponents(){
        setTitle("Connecting...");
        panel = new JPanel();

        instructionLabel = ComponentFactory.label("Please enter your username and password for connecting to server(s) listed below:");

        topSeparator = new JSeparator();
        // The preferred width of 475 sets the width of the whole dialog: the scroll pane, the
        // other separators, the buttons and the panel's east edge are all tied to this separator's
        // east edge in initLayout.
        topSeparator.setPreferredSize(new Dimension(475,10));
        topSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE,10));

        // The model reports only two columns to the JTable, so the handler and state objects kept
        // in each row are never displayed.
        connModel = new HiddenColumnTableModel();
        connTable = new JTable(connModel);
        // With single selection, currRow always names at most one row, or -1 when nothing is
        // selected.
        connTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        connScrollPane = new JScrollPane(connTable);
        connScrollPane.setPreferredSize(new Dimension(475,100));

        middleSeparator = new JSeparator();
        middleSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE,10));

        usernameLabel = ComponentFactory.label("Username:");
        // All inputs start disabled; getCredentials or updateEnabledComponents enables them once a
        // row is selected.
        usernameLabel.setEnabled(false);
        usernameTextField = ComponentFactory.textfield(15);
        // Capping the maximum size at the preferred size keeps the field at 15 columns wide.
        usernameTextField.setMaximumSize(usernameTextField.getPreferredSize());
        usernameTextField.setEnabled(false);
        passwordLabel = ComponentFactory.label("Password:");
        passwordLabel.setEnabled(false);
        passwordField = ComponentFactory.passwordfield(15);
        passwordField.setEnabled(false);
        passwordField.setMaximumSize(passwordField.getPreferredSize());
        savePasswordCheckBox = ComponentFactory.checkbox("Save password");
        savePasswordCheckBox.setEnabled(false);

        bottomSeparator = new JSeparator();
        bottomSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE,10));
        connectButton = ComponentFactory.button("Connect");
        connectButton.setEnabled(false);
        guestButton = ComponentFactory.button("Connect As Guest");
        // The guest button and label stay hidden unless getCredentials finds a saved guest account
        // for the try-it-now server.
        guestButton.setVisible(false);
        guestLabel = ComponentFactory.label("");
        guestLabel.setVisible(false);
        guestLabel.setForeground(Color.DARK_GRAY);
        cancelButton = ComponentFactory.button("Cancel");
        // checkAndShowSaveButton decides whether this button is visible.
        saveButton = ComponentFactory.button("Save connection");
    }

    /**
     * Layout the dialog
     */
    private void initLayout(){
        // Each component is pinned by its west and north edges to the panel or to the component
        // above it, so the parts stack top to bottom with vDist gaps and a panelMargin inset.
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);

        // Add components
        panel.add(instructionLabel);
        layout.putConstraint(WEST,instructionLabel,panelMargin,WEST,panel);
        layout.putConstraint(NORTH,instructionLabel,panelMargin,NORTH,panel);

        panel.add(topSeparator);
        layout.putConstraint(WEST,topSeparator,panelMargin,WEST,panel);
        layout.putConstraint(NORTH,topSeparator,vDist,SOUTH,instructionLabel);

        panel.add(connScrollPane);
        // Sharing the top separator's east spring makes the scroll pane exactly as wide as the
        // separator.
        layout.getConstraints(connScrollPane).setConstraint(EAST,layout.getConstraint(EAST, topSeparator));
        layout.putConstraint(WEST,connScrollPane,panelMargin,WEST,panel);
        layout.putConstraint(NORTH,connScrollPane,vDist,SOUTH,topSeparator);

        panel.add(middleSeparator);
        layout.getConstraints(middleSeparator).setConstraint(EAST,layout.getConstraint(EAST, topSeparator));
        layout.putConstraint(WEST,middleSeparator,panelMargin,WEST,panel);
        layout.putConstraint(NORTH,middleSeparator,vDist,SOUTH,connScrollPane);

        panel.add(usernameLabel);
        layout.putConstraint(WEST,usernameLabel,panelMargin,WEST,panel);
        layout.putConstraint(NORTH,usernameLabel,vDist,SOUTH,middleSeparator);

        panel.add(usernameTextField);
        layout.putConstraint(WEST,usernameTextField,dist,EAST,usernameLabel);
        layout.putConstraint(NORTH,usernameTextField,vDist,SOUTH,middleSeparator);

        panel.add(guestLabel);
        // Places the guest label right of the username field, with its bottom edge dist pixels
        // above the field's bottom.
        layout.putConstraint(WEST,guestLabel,10,EAST,usernameTextField);
        layout.putConstraint(SOUTH,guestLabel,-dist,SOUTH,usernameTextField);

        panel.add(passwordLabel);
        layout.putConstraint(WEST,passwordLabel,panelMargin,WEST,panel);
        layout.putConstraint(NORTH,passwordLabel,vDist,SOUTH,usernameTextField);

        panel.add(passwordField);
        // Anchoring to usernameLabel rather than passwordLabel lines the password field up with
        // the username field.
        layout.putConstraint(WEST,passwordField,dist,EAST,usernameLabel);
        layout.putConstraint(NORTH,passwordField,vDist,SOUTH,usernameTextField);

        panel.add(bottomSeparator);
        layout.getConstraints(bottomSeparator).setConstraint(EAST,layout.getConstraint(EAST, topSeparator));
        layout.putConstraint(WEST,bottomSeparator,panelMargin,WEST,panel);
        layout.putConstraint(NORTH,bottomSeparator,vDist,SOUTH,passwordField);

        panel.add(connectButton);
        // Buttons run right to left from the separator's right edge: Connect, then Cancel, then
        // the guest button, while Save sits at the left edge.
        layout.putConstraint(EAST,connectButton,0,EAST,bottomSeparator);
        layout.putConstraint(NORTH,connectButton,vDist,SOUTH,bottomSeparator);

        panel.add(cancelButton);
        layout.putConstraint(EAST,cancelButton,-dist,WEST,connectButton);
        layout.putConstraint(NORTH,cancelButton,vDist,SOUTH,bottomSeparator);

        panel.add(guestButton);
        layout.putConstraint(EAST,guestButton,-10,WEST,cancelButton);
        layout.putConstraint(NORTH,guestButton,vDist,SOUTH,bottomSeparator);

        panel.add(saveButton);
        layout.putConstraint(WEST,saveButton,0,WEST,bottomSeparator);
        layout.putConstraint(NORTH,saveButton,vDist,SOUTH,bottomSeparator);

        // Setting the panel's own east and south springs gives pack() a preferred size that
        // encloses every component plus panelMargin.
        layout.putConstraint(EAST,panel,panelMargin,EAST,topSeparator);
        layout.putConstraint(SOUTH,panel,panelMargin,SOUTH,connectButton);

        validate();
        pack();
    }

    /**
     * Initialise listeners
     */
    private void initListeners(){
        connTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
            // Only the final event of a selection change is handled.
            if (e.getValueIsAdjusting()) return;
            // getSelectedRow returns -1 when nothing is selected, which matches the sentinel used
            // throughout.
            currRow = connTable.getSelectedRow();
            updateEnabledComponents();
            }
        });

        connectButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                connectButtonAction();
            }
        });

        guestButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                guestButtonAction();
            }
        });

        cancelButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                cancelButtonAction();
            }
        });

        saveButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                saveButtonAction();
            }
        });

        // Enter submits. Any other key re-checks the Save button, because whether a saved
        // connection exists depends on the typed username.
        usernameTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    connectButtonAction();
                }
                else {
                    checkAndShowSaveButton();
                }
            }
        });

        passwordField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    connectButtonAction();
                }
            }
        });

        // From here on the dialog receives status events for every connection, not just its own
        // rows.
        ConnectionManager.getConnectionManager().addNetworkListener(this);
    }

    /**
     * Called to start the getCredentials process
     * @param neededConnection the PLConnection (ip address, port, fqdn, username, and password)
     * @param handler the CredentialsHandler to be given the entered credentials
     * @param state the requester state passed back to the CredentialsHandler
     */
    public void getCredentials(PLConnection neededConnection,CredentialsHandler handler, Object state){
        // Cleared first so guest controls from an earlier request never stay visible for this one.
        guestButton.setVisible(false);
        guestLabel.setVisible(false);

        // Check for a duplicate request
        if(connModel.hasMatchingRow(neededConnection,handler,state)) return;

        // Builds the address as shown and saved, for example fqdn "srv" with port 9000 gives
        // "srv:9000", while the default port gives plain "srv"; netConnectionStatus splits this
        // form back on ":".
        String address;
        if(neededConnection.port == URL.DEFAULT_PORT) address = neededConnection.fqdn;
        else address = neededConnection.fqdn + ":" + neededConnection.port;

        boolean tryitnow = address.equals(Constants.tryItNowServer);
        String tryitnow_guest = "";
        List<ConnectionInfo> connections = Userdata.getUserdata().getConnections();

        // skip lets only the first saved entry for the address supply its name. The loop keeps
        // running to look for a guest username, and among several guest entries the last one wins.
        boolean skip = false;
        connectionInfo = new ConnectionInfo();
        connectionInfo.address = address;
        if (connections != null) {
            for (ConnectionInfo ci : connections) {
                if (tryitnow && ci.address.equals(address) && Constants.isGuestUsername(ci.username)) {
                    tryitnow_guest = ci.username;
                }

                // Remember the first saved connection for this address
                if (ci.address.equals(address) && !skip) {
                    // connectionInfo is reset above, so when no saved entry matches it holds
                    // this request's address and no name.
                    connectionInfo.address = ci.address;
                    connectionInfo.name = ci.name;
                    skip = true;
                }
            }
        }

        if (tryitnow) {
            // Guest username known, send the guest password
            if (Constants.isGuestUsername(neededConnection.username)) {
                // The request counter is a shared static on PipelineControlBar, also raised by
                // guestButtonAction, so at most two such guest submissions go through while it
                // stays below 2. In both cases the method returns without adding a row or changing
                // the dialog.
                if (PipelineControlBar.tryItNowNumRequests < 2) {
                    neededConnection.password = "*";
                    handler.credentialsFound(neededConnection, state);
                    PipelineControlBar.tryItNowNumRequests++;
                }
                return;
            }

            // Offer the saved guest account
            if (!tryitnow_guest.isEmpty()) {
                guestButton.setVisible(true);
                // guestRequest is only set when the state is a ConnectionRequests; otherwise it
                // stays null and guestButtonAction does nothing.
                guestRequest = null;
                if (state instanceof ConnectionManager.ConnectionRequests) {
                    guestRequest = (ConnectionManager.ConnectionRequests) state;
                }
                guestConnection = (PLConnection) neededConnection.clone();
                guestConnection.username = tryitnow_guest;
                guestHandler = handler;

                guestLabel.setVisible(true);
                guestLabel.setText("guest user available: " + tryitnow_guest);
            }
        }

        // Add the row to the table and select it
        // Requests still in the table are cancelled before being replaced.
        for(int i=0;i<connModel.getRowCount();++i){
            // The pending request is handed back with a null password, the same signal
            // cancelButtonAction uses.
            PLConnection pending = (PLConnection)connModel.getValueAt(i,connModel.COLUMN_PL_CONNECTION);
            pending.password = null;
            ((CredentialsHandler)connModel.getValueAt(i,connModel.COLUMN_CRED_HANDLER)).credentialsFound(pending, connModel.getValueAt(i,connModel.COLUMN_STATE));
        }
        connModel.removeAllRows();
        connModel.addRow(new Object[]{address,"Not Connected",neededConnection,handler,state});
        // After removeAllRows and addRow the table holds one row, so this index is 0. Selecting it
        // fires the selection listener, which sets currRow and puts the request's username in the
        // field.
        int lastRowIndex = connModel.getRowCount()-1;
        connTable.getSelectionModel().setSelectionInterval(lastRowIndex,lastRowIndex);

        // Re-enabled explicitly in case an earlier Connect left them locked with "Connecting..."
        // and "Hide" labels.
        usernameTextField.setEnabled(true);
        passwordField.setEnabled(true);
        connectButton.setEnabled(true);
        cancelButton.setText("Cancel");
        connectButton.setText("Connect");

        // Runs after the selection has filled the username field, so the check uses the request's
        // username.
        checkAndShowSaveButton();
    }

    /**
     * Used by the Connect button and by Enter in either field. It returns silently with no
     * selection, and an empty password only shows an error. The inputs stay locked until
     * netConnectionStatus reports a final status, and the row stays in the table until it is
     * "Connected" or cancelled.
     */
    private void connectButtonAction(){
        // Connect, _or_ re-authenticate
        if(this.currRow == -1) return;
        if(passwordField.getPassword().length==0){
            JOptionPane.showMessageDialog(this,"Please input your password.","Missing password",JOptionPane.ERROR_MESSAGE);
            return;
        }
        usernameTextField.setEnabled(false);
        passwordField.setEnabled(false);
        connectButton.setEnabled(false);
        connectButton.setText("Connecting...");
        cancelButton.setText("Hide");
        // The PLConnection stored in the row is the object that gets the typed credentials, so the
        // row keeps them afterwards.
        PLConnection request = (PLConnection)connModel.getValueAt(this.currRow,connModel.COLUMN_PL_CONNECTION);
        request.username = usernameTextField.getText();
        request.password = new String(passwordField.getPassword());
        Object state = connModel.getValueAt(this.currRow, connModel.COLUMN_STATE);
        CredentialsHandler handler = (CredentialsHandler)connModel.getValueAt(this.currRow, connModel.COLUMN_CRED_HANDLER);
        // The handler is called synchronously on the event thread.
        handler.credentialsFound(request, state);
    }

    /**
     * Acts only when getCredentials set all three guest fields, which needs a ConnectionRequests
     * state. It fills the fields with the guest account for display, but unlike
     * connectButtonAction it does not lock the inputs or change button labels.
     */
    private void guestButtonAction(){
        if (guestConnection != null && guestHandler != null && guestRequest != null) {
            guestConnection.password = "*";
            // Show the guest credentials
            usernameTextField.setText(guestConnection.username);
            passwordField.setText("*");

            // Important: set username to active guest account
            if (guestRequest.connections != null && !guestRequest.connections.isEmpty()) {
                // Only the first connection in the collection's iteration order gets the guest
                // username.
                guestRequest.connections.iterator().next().username = guestConnection.username;
            }

            // The handler receives the guest copy of the connection, with guestRequest as the
            // state.
            guestHandler.credentialsFound(guestConnection, guestRequest);

            PipelineControlBar.tryItNowNumRequests++;
        }
    }

    /**
     * With no selection every row is cancelled and removed. Otherwise only the selected row is,
     * and it is removed from the table before its handler is called. Cancelling means calling
     * credentialsFound with a null password.
     */
    private void cancelButtonAction(){
        if(this.currRow == -1){
            // Cancel all active requests
            int numRows = connModel.getRowCount();
            for(int i=0;i<numRows;++i){
                PLConnection request = (PLConnection)connModel.getValueAt(i,connModel.COLUMN_PL_CONNECTION);
                request.password = null;
                Object state = connModel.getValueAt(i,connModel.COLUMN_STATE);
                CredentialsHandler handler = (CredentialsHandler)connModel.getValueAt(i,connModel.COLUMN_CRED_HANDLER);
                handler.credentialsFound(request, state);
            }
            while(connModel.getRowCount()>0) connModel.removeRow(0);
        } else{
            // Cancel only the current request
            PLConnection request = (PLConnection)connModel.getValueAt(this.currRow,connModel.COLUMN_PL_CONNECTION);
            request.password = null;
            Object state = connModel.getValueAt(this.currRow,connModel.COLUMN_STATE);
            CredentialsHandler handler = (CredentialsHandler)connModel.getValueAt(this.currRow,connModel.COLUMN_CRED_HANDLER);
            connModel.removeRow(this.currRow);
            handler.credentialsFound(request, state);

        }
        // The frame's waiting list is cleared and the active remote file browser is told,
        // whichever branch ran.
        PipelineFrame.getPipelineFrame().clearWaitingRFBList();

        // If no rows are left close the dialog
        if(connModel.getRowCount()==0) this.dispose();

        // Cancel the active remoteFileBrowser
        RemoteFileBrowser activeRFB = GUIManager.getGUIManager().getActiveRemoteFileBrowser();
        if(activeRFB!=null) activeRFB.cancelledConnection();
    }

    /**
     * Opens EditConnectionDialog prefilled with the row's address and the typed username. A null
     * result changes nothing. Otherwise the new entry is added to Userdata, the frame's
     * ConnectionsDialog list is refreshed, and the button is hidden because a saved connection now
     * exists.
     */
    private void saveButtonAction(){
        if (this.currRow == -1) return;

        EditConnectionDialog ncd = new EditConnectionDialog(this,
                (String)connModel.getValueAt(this.currRow,connModel.COLUMN_ADDRESS),
                usernameTextField.getText());
        ConnectionInfo newConn = ncd.showDialog();
        if (newConn == null) return;

        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
        ConnectionsDialog connectionsDialog = mainFrame.getConnectionsDialog();
        Userdata.getUserdata().addConnection(newConn);
        connectionsDialog.populateData();
        saveButton.setVisible(false);
    }

    /**
     * Update all components depending upon the current row selection
     */
    private void updateEnabledComponents(){
        // With no selection both fields are cleared and every control, including Cancel, is
        // disabled.
        if(this.currRow == -1){
            usernameLabel.setEnabled(false);
            usernameTextField.setEnabled(false);
            usernameTextField.setText("");
            passwordLabel.setEnabled(false);
            passwordField.setEnabled(false);
            passwordField.setText("");
            savePasswordCheckBox.setEnabled(false);
            connectButton.setEnabled(false);
            cancelButton.setEnabled(false);
        } else{
            String status = (String)connModel.getValueAt(this.currRow,connModel.COLUMN_STATUS);
            // A row that is already connected needs no credentials, so every input and both
            // buttons are disabled.
            if(status.equals("Connected")){
                connectButton.setEnabled(false);
                cancelButton.setEnabled(false);
                usernameLabel.setEnabled(false);
                usernameTextField.setEnabled(false);
                passwordLabel.setEnabled(false);
                passwordField.setEnabled(false);
                savePasswordCheckBox.setEnabled(false);
            } else{
                connectButton.setEnabled(true);
                cancelButton.setEnabled(true);
                usernameLabel.setEnabled(true);
                usernameTextField.setEnabled(true);
                passwordLabel.setEnabled(true);
                passwordField.setEnabled(true);
                savePasswordCheckBox.setEnabled(true);
                // If there was a username specified it goes into the username box
                // otherwise the cursor is positioned in the username box
                PLConnection request = (PLConnection)connModel.getValueAt(this.currRow,connModel.COLUMN_PL_CONNECTION);
                String username = request.username;
                if(username == null || username.length()==0){
                    usernameTextField.setText("");
                    passwordField.setText("");
                    // invokeLater defers the focus request until the current selection event has
                    // finished being processed.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            usernameTextField.requestFocusInWindow();
                        }
                    });
                } else{
                    usernameTextField.setText(username);
                    // The password is always cleared on selection, so a typed password never
                    // carries over to another row.
                    passwordField.setText("");
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            passwordField.requestFocusInWindow();
                        }
                    });
                }
            }
        }

    }

    /**
     * Method for the Network Listener interface
     */
    public void netConnectionStatus(ConnectionStatus status){
        // Find the table row that matches the host and port of the connection status
        String hostname = status.getAddress();
        // Rows are matched by splitting the stored address on ":". A single part, as in "srv",
        // matches only a status on the default port, while "srv:9000" matches host "srv" on port
        // 9000. Every matching row gets the new status text.
        int port = status.getPort();
        int numRows = connModel.getRowCount();
        for(int i=0;i<numRows;++i){
            String[] address = ((String)connModel.getValueAt(i,connModel.COLUMN_ADDRESS)).split(":");
            if(address.length==1){
                if(hostname.equals(address[0]) && port==URL.DEFAULT_PORT){
                    connModel.setValueAt(status.getCurrentStatus(),i,connModel.COLUMN_STATUS);
                }
            } else{
                if(hostname.equals(address[0]) && port==Integer.parseInt(address[1])){
                    connModel.setValueAt(status.getCurrentStatus(),i,connModel.COLUMN_STATUS);
                }
            }
        }

        String currStatus = status.getCurrentStatus();
        // These statuses end an attempt and unlock the inputs. The check looks only at the status
        // text, whether or not any row matched above.
        if(currStatus.equals("Authentication failed") ||
                currStatus.equals("Authentication rejected") ||
                currStatus.equals("Connected") ||
                currStatus.equals("Not Connected") ||
                currStatus.equals("Handshake failed") ||
                currStatus.equals("Incompatible versions") ||
                currStatus.equals("Server not found") ||
                currStatus.equals("Bad hostname") ||
                currStatus.equals("Unknown")){
            usernameTextField.setEnabled(true);
            passwordField.setEnabled(true);
            connectButton.setEnabled(true);
            connectButton.setText("Connect");
            cancelButton.setText("Cancel");
        }

        // Runs on every status event, so an empty table also disposes the dialog on events for
        // other connections.
        removeConnectedRequests();
        if(connModel.getRowCount()==0) this.dispose();

    }

    /**
     * Remove all requests that have been connected successfully from the table
     */
    private void removeConnectedRequests(){
        // i only advances when a row is kept, and numRows shrinks on each removal, so the row that
        // shifts into slot i is checked too. For example, statuses [Connected, Connected, Not
        // Connected] remove row 0 twice, then stop at i=1 with numRows=1.
        int numRows = connModel.getRowCount();
        for(int i=0;i<numRows;){
            String status = (String)connModel.getValueAt(i,connModel.COLUMN_STATUS);
            if(status.equals("Connected")){
                // The saved username and password come from the text fields and the shared
                // connectionInfo, not from the removed row's own PLConnection.
                connectionInfo.username = usernameTextField.getText();
                connectionInfo.password = new String(passwordField.getPassword());
                Userdata.getUserdata().rememberConnectionPassword(connectionInfo);
                connModel.removeRow(i);
                --numRows;
            } else ++i;
        }
    }

    /**
     * Shows Save only when a row is selected and Userdata has no saved connection for that row's
     * address with the typed username; in every other case it is hidden.
     */
    private void checkAndShowSaveButton() {
        if (this.currRow != -1) {
            Userdata userdata = Userdata.getUserdata();
            if (!userdata.connectionExists((String)connModel.getValueAt(this.currRow,connModel.COLUMN_ADDRESS),usernameTextField.getText())) {
                saveButton.setVisible(true);
                return;
            }
        }
        saveButton.setVisible(false);
    }

    /**
     * The other NetworkListener callbacks are empty; only connection status matters here.
     */
    public void netTransferProgress(FileTransferProgress transferProgress) {}
    public void netOpFailed(ProblemReply prob) {}
    public void netFileCheckResponse(FileCheck fileCheck) {}
    public void netConnectionsList(List<CommunicatorInfo> connections) {}
    public void netFoundConnection(String commID, CommunicatorInfo commInfo){}
    public void netDirListing(DirListing dirListing){}

    /**
     * Used to store the requests in the table, modified version to not display some columns
     */
    public class HiddenColumnTableModel extends AbstractTableModel{
        public HiddenColumnTableModel(){
            this.tableData = new ArrayList<List<Object>>();
        }

        public int getRowCount(){
            return this.tableData.size();
        }

        public int getColumnCount(){
            return 2; // Number of visible columns
        }

        public Object getValueAt(int rowIndex,int columnIndex){
            if(rowIndex>this.tableData.size()) throw new ArrayIndexOutOfBoundsException(rowIndex);
            // Column indexes up to 4 are accepted even though getColumnCount reports 2; this is
            // how the hidden columns are reached.
            if(columnIndex>4) throw new ArrayIndexOutOfBoundsException(columnIndex);
            return this.tableData.get(rowIndex).get(columnIndex);
        }

        public void setValueAt(Object aValue,int rowIndex,int columnIndex){
            if(rowIndex>this.tableData.size()) throw new ArrayIndexOutOfBoundsException(rowIndex);
            if(columnIndex>4) throw new ArrayIndexOutOfBoundsException(columnIndex);
            this.tableData.get(rowIndex).set(columnIndex,aValue);
            // The cell-updated event makes the JTable repaint the status that netConnectionStatus
            // writes.
            fireTableCellUpdated(rowIndex,columnIndex);
        }

        public void addRow(Object[] row){
            // Any row array without exactly five elements throws.
            if(row.length!=5) throw new ArrayIndexOutOfBoundsException("Incorrect number of elements ("+row.length+") in array.");
            List<Object> rowList = new ArrayList<Object>();
            // Copying into a new ArrayList means setValueAt never writes back into the caller's
            // array.
            rowList.addAll(Arrays.asList(row));
            this.tableData.add(rowList);
            int newRow = this.tableData.size()-1;
            fireTableRowsInserted(newRow,newRow);
        }

        public void removeRow(int row){
            if(row>this.tableData.size()) throw new ArrayIndexOutOfBoundsException(row);
            this.tableData.remove(row);
            // The deletion event lets the JTable adjust its selection, which can fire the
            // selection listener and change currRow.
            fireTableRowsDeleted(row,row);
        }

        public void removeAllRows(){
            int numRows = this.tableData.size();
            if(numRows>0){
                this.tableData.clear();
                // One event covers rows 0 to numRows-1. The guard avoids firing an event with the
                // range 0 to -1 when the table is already empty.
                fireTableRowsDeleted(0,numRows-1);
            }
        }

        /**
         * Names all five columns, although the JTable only asks for the first two.
         */
        public String getColumnName(int column){
            switch(column){
                case 0:
                    return "Address";
                case 1:
                    return "Status";
                case 2:
                    return "Pipeline Connection";
                case 3:
                    return "Credentials Handler";
                case 4:
                    return "Requester State";
                default:
                    throw new ArrayIndexOutOfBoundsException(column);
            }
        }

        public Class getColumnClass(int column){
            switch(column){
                case 0:
                    return String.class;
                case 1:
                    return String.class;
                case 2:
                    return PLConnection.class;
                case 3:
                    return CredentialsHandler.class;
                case 4:
                    return Object.class;
                default:
                    throw new ArrayIndexOutOfBoundsException(column);
            }
        }

        public boolean isCellEditable(int rowIndex,int columnIndex){
            // Every cell is read-only; rows change only through addRow, setValueAt and the remove
            // methods.
            return false;
        }

        /**
         * Compares by identity (==) across all three values, so a distinct but equal PLConnection
         * does not count as a duplicate.
         */
        public boolean hasMatchingRow(PLConnection request, CredentialsHandler handler, Object state){
            int numRows = getRowCount();
            for(int i=0;i<numRows;++i){
                if(request==getValueAt(i,COLUMN_PL_CONNECTION) && handler==getValueAt(i,COLUMN_CRED_HANDLER) && state==getValueAt(i,COLUMN_STATE))
                    return true;
            }
            return false;
        }

        List<List<Object>> tableData;

        /**
         * The column indexes are instance fields, so the dialog reaches them through connModel.
         */
        public final int COLUMN_ADDRESS = 0;
        public final int COLUMN_STATUS = 1;
        public final int COLUMN_PL_CONNECTION = 2;
        public final int COLUMN_CRED_HANDLER = 3;
        public final int COLUMN_STATE = 4;
        static final long serialVersionUID = 1L;
    }

    /**
     * Replaced by a new separator in initComponents before it is used.
     */
    private JSeparator topSeparator = new JSeparator();

    private JScrollPane connScrollPane;
    private JTable connTable;
    private HiddenColumnTableModel connModel;

    private JSeparator middleSeparator;

    private JLabel usernameLabel;
    private JTextField usernameTextField;
    private JLabel guestLabel;
    private JLabel passwordLabel;
    private JPasswordField passwordField;
    private JCheckBox savePasswordCheckBox;

    private JSeparator bottomSeparator;

    private JButton connectButton;
    private JButton cancelButton;
    private JButton guestButton;
    private JButton saveButton;

    private JPanel panel;
    private SpringLayout layout;

    /**
     * dist is the horizontal gap between neighbouring components, vDist the vertical gap between
     * rows, and panelMargin the inset from the panel's edges.
     */
    private final int dist = 5;
    private final int vDist = 8;
    private final int panelMargin = 20;
    private final String west = WEST;
    private final String east = EAST;
    private final String north = NORTH;
    private final String south = SOUTH;

    /**
     * Set by getCredentials only when it offers a guest account, and left as they are by later
     * requests that offer none; guestButtonAction reads all three.
     */
    private CredentialsHandler guestHandler;
    private PLConnection guestConnection;
    private ConnectionManager.ConnectionRequests guestRequest;

    static final long serialVersionUID = 1L;
}
