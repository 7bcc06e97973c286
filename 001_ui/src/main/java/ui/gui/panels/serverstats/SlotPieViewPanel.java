package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.jfree.chart.ChartPanel;

import ui.gui.charts.PieChart;
import ui.gui.dialogs.ServerStatsDialog;

/**
 * A single pie of slot usage for the selected server or all servers. It has four slices when quota
 * info is present, otherwise used and free only.
 */
public class SlotPieViewPanel extends JPanel {

    static final long serialVersionUID = 1L;
    
    // Components
    private PieChart chart;
    private ChartPanel chartPanel;
    
    // Positional constants
    private String north = SpringLayout.NORTH;
    private String south = SpringLayout.SOUTH;
    private String west = SpringLayout.WEST;
    private String east = SpringLayout.EAST;
    private final int dist = 5;
    private final int vDist = 8;
    private final int panelMargin = 20;
    
    // Dialog that owns this UI component
    private final ServerStatsDialog ownerDialog;

    public SlotPieViewPanel(ServerStatsDialog owner) {
        ownerDialog = owner;
        initComponents();	
        initLayout();
        initListeners();
    }

    private void initComponents() {
        chart = new PieChart("Server Usage");
        chartPanel = chart.getPanel();
    }
    
    /**
     * A fresh layout and removeAll let a repeat call run without adding the chart twice.
     */
    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        
        removeAll();
        
        chartPanel.setPreferredSize(new Dimension(580, 350));
        add(chartPanel);
        layout.putConstraint(north, chartPanel, vDist, north, this);
        layout.putConstraint(west, chartPanel, dist, west, this);
        
        validate();
    }
    
    private void initListeners() {
        
    }
    
    /**
     * Uses the same aggregation rules as the gauge panel: -1 means no quota info, backlogged jobs
     * count as used only on servers without it, and activeServer must not be null.
     */
    public void updateStats(String activeServer) {
        int user_used = 0;
        int user_limit = 0;
        int server_used = 0;
        int server_total = 0;
        int server_running = 0;
        int server_queued = 0;
        int server_backlogged = 0;
        boolean allServers = false;
        
        if(activeServer.equals("All connected servers")) {
            allServers = true;
        }
        // Flag if any of the ServerStatMsg provides user quota to decide if display as Slot pie chart or server slot pie chart.
        boolean isAnyUserManagementEnabled = false;
        for(ServerStatMessage ssm : ownerDialog.getServerStatMsgList()) {
            // If active item in combobox isn't All connected servers then only compute stats for that server.
            // Otherwise compute stats aggregated over all selected (checked) servers
            if(allServers || ownerDialog.getHostname(ssm).equals(activeServer)) {
                boolean isUserManagementEnabled;
                // If one of the values is set then user management is enabled.
                if(ssm.getUsedByCurrentUser() != -1 || ssm.getLimitPerUser() != -1) {
                    isUserManagementEnabled = true;
                } else {
                    isUserManagementEnabled = false;
                }
                // If any of the ServerStatMessage has user quota info (user limit, used slots) then we keep user
                // management flag on
                if(isUserManagementEnabled) {
                    isAnyUserManagementEnabled = true;
                    if (ssm.getUsedByCurrentUser() != -1) {
                        user_used += ssm.getUsedByCurrentUser();
                    }
                    if (ssm.getLimitPerUser() != -1) {
                        user_limit += ssm.getLimitPerUser();
                    }
                }
                // Load the server stats
                server_used += ssm.getRunningJobCount() + ssm.getQueuedJobCount();
                server_total += ssm.getTotalSlotCount();
                server_running += ssm.getRunningJobCount();
                server_queued += ssm.getQueuedJobCount();
                server_backlogged += ssm.getBackloggedJobCount();
                if(!isUserManagementEnabled) {
                    // If user management isn't enabled then backlogged jobs count for server slots used.
                    server_used += ssm.getBackloggedJobCount();
                } else {
                    if(allServers) {
                        if (user_used == -1) {
                            user_used = 0;
                        }
                        if (user_limit == -1) {
                            user_limit = 0;
                        }
                    }
                }
            }
        }
        
        // Update serie values and colors.
        Map<String, Integer> data = new HashMap<>();
        int server_free = server_total - server_used;
        // The map is built fresh on each update, so it holds only the current mode's slice names.
        if(isAnyUserManagementEnabled) {
            int user_free = user_limit - user_used;
            // If user usage is above user quota free slot number will be negative.
            // If server slots are overused the free slot number will also be less than 0.
            if(user_free < 0) {
                // Free counts are clamped to 0 so no slice gets a negative value.
                user_free = 0;
            }
            if(server_free <= 0){
                server_free = 0;
            }
            if(user_free > server_free) {
                user_free = server_free;
            }
            // Some free slots are reserved for other users.
            int reserved = (server_free - user_free);
            // Reserved is the server's free slots beyond your own free quota, floored at 0.
            // Example: total 20 and used 12 (yours 4) with limit 10 give your free 6, server free
            // 8 and reserved 2. The slices 4, 8, 6 and 2 add up to 20.
            if (reserved < 0) {
                reserved = 0;
            }

            // Colors are keyed by series name, so each name passed to setSeriesColor must equal
            // the key put into data.
            String seriesName = "You are using";
            data.put(seriesName, user_used);
            chart.setSeriesColor(seriesName, Color.BLUE);

            seriesName = "Others are using";
            data.put(seriesName, server_used - user_used);
            chart.setSeriesColor(seriesName, Color.YELLOW);

            seriesName = "Free slots";
            data.put(seriesName, user_free);
            chart.setSeriesColor(seriesName, Color.GREEN);

            seriesName = "Reserved for others";
            data.put(seriesName, reserved);
            chart.setSeriesColor(seriesName, Color.RED);
        } else {
            String seriesName = "Used slots";
            data.put(seriesName, server_used);
            chart.setSeriesColor(seriesName, Color.BLUE);

            // A negative free count becomes 0 so the free slice is never negative. The used slice
            // still shows the full overused count.
            if(server_free < 0) {
                server_free = 0;
            }
            seriesName = "Free slots";
            data.put(seriesName, server_free);
            chart.setSeriesColor(seriesName, Color.GREEN);
        }
        chart.setData(data);
    }
}
