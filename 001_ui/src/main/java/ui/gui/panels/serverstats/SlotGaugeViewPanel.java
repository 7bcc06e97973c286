/*
 * Shows slot usage for the owner dialog's servers as a quota dial gauge and a server dial gauge,
 * each with a column of text statistics. The constructor creates every component once, lays them
 * out with a SpringLayout and registers no listeners. updateStats sums the ServerStatMessage
 * values of either every message or only the one whose hostname matches the selected entry. It
 * then writes the totals into the labels and both dials. Whether the quota gauge is shown decides
 * the layout, and initLayout is run again whenever that choice flips.
 */
package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.jfree.chart.ChartPanel;

import ui.gui.ComponentFactory;
import ui.gui.charts.DialChart;
import ui.gui.dialogs.ServerStatsDialog;

/**
 * The panel is built with the quota gauge visible and every value label reading "N/A" until the
 * first updateStats call. After that, updateStats alone changes label text, label colours and the
 * visibility of the quota gauge and backlog rows.
 */
public class SlotGaugeViewPanel extends JPanel {

    static final long serialVersionUID = 1L;
    
    // Components
    private DialChart userUsageChart;
    private DialChart serverUsageChart;
    /**
     * The visibility of this panel is the one flag that initLayout reads to decide between the
     * two-gauge layout and the server-only layout.
     */
    private ChartPanel userUsageChartPanel;
    private ChartPanel serverUsageChartPanel;
    
    private JSeparator userSeparator;
    private JSeparator serverSeparator;

    private JLabel userUsedLabel;
    private JLabel userLimitLabel;
    private JLabel userFreeLabel;
    private JLabel userUsageDescriptionLabel;
    private JLabel userUsageDescription2Label;

    private JLabel userUsedValueLabel;
    private JLabel userLimitValueLabel;
    private JLabel userFreeValueLabel;

    private JLabel serverRunningLabel;
    private JLabel serverQueuedLabel;
    private JLabel serverBackloggedLabel;
    private JLabel serverUsedSlotsLabel;
    private JLabel serverUsedSlotsValueLabel;
    /**
     * It is created with no text; updateStats sets it to "Free/Reserved slots:" or "Overage:"
     * depending on the sign of the free slot count.
     */
    private JLabel serverFreeSlotsLabel;
    private JLabel serverFreeSlotsValueLabel;

    private JLabel serverRunningValueLabel;
    private JLabel serverQueuedValueLabel;
    private JLabel serverBackloggedValueLabel;
    private JLabel totalSlotsLabel;
    private JLabel totalSlotsValueLabel;
    
    // Font and Color
    private Font gaugeStatsFont = new Font("Dialog", Font.PLAIN, 10);
    private Font descriptionFont = new Font("Dialog", Font.PLAIN, 9);
    private Color gaugeStatsColor = Color.BLACK;
    /**
     * Free counts are drawn in this dark green, and overageColor replaces it whenever the free
     * count goes negative.
     */
    private Color freeColor = Color.GREEN.darker().darker();
    private Color overageColor = Color.RED;
    
    // Positional constants
    private String north = SpringLayout.NORTH;
    private String south = SpringLayout.SOUTH;
    private String west = SpringLayout.WEST;
    private String east = SpringLayout.EAST;
    private final int dist = 5;
    /**
     * Vertical gap from the panel top to each chart and from each chart to the first row of stats;
     * the later rows also step down by this amount.
     */
    private final int vDist = 8;
    private final int panelMargin = 20;
    
    // Dialog that owns this UI component
    private final ServerStatsDialog ownerDialog;

    /**
     * initComponents has to run before initLayout, because initLayout reads the chart panels'
     * visibility and adds fields that would still be null otherwise.
     */
    public SlotGaugeViewPanel(ServerStatsDialog owner) {
        ownerDialog = owner;
        initComponents();
        initLayout();
        initListeners();
    }

