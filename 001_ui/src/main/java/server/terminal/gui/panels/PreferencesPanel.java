package server.terminal.gui.panels;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import server.config.AccessPanel;
import server.config.ExecutablesPanel;
import server.config.GeneralPanel;
import server.config.GridPanel;
import server.config.MiscPanel;
import server.config.PackagesPanel;
import server.config.ServerConfigurer;
import server.terminal.gui.GUITerminal;
import server.terminal.message.ServerPreferencesReplyMessage;

import ui.gui.ComponentFactory;

/**
 * Tabbed editor for the server preferences. Every tab edits the one shared prefMap, and each tab
 * registered in prefsServerConfigurers is validated and saved in registration order.
 */
public class PreferencesPanel extends TerminalPanelAdapter{

	
	static final long serialVersionUID = 1L;
	
	
	private Frame parent;
	private JTabbedPane tabbedPane;
	
	//interface for registering generical panel components to receive server preferences
	private List<ServerConfigurer> prefsServerConfigurers = new LinkedList<ServerConfigurer>();
	
	//tab specific panels for confirming or disabling certain cross-panel event action
	private String dynamicInfo = "Changes to this line of value(s) require server restart.";
	private AccessPanel ap;
	private GeneralPanel gp;

	//map for associating keys and server preference values in the preferences.xml
	private static Map<String, String> prefMap;
	
	//components for refreshing and updating server preferences
	private JLabel statusIconLabel;
	private JLabel statusLabel;
	private JButton updateButton;
	private JButton refreshButton;
	private ImageIcon plIcon;

	
	//layout strings and panel dimensions
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	
	private final int panelMargin = 20; 
	
	private final int GENERAL_PANEL_WIDTH = 1050;
	private final int GENERAL_PANEL_HEIGHT = 600;
	
	private final int GRID_PANEL_WIDTH = 1200;
	private final int GRID_PANEL_HEIGHT = 500;
	
	private final int ACCESS_PANEL_WIDTH = 800;
	private final int ACCESS_PANEL_HEIGHT = 400;
	
