/*
 * Renders two dial gauges, one for physical and one for virtual memory, each with right-aligned
 * Total, Used and Free rows beneath it. The gauges are refreshed from the owner dialog's list of
 * server status messages. The constructor builds the charts and labels before laying them out, so
 * initComponents must run before initLayout, which adds the fields it fills. updateStats sums the
 * memory figures of every message whose host matches the chosen server, or of all messages for
 * "All connected servers". It writes the sums through stringMem into the value labels, sets each
 * dial's limit to the total and sets its value to the used amount.
 */
package ui.gui.panels.serverstats;

import execution.message.ServerStatMessage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.jfree.chart.ChartPanel;

import ui.gui.ComponentFactory;
import ui.gui.charts.DialChart;
import ui.gui.dialogs.ServerStatsDialog;

public class MemoryGaugeViewPanel extends JPanel {

    private DialChart physicalChart;
    private DialChart virtualChart;

    private ChartPanel physicalChartPanel;
    private ChartPanel virtualChartPanel;

    private JLabel physicalUsedLabel;
    private JLabel physicalFreeLabel;
    private JLabel physicalTotalLabel;

    private JLabel physicalUsedValueLabel;
    private JLabel physicalFreeValueLabel;
    private JLabel physicalTotalValueLabel;
    
    private JLabel virtualUsedLabel;
    private JLabel virtualFreeLabel;
    private JLabel virtualTotalLabel;

    private JLabel virtualUsedValueLabel;
    private JLabel virtualFreeValueLabel;
    private JLabel virtualTotalValueLabel;

    private Font gaugeStatsFont = new Font(Font.DIALOG, Font.PLAIN, 10);
    private Font descriptionFont = new Font(Font.DIALOG, Font.PLAIN, 9);

    private Color gaugeStatsColor = Color.BLACK;
    /**
     * Free rows get a dark green, two darker() steps from pure green, while the used and total
     * rows stay black.
     */
    private Color freeColor = Color.GREEN.darker().darker();
    private Color overageColor = Color.RED;

	private final ServerStatsDialog ownerDialog;

    private String north = SpringLayout.NORTH;
    private String south = SpringLayout.SOUTH;
    private String west = SpringLayout.WEST;
    private String east = SpringLayout.EAST;

    private final int dist = 5;
    private final int vDist = 8;
    private final int panelMargin = 20;
    static final long serialVersionUID = 1L;

    public MemoryGaugeViewPanel(ServerStatsDialog owner) {
        ownerDialog = owner;
        initComponents();
        initLayout();
        initListeners();
    }
    
