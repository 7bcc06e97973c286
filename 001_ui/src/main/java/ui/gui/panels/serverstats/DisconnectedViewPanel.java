/*
 * Shows one fixed message telling the user to connect before server statistics can be viewed,
 * placed with a SpringLayout at a fixed offset from the panel's top-left corner. The owner dialog
 * is stored but never read here, and no listeners are registered.
 */
package ui.gui.panels.serverstats;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.ServerStatsDialog;

public class DisconnectedViewPanel extends JPanel {

	private JLabel disconnectedLabel;
	private final ServerStatsDialog ownerDialog;

    private String north = SpringLayout.NORTH;
    @SuppressWarnings("unused")
	private String south = SpringLayout.SOUTH;
    private String west = SpringLayout.WEST;
    @SuppressWarnings("unused")
	private String east = SpringLayout.EAST;

    private final int dist = 5;
    @SuppressWarnings("unused")
	private final int vDist = 8;
    @SuppressWarnings("unused")
	private final int panelMargin = 20;
    static final long serialVersionUID = 1L;

    public DisconnectedViewPanel(ServerStatsDialog owner) {
        ownerDialog = owner;
        initComponents();
        initLayout();
        initListeners();
    }
    
    private void initComponents() {
        disconnectedLabel = ComponentFactory.label("You are not connected to any server. Please connect to view server stats.");
    }
    
    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        
        // Clears any children first, so the panel ends up holding only this one label.
        removeAll();
        
        add(disconnectedLabel);
        layout.putConstraint(north, disconnectedLabel, 160, north, this);
        // Twenty copies of dist (5) give a left inset of 100 pixels from the panel's west edge.
        layout.putConstraint(west, disconnectedLabel, dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist+dist, west, this);
    }
    
    private void initListeners() {
    	
    }
}