	private final int ADVANCED_PANEL_WIDTH = 1050;
	private final int ADVANCED_PANEL_HEIGHT = 730;
	
	
	//version token of Preference server resource (used to distinguish between concurrent preference updates)
	private String versionToken;
	
	
	/**
	 * @param parentFrame
	 */
	public PreferencesPanel(Frame parentFrame) {

		
		this.parent = parentFrame;
		// The map must exist before initComponents, because every tab receives it in its
		// constructor.
		prefMap = new HashMap<String, String>();
		
		// Keep this order: initLayout anchors the tabs to updateButton, and initListeners attaches
		// to both buttons, so all components must be created first.
		initComponents();
		initLayout();
		initListeners();
	}
	
	
	/**
	 * init components
	 */
	private void initComponents() {
		
		//instantiate tabbed pane for displaying different preference pages
		tabbedPane = new JTabbedPane();
		
		
		//general panel
		gp = new GeneralPanel(parent, prefMap);
		gp.setPreferredSize(new Dimension(GENERAL_PANEL_WIDTH, GENERAL_PANEL_HEIGHT));
		JScrollPane jsp = new JScrollPane(gp);
		jsp.getVerticalScrollBar().setUnitIncrement(12);
		tabbedPane.addTab("General",
				null, 
				jsp,
				"General");
		// Registration order is the order used by saveButtonAction. If several tabs fail
		// validation, the earliest one registered is the one brought to front.
		prefsServerConfigurers.add(gp);
				
		
		//grid panel
		GridPanel gridp = new GridPanel(true, prefMap);
		gridp.setPreferredSize(new Dimension(GRID_PANEL_WIDTH, GRID_PANEL_HEIGHT));
		JScrollPane jsp2 = new JScrollPane(gridp);
		jsp2.getVerticalScrollBar().setUnitIncrement(12);
		tabbedPane.addTab("Grid", 
				null, 
				jsp2, 
				"Grid");
		
		prefsServerConfigurers.add(gridp);
		
		
		//access panel
		ap = new AccessPanel(parent, prefMap);
		ap.setPreferredSize(new Dimension(ACCESS_PANEL_WIDTH, ACCESS_PANEL_HEIGHT));
		JScrollPane jsp3 = new JScrollPane(ap);
		jsp3.getVerticalScrollBar().setUnitIncrement(12);
		tabbedPane.addTab("Access", 
				null, 
				jsp3, 
				"Access");
		prefsServerConfigurers.add(ap);
		
		
		//packages panel
		PackagesPanel pp = new PackagesPanel(parent, prefMap);
		// Packages and Executables are added without a scroll pane or preferred size. The
		// tab-change and save lookups therefore handle both wrapped and bare panels.
		tabbedPane.addTab("Packages", 
				null, 
				pp, 
				"Packages");
		prefsServerConfigurers.add(pp);
		
		
		//executables panel
		ExecutablesPanel ep = new ExecutablesPanel(parent, prefMap);
		tabbedPane.addTab("Executables", 
				null, 
				ep, 
				"Executables");
		prefsServerConfigurers.add(ep);
		
		//Miscellaneous panel
		MiscPanel mp = new MiscPanel(parent, prefMap);
		mp.setPreferredSize(new Dimension(ADVANCED_PANEL_WIDTH,ADVANCED_PANEL_HEIGHT));
		JScrollPane jsp4 = new JScrollPane(mp);
		jsp4.getVerticalScrollBar().setUnitIncrement(12);
		tabbedPane.addTab("Advanced", 
				null, 
				jsp4,
				"Advanced");
		prefsServerConfigurers.add(mp);
		
		
		// Both icons are loaded from the classpath. getResource returns null if the path is
		// absent.
		ImageIcon dynamicIcon = new ImageIcon(getClass().getResource("/ui/gui/graphics/icons/restart.png"));
		statusIconLabel = new JLabel(dynamicIcon);
		statusLabel = ComponentFactory.label(dynamicInfo);
		
		updateButton = ComponentFactory.button("Save Server Preferences");
		refreshButton = ComponentFactory.button("Refresh");
	
		
		plIcon = new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png"));
		
		
	
	
	}
	
	
	/**
	 * layout components on the master panel
	 */
	private void initLayout() {
		
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		
		/* Tabbed Pane (Master Panel) */
		add(tabbedPane);
		
		// The tabs end 20 px inside the panel's right edge and 5 px above the top of the save
		// button, so they stretch with the window and never cover the button row.
		layout.getConstraints(tabbedPane).setConstraint(east, 
				Spring.sum(Spring.constant(-panelMargin),
						layout.getConstraint(east,this)));
		layout.getConstraints(tabbedPane).setConstraint(south,
				Spring.sum(Spring.constant(-5),
						layout.getConstraint(north, updateButton)));
		
		layout.putConstraint(north, tabbedPane,0,north,this);
		layout.putConstraint(west, tabbedPane,panelMargin,west,this);
		
		
		/* Status Icon (disconnect / reconnect) */
		add(statusIconLabel);
		// The status icon and text sit with their bottoms 8 px above the save button's bottom.
		layout.putConstraint(south, statusIconLabel,-8,south,updateButton);
		layout.putConstraint(west, statusIconLabel, panelMargin,west,tabbedPane);
		
		
		
		/* Status Message (disconnect / reconnect) */
		add(statusLabel);
		layout.putConstraint(south, statusLabel,-8,south,updateButton);
		layout.putConstraint(west, statusLabel,5,east,statusIconLabel);
		
		
		/* Refresh button */
		add(refreshButton);
		layout.putConstraint(south, refreshButton,0,south,updateButton);
		layout.putConstraint(east, refreshButton,-20,west,updateButton);
		
		/* Save preferences button */
		add(updateButton);
		// The save button is 10 px above the panel bottom. Its right edge is 20 px inside the
		// tabs' right edge, which puts it 40 px from the panel edge; refresh sits a further 20 px
		// to its left.
		layout.putConstraint(south, updateButton,-10,south,this);
		layout.putConstraint(east, updateButton,-20,east,tabbedPane);
	
		
		validate();
	}
	
	
	