    private void initComponents() {
        userUsageChart = new DialChart("My Quota");
        serverUsageChart = new DialChart("Server Usage");

        // Set dimensions of chartpanels
        userUsageChartPanel = userUsageChart.getPanel();
        // Both chart panels get the same 220x230 preferred size, which SpringLayout uses for their
        // width and height since only their north and west or east edges are pinned.
        userUsageChartPanel.setPreferredSize(new Dimension(220, 230));
        serverUsageChartPanel = serverUsageChart.getPanel();
        serverUsageChartPanel.setPreferredSize(new Dimension(220, 230));

        userSeparator = new JSeparator(SwingConstants.HORIZONTAL);
        serverSeparator = new JSeparator(SwingConstants.HORIZONTAL);

        userUsedLabel = ComponentFactory.label("Used:");
        // The leading asterisk points at the two-line footnote built from
        // userUsageDescriptionLabel and userUsageDescription2Label.
        userLimitLabel = ComponentFactory.label("*Quota:");
        userFreeLabel = ComponentFactory.label("Free:");

        serverRunningLabel = ComponentFactory.label("Running jobs:");
        serverQueuedLabel = ComponentFactory.label("Queued jobs:");
        serverBackloggedLabel = ComponentFactory.label("Backlogged jobs:");

        userUsageDescriptionLabel = ComponentFactory.label("* Quota limits you to utilize the whole server and it is");
        userUsageDescription2Label = ComponentFactory.label(
                "  based on some percent of server's Free/Reserved slots.");

        totalSlotsLabel = ComponentFactory.label("Total slots:");
        // Created empty, because its wording depends on whether the summed free slot count is
        // negative.
        serverFreeSlotsLabel = ComponentFactory.label();
        serverUsedSlotsLabel = ComponentFactory.label("Used slots:");

        // "N/A" stays in every value label until updateStats writes real numbers.
        userUsedValueLabel = ComponentFactory.label("N/A");
        userLimitValueLabel = ComponentFactory.label("N/A");
        userFreeValueLabel = ComponentFactory.label("N/A");

        serverRunningValueLabel = ComponentFactory.label("N/A");
        serverQueuedValueLabel = ComponentFactory.label("N/A");
        serverBackloggedValueLabel = ComponentFactory.label("N/A");
        serverUsedSlotsValueLabel = ComponentFactory.label("N/A");
        serverFreeSlotsValueLabel = ComponentFactory.label("N/A");
        totalSlotsValueLabel = ComponentFactory.label("N/A");
        
        // Font
        userUsedLabel.setFont(gaugeStatsFont);
        userLimitLabel.setFont(gaugeStatsFont);
        userFreeLabel.setFont(gaugeStatsFont);
        userUsageDescriptionLabel.setFont(descriptionFont);
        userUsageDescription2Label.setFont(descriptionFont);

        serverRunningLabel.setFont(gaugeStatsFont);
        serverQueuedLabel.setFont(gaugeStatsFont);
        serverBackloggedLabel.setFont(gaugeStatsFont);
        serverUsedSlotsLabel.setFont(gaugeStatsFont);
        serverFreeSlotsLabel.setFont(gaugeStatsFont);
        totalSlotsLabel.setFont(gaugeStatsFont);

        userUsedValueLabel.setFont(gaugeStatsFont);
        userLimitValueLabel.setFont(gaugeStatsFont);
        userFreeValueLabel.setFont(gaugeStatsFont);

        serverRunningValueLabel.setFont(gaugeStatsFont);
        serverQueuedValueLabel.setFont(gaugeStatsFont);
        serverBackloggedValueLabel.setFont(gaugeStatsFont);
        serverUsedSlotsValueLabel.setFont(gaugeStatsFont);
        serverFreeSlotsValueLabel.setFont(gaugeStatsFont);
        totalSlotsValueLabel.setFont(gaugeStatsFont);
        
        // Color
        userUsedLabel.setForeground(gaugeStatsColor);
        userLimitLabel.setForeground(gaugeStatsColor);
        userFreeLabel.setForeground(freeColor);

        serverRunningLabel.setForeground(gaugeStatsColor);
        serverQueuedLabel.setForeground(gaugeStatsColor);
        serverBackloggedLabel.setForeground(gaugeStatsColor);
        serverUsedSlotsLabel.setForeground(gaugeStatsColor);
        serverFreeSlotsLabel.setForeground(gaugeStatsColor);
        totalSlotsLabel.setForeground(gaugeStatsColor);

        userUsedValueLabel.setForeground(gaugeStatsColor);
        userLimitValueLabel.setForeground(gaugeStatsColor);
        userFreeValueLabel.setForeground(freeColor);

        serverRunningValueLabel.setForeground(gaugeStatsColor);
        serverQueuedValueLabel.setForeground(gaugeStatsColor);
        serverBackloggedValueLabel.setForeground(gaugeStatsColor);
        serverUsedSlotsValueLabel.setForeground(gaugeStatsColor);
        serverFreeSlotsValueLabel.setForeground(gaugeStatsColor);
        totalSlotsValueLabel.setForeground(gaugeStatsColor);
    }

