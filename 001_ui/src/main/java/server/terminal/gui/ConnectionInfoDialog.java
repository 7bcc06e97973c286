/*
 * Shows a dialog for choosing a server connection and connecting to it. If the owning frame
 * reports that it was opened from the GUI client, the combo box lists the admin connections known
 * to ConnectionManager; otherwise it lists the names of the connections saved in Userdata. Connect
 * turns the selection into a ConnectionInfo, prompts for a password when needed, hands it to
 * ServerUtilFrame.makeConnection and disposes the dialog. New and Edit open EditConnectionDialog,
 * refill the combo box from Userdata on success, and rebuild the layout. The constructor must run
 * initComponents before initLayout and initListeners, because both of those use the components it
 * creates.
 */
package server.terminal.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import network.ConnectionInfo;
import network.ConnectionManager;
import network.PLConnection;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.EditConnectionDialog;
import ui.gui.dialogs.PasswordPromptDialog;

public class ConnectionInfoDialog extends JDialog
{
    private JLabel instructionLabel;
    private JComboBox connectionsComboBox;

    private JButton connectButton;
    private JButton cancelButton;
    private JButton newButton;
    private JButton editButton;
    private JPanel panel;

    private SpringLayout layout;
    
    /**
     * Pixel gaps used by the SpringLayout constraints in initLayout.
     */
    private final int dist = 5;
    private final int vDist = 8;
    private final int panelMargin = 20;
    
    /**
     * Minimum size of the panel in pixels; the packed size can be larger.
     */
    private final int width = 300;
    private final int height = 150;
    
    /**
     * These values match the SpringLayout edge names (WEST, EAST, NORTH, SOUTH), so they can be
     * passed straight to putConstraint.
     */
    private final String west = "West";
    private final String east = "East";
    private final String north = "North";
    private final String south = "South";
    
    /**
     * Read from the frame once, at construction; it picks which list initComponents puts into the
     * combo box.
     */
    private boolean isFromGUIClient;
    // The admin connections listed from the GUI client, in combo box order; null once the combo
    // box lists the saved Userdata connections.
    private List<PLConnection> adminConnections;
    
    private ServerUtilFrame frame;
    /**
     * Holds the dialog most recently built by createDialog; each call replaces it.
     */
    private static ConnectionInfoDialog cid;
    
    /**
     * The logger is named after ServerUtilFrame, not after this dialog.
     */
    private Logger logger = Logger.getLogger(ServerUtilFrame.class.getName());

    static final long serialVersionUID = 1;

    public ConnectionInfoDialog(ServerUtilFrame frame)
    {
    	super(frame);

    	isFromGUIClient = frame.isFromGUIClient();
     	this.frame = frame;

    	initComponents();
    	initLayout();
    	initListeners();
    }

    private void initComponents() {
    	setTitle("Connect to server");
    	
    	panel = new JPanel();
    	panel.setMinimumSize(new Dimension(width, height));
    	instructionLabel = new JLabel("Please choose connection:");
    	connectionsComboBox = new JComboBox();
    	connectButton = ComponentFactory.button("Connect");
    	cancelButton = ComponentFactory.button("Cancel");
    	newButton = ComponentFactory.button("New");
    	editButton = ComponentFactory.button("Edit");
    	
    	if (isFromGUIClient) {
    		adminConnections = new LinkedList<PLConnection>();
    		Iterator<PLConnection> iter = ConnectionManager.getConnectionManager().getListOfConnections().iterator();
    		PLConnection plc;
    		while (iter.hasNext()) {
    			plc = iter.next();
    			// Only admin connections are added, each to both adminConnections and the combo
    			// box, so a combo index is also an index into adminConnections.
    			if (plc.isAdmin) {
    				adminConnections.add(plc);
    				connectionsComboBox.addItem(plc.getHostAndPort());
    			}
    		}
    	} else {
    		Userdata ud = Userdata.getUserdata();
    		Iterator<ConnectionInfo> iter = ud.getConnections().iterator();
    		ConnectionInfo ci;
    		while (iter.hasNext()) {
    			ci = iter.next();
    			// Only names are shown, added in list order, so the selected index maps back to
    			// the same Userdata entry.
    			connectionsComboBox.addItem(ci.name);
    		}
    	}
    }
    
