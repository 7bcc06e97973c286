/*
 * Hosts a tabbed pane with a single Grid tab holding a DebugGridPanel, sized to fill this panel.
 * Job reports and connection state reach the grid only through updateJobReport and setConnected,
 * which pass them on unchanged.
 */
package server.terminal.gui.panels;

import java.util.List;
import java.util.Set;

import javax.swing.JTabbedPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import server.terminal.gui.ServerUtilFrame;

public class DebugPanel extends TerminalPanelAdapter{
	
	static final long serialVersionUID = 1L;
	
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	private final int panelMargin = 20;
	
	private ServerUtilFrame serverUtilFrame;

	// The GUI components
	private DebugGridPanel gridPanel;
	private JTabbedPane tabbedPane;
	
	public DebugPanel(ServerUtilFrame serverUtilFrame){
		this.serverUtilFrame = serverUtilFrame;
		initComponents();
		initLayout();
	}
	
	/**
	 * Initializes the components
	 */
	private void initComponents(){
		// Create the tabbed pane
		tabbedPane = new JTabbedPane();
		
		// Create the initial grid and add to the tabbedPane
		gridPanel = new DebugGridPanel(serverUtilFrame);
		tabbedPane.addTab("Grid", null, gridPanel, "Grid");
		

	}
	
	/**
	 * Initializes the layout
	 */
	private void initLayout(){

		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		add(tabbedPane);
		// The east and south edges are tied to this panel's own edges, 20 and 5 pixels inside, so
		// the tabbed pane grows and shrinks with the panel; with the north and west constraints
		// below, all four edges are fixed.
		layout.getConstraints(tabbedPane).setConstraint(east, Spring.sum(Spring.constant(-1 * panelMargin), layout.getConstraint(east, this)));
		layout.getConstraints(tabbedPane).setConstraint(south, Spring.sum(Spring.constant(-5), layout.getConstraint(south, this)));
		layout.putConstraint(north, tabbedPane, 0, north, this);
		layout.putConstraint(west, tabbedPane, panelMargin, west, this);

	}
	
	/**
	 * Hands the three collections over as given; merging, filtering and counting all happen in
	 * DebugGridPanel.update.
	 */
	public void updateJobReport(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs){
		gridPanel.update(pluginJobs, gridManagerJobs, dbJobs);
	}
	
	/**
	 * Sets the DebugPanel and all subpanels to the connected state
	 * @param b
	 */
	@Override
	public void setConnected(boolean b) {
		gridPanel.setConnected(b);
	}

}