    /**
     * Rebuilds the whole arrangement from nothing, so it can be called again at any time, and
     * updateStats does this whenever the quota gauge's visibility changes. The quota block goes on
     * the left only while its chart panel is visible, and the server block is placed either beside
     * it or on its own.
     */
    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        // Clearing the panel first drops the quota-side components when the gauge is hidden, so
        // they do not stay on screen with constraints from the earlier layout.
        removeAll();

        // Layout User Quota Chart and stats
        boolean showUserUsageChart = userUsageChartPanel.isVisible();
        if (showUserUsageChart) {
            add(userUsageChartPanel);
            layout.putConstraint(north, userUsageChartPanel, vDist, north, this);
            layout.putConstraint(west, userUsageChartPanel, 40, west, this);

            add(userLimitLabel);

            layout.putConstraint(north, userLimitLabel, vDist, south, userUsageChartPanel);
            // Pinning the label's east edge 110px from the chart's west edge makes a right-aligned
            // label column. Each value then starts 5px to the right of that edge.
            layout.putConstraint(east, userLimitLabel, 110, west, userUsageChartPanel);

            add(userLimitValueLabel);
            layout.putConstraint(north, userLimitValueLabel, vDist, south, userUsageChartPanel);
            layout.putConstraint(west, userLimitValueLabel, dist, east, userLimitLabel);

            add(userUsedLabel);

            // Each row hangs below the value label of the row above rather than its name label, so
            // the name and value of a row share a top edge.
            layout.putConstraint(north, userUsedLabel, vDist, south, userLimitValueLabel);
            // The east offset of zero right-aligns this name with the "*Quota:" label above it.
            layout.putConstraint(east, userUsedLabel, 0, east, userLimitLabel);

            add(userUsedValueLabel);

            layout.putConstraint(north, userUsedValueLabel, vDist, south, userLimitValueLabel);
            layout.putConstraint(west, userUsedValueLabel, 0, west, userLimitValueLabel);

            add(userFreeLabel);
            layout.putConstraint(north, userFreeLabel, vDist, south, userUsedValueLabel);
            layout.putConstraint(east, userFreeLabel, 0, east, userUsedLabel);

            add(userFreeValueLabel);

            layout.putConstraint(north, userFreeValueLabel, vDist, south, userUsedValueLabel);
            layout.putConstraint(west, userFreeValueLabel, 0, west, userUsedValueLabel);

            add(userSeparator);
            layout.putConstraint(north, userSeparator, 2, south, userFreeValueLabel);
            // The separator's east edge is tied to the east edge spring of the second footnote
            // line, which is only added further down. The spring is resolved at layout time, so
            // the line stretches to the footnote's width.
            layout.getConstraints(userSeparator).setConstraint(east, layout.getConstraint(east, userUsageDescription2Label));
            // The separator and both footnote lines start 10px in from the quota chart's left
            // edge.
            layout.putConstraint(west, userSeparator, 10, west, userUsageChartPanel);

            add(userUsageDescriptionLabel);
            layout.putConstraint(north, userUsageDescriptionLabel, 2, south, userSeparator);
            layout.putConstraint(west, userUsageDescriptionLabel, 0, west, userSeparator);

            add(userUsageDescription2Label);
            layout.putConstraint(north, userUsageDescription2Label, 2, south, userUsageDescriptionLabel);
            layout.putConstraint(west, userUsageDescription2Label, 0, west, userUsageDescriptionLabel);

        }
        // Layout Server Usage Chart and stats
        add(serverUsageChartPanel);
        if (showUserUsageChart) {
            layout.putConstraint(north, serverUsageChartPanel, vDist, north, this);
            // Beside the quota gauge, the server chart hangs from the panel's right edge with a
            // 20px inset.
            layout.putConstraint(east, serverUsageChartPanel, -20, east, this);
        } else {
            layout.putConstraint(north, serverUsageChartPanel, vDist, north, this);
            // With no quota gauge, the server chart sits alone 160px from the panel's left edge.
            layout.putConstraint(west, serverUsageChartPanel, 160, west, this);
        }