    /**
     * Rebuilds the whole layout from scratch. Removing everything first stops a second call from
     * adding the same components twice. New and Edit call it again so the packed size follows the
     * refilled combo box.
     */
    private void initLayout() {
    	panel.removeAll();
    	getContentPane().removeAll();
    	layout = new SpringLayout();
    	panel.setLayout(layout);
    	getContentPane().add(panel);
    	
    	panel.add(instructionLabel);
    	layout.putConstraint(north, instructionLabel, panelMargin, north, panel);
    	layout.putConstraint(west, instructionLabel, panelMargin, west, panel);

    	panel.add(connectionsComboBox);
    	layout.putConstraint(north, connectionsComboBox, panelMargin, south, instructionLabel);
    	layout.putConstraint(west, connectionsComboBox, panelMargin, west, panel);
    	
    	panel.add(connectButton);
    	// With dist = 5, integer division gives -2, so the Connect button's top edge sits 2 px
    	// above the combo box's top edge.
    	layout.putConstraint(north, connectButton, -dist / 2, north, connectionsComboBox);
    	layout.putConstraint(west, connectButton, 15, east, connectionsComboBox);
    	
    	panel.add(newButton);
    	// Anchors to cancelButton, whose constraints are set further down; SpringLayout evaluates
    	// springs when it lays out, so this order works.
    	layout.putConstraint(south, newButton, 0, south, cancelButton);
    	layout.putConstraint(west, newButton, 0, west, connectionsComboBox);

    	panel.add(editButton);
    	layout.putConstraint(south, editButton, 0, south, cancelButton);
    	layout.putConstraint(west, editButton, dist, east, newButton);
    	
    	panel.add(cancelButton);
    	layout.putConstraint(north, cancelButton, panelMargin, south, connectionsComboBox);
    	layout.putConstraint(west, cancelButton, dist, east, editButton);

    	// The panel's east edge is set to 20 px past whichever ends further right, the Cancel
    	// button or the Connect button. Its south edge is set to 20 px below Cancel. This gives
    	// the panel a preferred size that pack() can use.
    	layout.getConstraints(panel).setConstraint(east, Spring.sum(Spring.constant(panelMargin), Spring.max(layout.getConstraint(east, cancelButton), layout.getConstraint(east, connectButton))));
    	layout.getConstraints(panel).setConstraint(south, Spring.sum(Spring.constant(panelMargin), layout.getConstraint(south, cancelButton)));
    	
    	// Pressing Enter anywhere in the dialog fires the Connect button.
    	getRootPane().setDefaultButton(connectButton);
    	
    	validate();
    	pack();
    }
    