	/**
	 * Initialize listeners (e.g. Action for button presses)
	 */
	private void initListeners() {
		
		
		
		updateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	saveButtonAction();
               
            }
        });
	
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	refreshButtonAction();
              
            }
        });
        
        
        //change handler for the tab pages (show / hide dynamic info icon & text)
        tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				
				Component selected = tabbedPane.getSelectedComponent();
				
				if (e.getSource() instanceof JTabbedPane) {
				
					
					//unboxing if in a scroll pane
					if (selected instanceof JScrollPane) {
						// Unwrap the scroll pane so the instanceof checks below see the tab panel
						// itself.
						selected = ((JScrollPane) selected).getViewport().getView();
					}
					
					
					//post-active tab action to refresh contents (if necessary)
					if (selected instanceof MiscPanel) {
						MiscPanel mp = (MiscPanel) selected;
						mp.tabActivated(ap); //passes in access panel (for registering / viewing new offline entries posted)
					
					}
					else if (selected instanceof AccessPanel) {
						AccessPanel acp = (AccessPanel) selected;
						acp.tabActivated(gp);	//passes in general panel if server whitelisting disable
					}
					

					
					//hide info label is dynamic update not applicable
					if (selected instanceof AccessPanel  || 
							selected instanceof PackagesPanel ||
							selected instanceof ExecutablesPanel) {
						statusIconLabel.setVisible(false);
						statusLabel.setVisible(false);
						
					}
					else {
						statusIconLabel.setVisible(true);
						statusLabel.setVisible(true);
					}
				}
				
			}
        	
        });
       
	}
	
	
	
	
	
	/* update panel view based on latest server preferences */
	public void update(Map<String, String> prefs, String versionToken) {
		
		this.versionToken = versionToken;
		// Clear and refill rather than replace the map, so the tabs keep working on the same map
		// instance. Keys missing from prefs are dropped.
		prefMap.clear();
		prefMap.putAll(prefs);
		
		for (final ServerConfigurer sc : prefsServerConfigurers) {
			//link access to prefMap to the various tab panels
			sc.setPreferences(prefMap);
			//let each configurer panel populate necessary info using the prefMap
			sc.populateData();
			
		}
	
		
		/* enable all the buttons and display the tabs */
		if (tabbedPane.isVisible() == false) {
			
			// The tabs and buttons are hidden or disabled only by setConnected(false), and they
			// come back only here, once fresh preferences arrive.
			updateButton.setEnabled(true);
			refreshButton.setEnabled(true);
			
			tabbedPane.setVisible(true);
			
			//restore the dynamic info icon & text for the selected tab
			Component selected = tabbedPane.getSelectedComponent();
			if (selected instanceof JScrollPane) {
				selected = ((JScrollPane) selected).getViewport().getView();
			}
			boolean dynamic = !(selected instanceof AccessPanel ||
					selected instanceof PackagesPanel ||
					selected instanceof ExecutablesPanel);
			statusIconLabel.setVisible(dynamic);
			statusLabel.setVisible(dynamic);
			
		}
		

	
		
		
	}
	
	
	
	
	
	/**
	 * Helper method for handling save operation button clicks, 
	 * 	Validates each configurer panel, asks for confirmation
	 *  and sends the preferences to the server
	 */
	private void saveButtonAction() {
		
		
		//check with existing panels to see whether or not they are authorized to save
		for (ServerConfigurer sc : prefsServerConfigurers) {
			// One refusal aborts the whole save. No configurer's savePreferences runs and nothing
			// is sent to the server.
			if (sc.preSavePreferences() == false) {
				//switch focus and exit prematurely without further updates
				for (Component c: tabbedPane.getComponents()) {
					//unboxing if in a scroll pane
					Component view = c instanceof JScrollPane ? ((JScrollPane) c).getViewport().getView() : c;
					// Compare against the unwrapped view, because four of the six tabs are wrapped
					// in scroll panes.
					if (sc.equals(view)) {
						tabbedPane.setSelectedComponent(c);
						break;
					}
					
				}
				return;
			}
		}
		
		
		
		//pop up confirmation dialog
		int result = JOptionPane.showConfirmDialog( 
				PreferencesPanel.this, 
				"This will change preferences.xml file used by server.\n" +
				"Are you sure you want to save your changes to server's preferences ?\n",
				"Update Preferences on the server ?",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				plIcon);

		
		
		// Choosing No or closing the dialog cancels. Otherwise every configurer writes into
		// prefMap, and the whole map is sent with the version token of the last loaded or granted
		// update.
		if (result != JOptionPane.YES_OPTION) {
			return;
		}
		

		//item passed validation tests and is now ready for serialization and saving to server
	 	for (ServerConfigurer sc : prefsServerConfigurers) {
			//post-saving event triggers for preferences
			sc.savePreferences();
			
		}
	
	 	
		//save operations on preference server resource here
		GUITerminal.getGUITerminal().setServerPreferences(prefMap, versionToken, false);
		

		
	}
	
	/**
	 * Handles the server's reply to a preferences update request
	 * @param msg
	 */
	public void prefLockReply(ServerPreferencesReplyMessage msg) {
		
		// Keep the server's new token so that the next save is checked against the version just
		// written.
		if (msg.isGranted()) {
			this.versionToken = msg.getVersionToken();
			
		}
		else {
			
		    // Option 0 comes back as YES_OPTION and option 1 as NO_OPTION. Discard is the default,
		    // and closing the dialog also takes the refresh branch.
		    Object[] options = {"Overwrite My Changes", "Discard My Changes and Refresh"};
			String user = "";
			// The user suffix is shown only when the server names a non-empty last user.
			if (msg.getLastUser() != null && !msg.getLastUser().isEmpty()) {
				user = " (user: " + msg.getLastUser() + ")";
			}
			
			int result = JOptionPane.showOptionDialog( 
					PreferencesPanel.this, 
					"The server preferences were updated by another session" + user + ".\n" +
					"You can discard your changes and reload to the latest server preferences, \n" +
					"or you can overwrite the previous update with your current changes. ",
					"Outdated Preferences?",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					plIcon,
					options,
					options[1]);
			
			if (result== JOptionPane.YES_OPTION) {
				// Resend the same map and the old token, with the flag set to true instead of the
				// false used by a normal save.
				GUITerminal.getGUITerminal().setServerPreferences(prefMap, versionToken, true);
			}
			else {
				refreshButtonAction();
			}
			
			
			
		}
		
		
	}
	
	
	/**
	 * Requests the latest preferences from the server
	 */
	private void refreshButtonAction() {
		
		
		// This only issues a request. The tabs change only when update is later called with new
		// preferences.
		GUITerminal.getGUITerminal().getServerPreferences();
		
	}
	

	/**
	 * @return index of the selected tab, or -1 if the tabs are hidden
	 */
	public int getSelectedTab() {
		
		//if preferences available from server and were able to be loaded
		if (tabbedPane.isVisible()) {
			// The tabs are hidden from setConnected(false) until the next update, and -1 is
			// returned for that whole span.
			return tabbedPane.getSelectedIndex();
		}
		
		
		return -1;
		
	}
	

	/**
	 * @see server.terminal.gui.panels.TerminalPanelAdapter#displayServerPreferences(java.util.Map, java.lang.String)
	 */
	@Override
	public void displayServerPreferences(Map<String, String> prefs,
			String versionToken) {
		
		update(prefs, versionToken);
		
		
	}
	


	/**
	 * @see server.terminal.gui.panels.TerminalPanelAdapter#setConnected(boolean)
	 */
	@Override
	public void setConnected(boolean b) {
		// toggle components

			if (b == false) {

				// On disconnect, the status icon is hidden and the status text shows the
				// disconnect message.
				updateButton.setEnabled(b);
				refreshButton.setEnabled(b);
				
				
				tabbedPane.setVisible(b);

				statusIconLabel.setVisible(b);
				statusLabel.setVisible(true);
				statusLabel.setText("Connect to the server to see preferences");

			}
			else {
				// Reconnecting restores only the text. The tabs, buttons and notice stay hidden
				// until update runs.
				statusLabel.setText(dynamicInfo);
				statusLabel.setVisible(statusIconLabel.isVisible());
			}
		
	}
	
	
	
	
	
}