        add(totalSlotsLabel);
        layout.putConstraint(north, totalSlotsLabel, vDist, south, serverUsageChartPanel);
        // The stats rows sit under the server chart. Names are right-aligned on the east edge of
        // "Total slots:", which starts 70px into the chart, and values start 90px left of the
        // chart's right edge.
        layout.putConstraint(west, totalSlotsLabel, 70, west, serverUsageChartPanel);

        add(totalSlotsValueLabel);
        layout.putConstraint(north, totalSlotsValueLabel, vDist, south, serverUsageChartPanel);
        layout.putConstraint(west, totalSlotsValueLabel, -90, east, serverUsageChartPanel);

        add(serverUsedSlotsLabel);
        layout.putConstraint(north, serverUsedSlotsLabel, vDist, south, totalSlotsValueLabel);
        layout.putConstraint(east, serverUsedSlotsLabel, 0, east, totalSlotsLabel);

        add(serverUsedSlotsValueLabel);
        layout.putConstraint(north, serverUsedSlotsValueLabel, vDist, south, totalSlotsValueLabel);
        layout.putConstraint(west, serverUsedSlotsValueLabel, 0, west, totalSlotsValueLabel);

        add(serverFreeSlotsLabel);
        layout.putConstraint(north, serverFreeSlotsLabel, vDist, south, serverUsedSlotsValueLabel);
        layout.putConstraint(east, serverFreeSlotsLabel, 0, east, serverUsedSlotsLabel);

        add(serverFreeSlotsValueLabel);
        layout.putConstraint(north, serverFreeSlotsValueLabel, vDist, south, serverUsedSlotsValueLabel);
        layout.putConstraint(west, serverFreeSlotsValueLabel, 0, west, serverUsedSlotsValueLabel);

        add(serverSeparator);
        layout.putConstraint(north, serverSeparator, 2, south, serverFreeSlotsValueLabel);
        // This separator spans from 10px inside the chart's left edge to the chart's right edge.
        layout.getConstraints(serverSeparator).setConstraint(east, layout.getConstraint(east, serverUsageChartPanel));
        layout.putConstraint(west, serverSeparator, 10, west, serverUsageChartPanel);

        add(serverRunningLabel);
        // The job-count rows use smaller gaps than the slot rows: 2px below the separator, then
        // 5px between rows.
        layout.putConstraint(north, serverRunningLabel, 2, south, serverSeparator);
        layout.putConstraint(east, serverRunningLabel, 0, east, serverFreeSlotsLabel);

        add(serverRunningValueLabel);
        layout.putConstraint(north, serverRunningValueLabel, 2, south, serverSeparator);
        layout.putConstraint(west, serverRunningValueLabel, 0, west, serverFreeSlotsValueLabel);

        add(serverQueuedLabel);
        layout.putConstraint(north, serverQueuedLabel, 5, south, serverRunningValueLabel);
        layout.putConstraint(east, serverQueuedLabel, 0, east, serverRunningLabel);