    private void initListeners() {
        connectButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e)
            {
            	connectButtonAction();
            }
        });
        
        // Handles Enter while the Connect button itself has focus; consuming the event keeps it
        // from being processed further.
        connectButton.addKeyListener(new KeyAdapter(){
        	public void keyPressed(KeyEvent evt)
        	{
        		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
        			evt.consume();
        			connectButtonAction();
        		}
        	}
        });
        
        cancelButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent evt)
        	{
        		cancelButtonAction();
        	}
        });

        newButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent evt)
        	{
        		newButtonAction();
        	}
        });

        editButton.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent evt)
        	{
        		editButtonAction();
        	}
        });
    }

    private void connectButtonAction()
    {
		// The selected combo index is an index into the admin connections when those are listed,
		// and otherwise into the Userdata connection list, whose order the combo box keeps.
		ConnectionInfo ci;
		// Admin connections become a fresh ConnectionInfo whose name and address are both the
		// host-and-port string; no password is copied over.
		if (adminConnections != null) {
			PLConnection plc = adminConnections.get(connectionsComboBox.getSelectedIndex());
			ci = new ConnectionInfo();
			ci.name = ci.address = plc.getHostAndPort();
			ci.username = plc.username;
		} else {
			ci = Userdata.getUserdata().getConnections().get(connectionsComboBox.getSelectedIndex());
		}
		// Kept so the frame's status line can be put back if the password prompt is cancelled.
		String oldText = frame.getStatusText();
		
    	// The prompt is skipped only outside GUI mode and only when a saved password exists. In
    	// GUI mode the user is always prompted.
    	if (!Constants.isGUI() && ci.hasPassword)
    	{
    		frame.setStatusText("Connecting to " + ci.address + "...");
    	} 
    	else 
    	{
    		frame.setStatusText("Password required for " + ci.address);
			// The prompt is parented to a new, ownerless JDialog rather than to this dialog.
			PasswordPromptDialog ppd = new PasswordPromptDialog(new JDialog(), ci.address, ci.username);
			String password = ppd.showDialog();
			
			frame.setStatusText("Connecting to " + ci.address + "...");
			
			// A null password means the prompt was cancelled: the status is restored and this
			// dialog stays open, with no connection made.
			if (password == null) {
				frame.setStatusText(oldText);
				return;
			} else {
				ci.password = password;
			}
			
			// A missing or empty username is taken from the prompt and written back to Userdata
			// for this connection.
			if (ci.username == null || ci.username.length() == 0) {
				ci.username = ppd.getUsername();
				Userdata.getUserdata().updateConnectionInfoUsername(ci, ci.username);
			}
			
			// The entered password is kept in Userdata only outside GUI mode.
			if (!Constants.isGUI())
				Userdata.getUserdata().rememberConnectionPassword(ci);
			
		}
		ServerUtilFrame.getServerUtilFrame().makeConnection(ci);
		dispose();
    }

    private void cancelButtonAction()
    {
    	dispose();
    }
    
    /**
     * Create and display a connection dialog
     */
    public static void createDialog(final ServerUtilFrame suf) {
    	// Building and showing the dialog is queued on the Swing event thread, so this method
    	// returns before the dialog appears.
    	SwingUtilities.invokeLater(new Runnable(){
    		public void run() {
    	    	cid = new ConnectionInfoDialog(suf);
    	    	cid.setLocationRelativeTo(suf);
    	    	cid.setVisible(true);
    		}
    	});
    };
    
    private void newButtonAction() 
    {
    	// Passing null opens the edit dialog empty, for a new entry.
    	EditConnectionDialog ecd = new EditConnectionDialog(this, null);
    	ConnectionInfo newConn = ecd.showDialog();

    	// The entry is added only if the dialog returned one and its name and address are
    	// non-blank after trimming. Otherwise nothing is saved.
    	if (newConn != null && newConn.name.trim().length() > 0 &&
    					newConn.address.trim().length() > 0) {
    		Userdata userdata = Userdata.getUserdata();
    		userdata.addConnection(newConn);
    		// The combo box now lists Userdata connections, so index lookups must stop using the
    		// admin list.
    		adminConnections = null;
    		connectionsComboBox.removeAllItems();
    		for (ConnectionInfo ci : userdata.getConnections()) {
    			connectionsComboBox.addItem(ci.name);
    		}
    	} 
    	// Runs even when the dialog was cancelled.
    	initLayout();
    }
    
    /**
     * Edit the connection currently selected in the dropdown, if one selected
     */
    private void editButtonAction() {
    	// The index is -1 when nothing is selected. It is checked against the Userdata list
    	// because the combo box may be showing admin connections instead.
    	int row = connectionsComboBox.getSelectedIndex();
    	Userdata userdata = Userdata.getUserdata();
    	List<ConnectionInfo> connections = userdata.getConnections();
    	
    	if (row != -1 && row < connections.size()) {
    		ConnectionInfo ci = connections.get(row);
    		EditConnectionDialog ecd = new EditConnectionDialog(this, ci);
    		ci = ecd.showDialog();

    		// Unlike newButtonAction, name and address are only checked for emptiness, not trimmed
    		// first.
    		if (ci != null && ci.name.length() > 0 && ci.address.length() > 0) {
    			userdata.updateConnection();
    			connections = userdata.getConnections();
    			adminConnections = null;
    			connectionsComboBox.removeAllItems();
    			for (ConnectionInfo c : connections) {
    				connectionsComboBox.addItem(c.name);
    			}
    			// Reselects the edited row after the refill, which clears the selection.
    			connectionsComboBox.setSelectedIndex(row);
    		}
    	}
    	initLayout();
    }
}
