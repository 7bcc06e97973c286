/*
 * Draws a bar chart of job slot usage summed over the owner dialog's server status messages,
 * either for one host or for all of them when "All connected servers" is chosen. The constructor
 * creates the chart before placing its panel, so initComponents must run first. updateStats counts
 * running plus queued jobs as used slots. If any matched server reports a per-user figure, it
 * splits the slots into four bars: the user's own, other users', slots the user may still take and
 * slots reserved for others. Otherwise it shows only used and free slots.
 */
package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.jfree.chart.ChartPanel;

import ui.gui.charts.BarChart;
import ui.gui.dialogs.ServerStatsDialog;

public class SlotBarViewPanel extends JPanel {

    private String north = SpringLayout.NORTH;
    @SuppressWarnings("unused")
	private String south = SpringLayout.SOUTH;
    private String west = SpringLayout.WEST;
    @SuppressWarnings("unused")
	private String east = SpringLayout.EAST;

    private final int dist = 5;
    private final int vDist = 8;
    private final int panelMargin = 20;
    static final long serialVersionUID = 1L;
	private final ServerStatsDialog ownerDialog;
    
    private BarChart chart;
    private ChartPanel chartPanel;
    
    public SlotBarViewPanel(ServerStatsDialog owner) {
        ownerDialog = owner;
        initComponents();
        initLayout();
        initListeners();
    }
    
    private void initComponents() {
        chart = new BarChart("Server Usage");
        chartPanel = chart.getPanel();
    }
    
    private synchronized void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        
        removeAll();
    
        // The chart panel asks for 500 by 350 pixels and sits 8 pixels from the top and 20 from
        // the left.
        chartPanel.setPreferredSize(new Dimension(500, 350));
        add(chartPanel);
        layout.putConstraint(north, chartPanel, vDist, north, this);
        layout.putConstraint(west, chartPanel, panelMargin, west, this);

        validate();
    }
    
    private void initListeners() {
    	
    }

    public void updateStats(String activeServer) {
        int user_used= 0;
        int user_limit = 0;
        int server_used = 0;
        int server_total = 0;
        int server_running = 0;
        int server_queued = 0;
        int server_backlogged = 0;
        boolean allServers = false;

        if (activeServer.equals("All connected servers")) {
            allServers = true;
        }

        // Set once any matched server reports a per-user figure, which switches the chart to the
        // four-bar split.
        boolean isAnyUserManagementEnabled = false;
        
        for (ServerStatMessage ssm: ownerDialog.getServerStatMsgList()) {
            if (allServers || ownerDialog.getHostname(ssm).equals(activeServer)) {

                // -1 means no per-user limit is reported
                boolean isUserManagementEnabled = (ssm.getUsedByCurrentUser() != -1
                        || ssm.getLimitPerUser() != -1);

                if (isUserManagementEnabled) {
                    isAnyUserManagementEnabled = true;
                    // When only one of the two per-user figures is -1, the other is still summed;
                    // a server reporting only a limit adds to user_limit but not to user_used.
                    if (ssm.getUsedByCurrentUser() != -1) {
                        user_used += ssm.getUsedByCurrentUser();
                    }
                    if (ssm.getLimitPerUser() != -1) {
                        user_limit += ssm.getLimitPerUser();
                    }
                }

                // Queued jobs count as used alongside running ones, so the used count can exceed
                // the slot total.
                server_used += ssm.getRunningJobCount() + ssm.getQueuedJobCount();
                server_total += ssm.getTotalSlotCount();
                server_running += ssm.getRunningJobCount();
                server_queued += ssm.getQueuedJobCount();
                server_backlogged += ssm.getBackloggedJobCount();

                if (isUserManagementEnabled && allServers) {
                    // Managing the case where one of the servers have no user management
                    if (user_used == -1) {
                        user_used = 0;
                    }
                    if (user_limit == -1) {
                        user_limit = 0;
                    }
                }
            }
        }

        int server_free = server_total - server_used;
        // Queued jobs can push used past the total. For example, 4 slots with 4 running and 2
        // queued give -2, which is shown as 0 free.
        if (server_free < 0) {
            server_free = 0;
        }

        Map<String, Integer> data = new HashMap<>();

        if (isAnyUserManagementEnabled) {
            // Worked case: 10 slots, 4 used (2 by the user) and a limit of 5 give server_free 6,
            // user_free 3 and reserved 3, with 2 shown as used by others.
            int user_free = user_limit - user_used;

            if (user_free < 0) {
                user_free = 0;
            }
            // The user is never shown more free slots than the servers have; the rest of the free
            // slots count as reserved for others.
            if (user_free > server_free) {
                user_free = server_free;
            }

            int reserved = server_free - user_free;
            if (reserved < 0) {
                reserved = 0;
            }

            String usingName = "You are using";
            String othersUsingName = "Others are using";
            String freeSlotsName = "Free slots";
            String reservedName = "Reserved for others";

            data.put(usingName, user_used);
            data.put(othersUsingName, server_used - user_used);
            data.put(freeSlotsName, user_free);
            data.put(reservedName, reserved);

            // Bar names double as keys for setSeriesColor, so a renamed bar must use the same
            // string in both calls.
            chart.setData(data);
            chart.setSeriesColor(usingName, Color.BLUE);
            chart.setSeriesColor(othersUsingName, Color.YELLOW);
            chart.setSeriesColor(freeSlotsName, Color.GREEN);
            chart.setSeriesColor(reservedName, Color.RED);
        } else {
            String usingName = "Used slots";
            String freeSlotsName = "Free slots";

            data.put(usingName, server_used);
            data.put(freeSlotsName, server_free);

            chart.setData(data);
            chart.setSeriesColor(usingName, Color.BLUE);
            chart.setSeriesColor(freeSlotsName, Color.GREEN);
        }
    }
}