        add(serverQueuedValueLabel);
        layout.putConstraint(north, serverQueuedValueLabel, 5, south, serverRunningValueLabel);
        layout.putConstraint(west, serverQueuedValueLabel, 0, west, serverRunningValueLabel);

        add(serverBackloggedLabel);
        layout.putConstraint(north, serverBackloggedLabel, 5, south, serverQueuedValueLabel);
        layout.putConstraint(east, serverBackloggedLabel, 0, east, serverQueuedLabel);

        add(serverBackloggedValueLabel);
        layout.putConstraint(north, serverBackloggedValueLabel, 5, south, serverQueuedValueLabel);
        layout.putConstraint(west, serverBackloggedValueLabel, 0, west, serverQueuedValueLabel);

        // Makes the SpringLayout lay out the newly added components again.
        validate();
    }

    private void initListeners() {
    }

    /**
     * activeServer must not be null, because equals is called on it. The string "All connected
     * servers" switches to aggregate mode over every message. Any other value keeps only messages
     * whose hostname equals it. With no matching message, every total stays 0, the free count
     * reads "Free/Reserved slots: 0" and the quota gauge is hidden.
     */
    public void updateStats(String activeServer) {
        int user_used = 0;
        int user_limit = 0;
        int user_free = 0;
        int server_used = 0;
        int server_total = 0;
        int server_running = 0;
        int server_queued = 0;
        int server_backlogged = 0;
        // Set only by an exact, case-sensitive match on the aggregate entry's text.
        boolean allServers = false;

        if (activeServer.equals("All connected servers")) {
            allServers = true;
        }
        // Flag if any of the ServerStatMsg provides user quota to decide if the user quota gauge is displayed.
        boolean isAnyUserManagementEnabled = false;
        // Compute server stat across checked servers
        for (ServerStatMessage ssm : ownerDialog.getServerStatMsgList()) {
            // If active item in combobox isn't All connected servers then only compute stats for that server.
            // Otherwise compute stats aggregated over all selected (checked) servers
            if (allServers || ownerDialog.getHostname(ssm).equals(activeServer)) {
                // -1 in a quota field means the value is absent. A server with either value set
                // counts as quota-enabled and its values other than -1 are added.
                boolean isUserManagementEnabled;
                // If any of values are set then user management is enabled.
                if (ssm.getUsedByCurrentUser() != -1 || ssm.getLimitPerUser() != -1) {
                    // Either field being set is enough, so a server that reports a limit but no
                    // usage still switches the panel into quota mode.
                    isUserManagementEnabled = true;
                } else {
                    isUserManagementEnabled = false;
                }
                // If any of the ServerStatMessage has user quota info (user limit, used slots) then we keep user
                // management flag on
                if (isUserManagementEnabled) {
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
                // Queued jobs count as slot usage here just like running ones, so used can exceed
                // total.
                server_total += ssm.getTotalSlotCount();
                server_running += ssm.getRunningJobCount();
                server_queued += ssm.getQueuedJobCount();
                // Backlogged jobs are always summed for the backlog row, but they add to
                // server_used only for servers that report no quota.
                server_backlogged += ssm.getBackloggedJobCount();

                if (!isUserManagementEnabled) {
                    // If user mgmt isn't enabled then backlogged jobs do count against the server usage.
                    server_used += ssm.getBackloggedJobCount();
                } else {
                    // In aggregate mode, a running user total of exactly -1 is reset to 0. For
                    // example, one server with used -1 and limit 10 leaves used 0 and limit 10.
                    if (allServers) {
                        // If any of the values are -1 (which is the indication of user mgmt is disabled then reset it to 0).
                        if (user_used == -1) {
                            user_used = 0;
                        }
                        // This reset is applied only in aggregate mode; a single selected server
                        // keeps its summed values as they are.
                        if (user_limit == -1) {
                            user_limit = 0;
                        }
                    }
                }
            }
        }
        // Update the stats labels
        if (server_total == 0) {
            // A total of zero would make the percentage divide by zero, so only the raw count is
            // shown.
            serverUsedSlotsValueLabel.setText(String.valueOf(server_used));
        } else {
            // Multiplying by 100 before the integer division keeps the percentage from truncating
            // to 0. For example, 9 used of 8 total shows "9 ( 112% )", and 3 of 8 shows "3 ( 37%
            // )".
            serverUsedSlotsValueLabel.setText(String.valueOf(server_used) + " ( " + ((server_used * 100) / server_total)
                    + "% )");
        }
        totalSlotsValueLabel.setText(String.valueOf(server_total));

        // Check if Server limit is overage
        int server_free = server_total - server_used;
        if (server_free < 0) {
            serverFreeSlotsLabel.setText("Overage:");
            // Multiplying by -1 shows the overage as a positive count.
            serverFreeSlotsValueLabel.setText(String.valueOf(-1 * server_free));
            serverFreeSlotsLabel.setForeground(overageColor);
            serverFreeSlotsValueLabel.setForeground(overageColor);
        } else {
            serverFreeSlotsLabel.setText("Free/Reserved slots:");
            serverFreeSlotsValueLabel.setText(String.valueOf(server_free));
            serverFreeSlotsLabel.setForeground(freeColor);
            serverFreeSlotsValueLabel.setForeground(freeColor);
        }
        // The backlog row is written only in the non-quota branch below, because quota mode hides
        // it.
        serverRunningValueLabel.setText(String.valueOf(server_running));
        serverQueuedValueLabel.setText(String.valueOf(server_queued));
        // We have either user usage info or server usage info to display.
        if (isAnyUserManagementEnabled) {
            // Used 12 against a limit of 10 gives free -2: the used label shows "12 ( 120% )" and
            // the free row turns red as "Overage:" 2.
            user_free = user_limit - user_used;
            // Quota mode can still leave the limit at 0, for example when servers report usage but
            // no limit. This guard then avoids dividing by zero.
            if (user_limit == 0) {
                userUsedValueLabel.setText(String.valueOf(user_used));
            } else {
                userUsedValueLabel.setText(String.valueOf(user_used) + " ( " + ((user_used * 100) / user_limit) + "% )");
            }
            userLimitValueLabel.setText(String.valueOf(user_limit));
            if (user_free >= 0) {
                // This recomputes the same value as user_free, which is known here to be zero or
                // more.
                userFreeValueLabel.setText(String.valueOf(user_limit - user_used));
                userFreeLabel.setText("Free:");
                userFreeLabel.setForeground(freeColor);
                userFreeValueLabel.setForeground(freeColor);
            } else {
                userFreeLabel.setText("Overage:");
                userFreeValueLabel.setText(String.valueOf(-1 * user_free));
                userFreeLabel.setForeground(overageColor);
                userFreeValueLabel.setForeground(overageColor);
            }
            // Hide backlog job numbers.
            serverBackloggedLabel.setVisible(false);
            serverBackloggedValueLabel.setVisible(false);
            // Update user quota
            userUsageChart.setLimit(user_limit);
            userUsageChart.setData(user_used);
            // The layout is rebuilt only when the visibility actually changes, so repeated updates
            // in the same mode keep the existing layout.
            if (!userUsageChartPanel.isVisible()) {
                userUsageChartPanel.setVisible(true);
                initLayout();
            }
        } else {
            serverBackloggedValueLabel.setText(String.valueOf(server_backlogged));
            serverBackloggedLabel.setVisible(true);
            serverBackloggedValueLabel.setVisible(true);
            // Hiding the quota gauge and running initLayout moves the server gauge to its
            // stand-alone position 160px from the left.
            if (userUsageChartPanel.isVisible()) {
                userUsageChartPanel.setVisible(false);
                initLayout();
            }
        }
        // Update server usage
        serverUsageChart.setLimit(server_total);
        serverUsageChart.setData(server_used);
        // Redraws the panel so the new label text, colours and dial values appear.
        repaint();
    }
}