    private void initComponents() {
        physicalChart = new DialChart("Physical Mem.");
        // Both dials get the same white-to-(240, 227, 185) gradient background, each through its
        // own GradientPaint instance.
        GradientPaint gp = new GradientPaint(new Point(), new Color(255, 255, 255), new Point(), new Color(240, 227, 185));
        physicalChart.setBackground(gp);

        virtualChart = new DialChart("Virtual Mem.");
        GradientPaint gp2 = new GradientPaint(new Point(), new Color(255, 255, 255), new Point(), new Color(240, 227, 185));
        virtualChart.setBackground(gp2);

        physicalChartPanel = physicalChart.getPanel();
        // SpringLayout sizes a child from its preferred size when only one edge per axis is
        // constrained, so 250 by 260 fixes each gauge's size.
        physicalChartPanel.setPreferredSize(new Dimension(250, 260));
        virtualChartPanel = virtualChart.getPanel();
        virtualChartPanel.setPreferredSize(new Dimension(250, 260));
        physicalUsedLabel = ComponentFactory.label("Used:");
        physicalFreeLabel = ComponentFactory.label("Free:");
        physicalTotalLabel = ComponentFactory.label("Total:");
        virtualUsedLabel = ComponentFactory.label("Used:");
        virtualFreeLabel = ComponentFactory.label("Free:");
        virtualTotalLabel = ComponentFactory.label("Total:");
        physicalUsedValueLabel = ComponentFactory.label("N/A");
        physicalFreeValueLabel = ComponentFactory.label("N/A");
        physicalTotalValueLabel = ComponentFactory.label("N/A");
        virtualUsedValueLabel = ComponentFactory.label("N/A");
        virtualFreeValueLabel = ComponentFactory.label("N/A");
        virtualTotalValueLabel = ComponentFactory.label("N/A");
        
        physicalUsedLabel.setFont(gaugeStatsFont);
        physicalFreeLabel.setFont(gaugeStatsFont);
        physicalTotalLabel.setFont(gaugeStatsFont);
        physicalUsedValueLabel.setFont(gaugeStatsFont);
        physicalFreeValueLabel.setFont(gaugeStatsFont);
        physicalTotalValueLabel.setFont(gaugeStatsFont);
        virtualUsedLabel.setFont(gaugeStatsFont);
        virtualFreeLabel.setFont(gaugeStatsFont);
        virtualTotalLabel.setFont(gaugeStatsFont);
        virtualUsedValueLabel.setFont(gaugeStatsFont);
        virtualFreeValueLabel.setFont(gaugeStatsFont);
        virtualTotalValueLabel.setFont(gaugeStatsFont);
        
        physicalUsedLabel.setForeground(gaugeStatsColor);
        physicalFreeLabel.setForeground(freeColor);
        physicalTotalLabel.setForeground(gaugeStatsColor);
        physicalUsedValueLabel.setForeground(gaugeStatsColor);
        physicalFreeValueLabel.setForeground(freeColor);
        physicalTotalValueLabel.setForeground(gaugeStatsColor);
        virtualUsedLabel.setForeground(gaugeStatsColor);
        virtualFreeLabel.setForeground(freeColor);
        virtualTotalLabel.setForeground(gaugeStatsColor);
        virtualUsedValueLabel.setForeground(gaugeStatsColor);
        virtualFreeValueLabel.setForeground(freeColor);
        virtualTotalValueLabel.setForeground(gaugeStatsColor);
    }
    
    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        
        // Clears any existing children so the panel holds just the components added below.
        removeAll();
        
        add(physicalChartPanel);
        layout.putConstraint(north, physicalChartPanel, vDist, north, this);
        // The physical gauge sits 8 pixels (vDist) from the top and 40 pixels (twice panelMargin)
        // from the left edge.
        layout.putConstraint(west, physicalChartPanel, panelMargin*2, west, this);

        add(physicalTotalLabel);
        // The Total caption's right edge is pinned 110 pixels right of the chart's left edge; the
        // Used and Free captions below copy that right edge, so the three captions line up
        // right-aligned in one column.
        layout.putConstraint(north, physicalTotalLabel, vDist, south, physicalChartPanel);
        layout.putConstraint(east, physicalTotalLabel, 110, west, physicalChartPanel);

        add(physicalTotalValueLabel);
        layout.putConstraint(north, physicalTotalValueLabel, vDist, south, physicalChartPanel);
        // Value labels start 5 pixels right of the Used caption, and since all captions share one
        // right edge, every row's value lines up in a column. SpringLayout resolves this when it
        // lays out, so the Used caption need not be added yet.
        layout.putConstraint(west, physicalTotalValueLabel, dist, east, physicalUsedLabel);

        add(physicalUsedLabel);
        // Each row's top is 8 pixels below the caption of the row above, giving the order Total,
        // Used, Free.
        layout.putConstraint(north, physicalUsedLabel, vDist, south, physicalTotalLabel);
        layout.putConstraint(east, physicalUsedLabel, 0, east, physicalTotalLabel);

        add(physicalUsedValueLabel);
        layout.putConstraint(north, physicalUsedValueLabel, vDist, south, physicalTotalLabel);
        layout.putConstraint(west, physicalUsedValueLabel, dist, east, physicalUsedLabel);

        add(physicalFreeLabel);
        layout.putConstraint(north, physicalFreeLabel, vDist, south, physicalUsedLabel);
        layout.putConstraint(east, physicalFreeLabel, 0, east, physicalUsedLabel);

        add(physicalFreeValueLabel);
        layout.putConstraint(north, physicalFreeValueLabel, vDist, south, physicalUsedLabel);
        layout.putConstraint(west, physicalFreeValueLabel, dist, east, physicalFreeLabel);
        
        add(virtualChartPanel);
        layout.putConstraint(north, virtualChartPanel, vDist, north, this);
        // The virtual gauge is anchored from the right, 20 pixels in from the panel's east edge,
        // and its rows below mirror the physical block.
        layout.putConstraint(east, virtualChartPanel, -panelMargin, east, this);
        

