/*
 * Hosts the database and cloud-storage import panels as four tabs in one modal dialog over the
 * main pipeline frame. All four panels receive the same InfiniteProgressPanel, which is installed
 * as the dialog's glass pane. The constructor stores the dialog in the main frame's databaseDialog
 * field, and the public methods pass IDA errors and file completions, XNAT parse results and
 * server refreshes on to the matching panel. Switching tabs calls tabActivated on the newly
 * selected panel. Escape closes the dialog. The constructor does not show the dialog.
 */
package ui.gui.dialogs;

import data.file.parser.ParseXNATCatalogResponse;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ui.gui.PipelineFrame;
import ui.gui.panels.CloudStoragePanel;
import ui.gui.panels.IDAPanel;
import ui.gui.panels.NDARPanel;
import ui.gui.panels.XNATPanel;
import ui.gui.util.InfiniteProgressPanel;

import util.ida.IDABrokerRenewMessage;
import util.ida.IDAErrorEvent;
import util.ida.IDAFileCompletedEvent;

/**
 * This is the main dialog that contains all the database import panels.
 */

public class DatabaseDialog extends JDialog {
	static final long serialVersionUID = 1L;
	
	private PipelineFrame mainFrame;
	
	//main panel
	private JPanel panel;
	
	/**
	 * Standard constructor, sets up the frame as a modal dialog.
	 */
	public DatabaseDialog() {
		super(PipelineFrame.getPipelineFrame(), true);
		
		mainFrame = PipelineFrame.getPipelineFrame();
		// Lets other code reach this dialog through the main frame, for example to deliver IDA and
		// XNAT events.
		mainFrame.databaseDialog = this;
		
		initComponents();
		initLayout();
		initListeners();
		
		setLocationRelativeTo(mainFrame);
		// The IDA tab is selected first, and the change listener fires only on later switches, so
		// it is activated here by hand.
		idaPanel.tabActivated();
	}

	private void initComponents() {
		panel = new JPanel();
		setTitle("Database & Cloud Storage");
		setPreferredSize(new Dimension(570,570));
		
		InfiniteProgressPanel ipp = new InfiniteProgressPanel("...");
		// One progress overlay covers the whole dialog. It is passed to every panel so any of them
		// can show it.
		setGlassPane(ipp);
		
		idaPanel = new IDAPanel(this, ipp);
		ndarPanel = new NDARPanel(this, ipp);
		xnatPanel = new XNATPanel(this, ipp);
		cloudPanel = new CloudStoragePanel(this, ipp);
		
		tabPane = new JTabbedPane();
		// The order of the tabs fixes the indices that the change listener in initListeners
		// checks.
		tabPane.addTab("LONI IDA",idaPanel);
		tabPane.addTab("NDAR",ndarPanel);
		tabPane.addTab("XNAT",xnatPanel);
		tabPane.addTab("Cloud Storage", cloudPanel);
	}
	
	/**
	 * Sets up the layout of the frame/ panels.
	 */
	private void initLayout() {
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		getContentPane().add(panel);

		//tabpane
		panel.add(tabPane);
		// The tab pane's right edge follows the panel's, so it takes the width that the preferred
		// size and pack() give the dialog.
		layout.getConstraints(tabPane).setConstraint(east, layout.getConstraint(east, panel));
		layout.putConstraint(west, tabPane, 0, west, panel);
		layout.putConstraint(north, tabPane, 0, north, panel);
		
		// Panel height is the tab pane's bottom plus 20 pixels.
		layout.putConstraint(south, panel, 20, south, tabPane);
		
		panel.validate();
		validate();
		pack();
	}

	/**
	 * Sets up the listeners for components.
	 */
	private void initListeners() {
		//keyboard short cut for closing dialog
		Component[] allComponents = getComponents();
		// getComponents on a dialog returns its top-level children, so these listeners fire only
		// when one of those components itself has focus.
		for(Component c:allComponents) {
			c.addKeyListener(new KeyAdapter() {
		        public void keyPressed(KeyEvent evt)
		        {
		            if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
		            	dispose();
		            }
		        }
			});
		}
		// Escape closes the dialog whichever component inside it has focus.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeDialog");
		getRootPane().getActionMap().put("closeDialog", new AbstractAction() {
			static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		tabPane.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				int selected = tabPane.getSelectedIndex();
				
				// Indices 0 to 3 match the order of addTab, so reordering the tabs means updating
				// these checks.
				if(selected == 0) {
					idaPanel.tabActivated();
				}
				else if(selected == 1) {
					ndarPanel.tabActivated();
				}
				else if(selected == 2) {
					xnatPanel.tabActivated();
				}
				else if(selected == 3) {
					cloudPanel.tabActivated();
				}
			}
		});
	}
	
	public IDABrokerRenewMessage getIDARenewMessage() {
		// Delegates to the IDA panel, which holds the broker renew message.
		return idaPanel.getIDARenewMessage();
	}
	
	public void refresh() {
		// Only the IDA and XNAT panels have server lists to refresh.
		idaPanel.refreshServers();
		xnatPanel.refreshServers();
	}
	
	public void idaError(IDAErrorEvent event) {
		idaPanel.idaError(event);
	}
	
	public void idaFileCompleted(IDAFileCompletedEvent event) {
		idaPanel.idaFileCompleted(event);
	}
	
	public void xnatEvent(ParseXNATCatalogResponse response) {
		// Hands a finished XNAT catalog parse to the XNAT tab.
		xnatPanel.xnatParsingComplete(response);
	}
	
	//////////////////////////////////////////
	// Private instance variables and methods
	//////////////////////////////////////////

	// constants for layout
	private final int dist = 5;
	private final int vDist = 8;
	private final int panelMargin = 20;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	//tab pane
	private JTabbedPane tabPane;

	// tab panels
	private IDAPanel idaPanel;
	private XNATPanel xnatPanel;
	private NDARPanel ndarPanel;
	private CloudStoragePanel cloudPanel;

	//############################
	// Window Listener Methods
	//############################
	
	private void closeFrame(WindowEvent evt) {
		this.setVisible(false);
		this.dispose();
	}

	public void windowOpened(WindowEvent e) {}

	public void windowClosing(WindowEvent e) {
		closeFrame(e);
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}
	
}