        add(virtualTotalLabel);
        layout.putConstraint(north, virtualTotalLabel, vDist, south, virtualChartPanel);
        layout.putConstraint(east, virtualTotalLabel, 110, west, virtualChartPanel);
        

        add(virtualTotalValueLabel);
        layout.putConstraint(north, virtualTotalValueLabel, vDist, south, virtualChartPanel);
        layout.putConstraint(west, virtualTotalValueLabel, dist, east, virtualUsedLabel);
        

        add(virtualUsedLabel);
        layout.putConstraint(north, virtualUsedLabel, vDist, south, virtualTotalLabel);
        layout.putConstraint(east, virtualUsedLabel, 0, east, virtualTotalLabel);
        
        add(virtualUsedValueLabel);
        layout.putConstraint(north, virtualUsedValueLabel, vDist, south, virtualTotalLabel);
        layout.putConstraint(west, virtualUsedValueLabel, dist, east, virtualUsedLabel);
        
        add(virtualFreeLabel);
        layout.putConstraint(north, virtualFreeLabel, vDist, south, virtualUsedLabel);
        layout.putConstraint(east, virtualFreeLabel, 0, east, virtualUsedLabel);
        
        add(virtualFreeValueLabel);
        layout.putConstraint(north, virtualFreeValueLabel, vDist, south, virtualUsedLabel);
        layout.putConstraint(west, virtualFreeValueLabel, dist, east, virtualFreeLabel);

        // Lays the children out now that every constraint is in place.
        validate();
    }
    
    private void initListeners() {
 
    }
    
    /**
     * activeServer must not be null, since equals is called on it. A name that matches no
     * message's hostname leaves every sum at 0, so each value label reads "0 MB" and both dials
     * get a limit and value of 0.
     */
    public void updateStats(String activeServer) {
        double total = 0.0;
        double free = 0.0;
        double used = 0.0;
        double v_total = 0.0;
        double v_free = 0.0;
        double v_used = 0.0;
        boolean allServers = false;
        if (activeServer.equals("All connected servers")) {
            allServers = true;
        }

        for (ServerStatMessage ssm: ownerDialog.getServerStatMsgList()) {
            if (allServers || ownerDialog.getHostname(ssm).equals(activeServer)) {
                total += ssm.getTotalMemory();
                free += ssm.getFreeMemory();
                // Used memory is derived per message as total minus free; for example, 16 total
                // and 4 free add 12 to used.
                used += ssm.getTotalMemory()-ssm.getFreeMemory();
                v_total += ssm.getTotalVirtualMemory();
                v_free += ssm.getFreeVirtualMemory();
                v_used += ssm.getTotalVirtualMemory() - ssm.getFreeVirtualMemory();
            }
        }
        physicalFreeValueLabel.setText(stringMem(free));
        physicalUsedValueLabel.setText(stringMem(used));
        physicalTotalValueLabel.setText(stringMem(total));
        // The int casts drop fractions, so a total of 15.9 gives a dial limit of 15. The labels
        // still show up to two decimals because they format the unrounded doubles.
        physicalChart.setLimit((int)total);
        physicalChart.setData((int)used);
        virtualFreeValueLabel.setText(stringMem(v_free));
        virtualUsedValueLabel.setText(stringMem(v_used));
        virtualTotalValueLabel.setText(stringMem(v_total));
        virtualChart.setLimit((int)v_total);
        virtualChart.setData((int)v_used);
        repaint();
    }
    
    /**
     * Treats the figure as gigabytes, as its inline comments say. Below 1 it scales by 1024 into
     * megabytes, from 1 up to 1024 it stays in gigabytes, and from 1024 up it divides by 1024 into
     * terabytes. So 0.5 gives "512 MB", 7.5 gives "7.5 GB" and 2048 gives "2 TB".
     */
    private String stringMem(double mem) {
        // "#.##" keeps at most two decimals and drops trailing zeros, so 3.0 prints as "3".
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        if (mem < 1.0) {
            // In megabytes as fraction of a gigabyte
            return twoDForm.format(mem*1024.0) + " MB";
        } else if (mem >= 1.0 && mem < 1024.0) {
            // In gigabytes
            return twoDForm.format(mem) + " GB";
        } else {
            return twoDForm.format(mem/1024.0) + " TB";
        }
    }
}
