/*
 * A non-modal dialog that keeps the newest ServerStatMessage of each sender in a map.
 * addServerStatMessage, removeServerStatMessages and getServerStatMsgList are synchronized on the
 * dialog. updateStats rebuilds the server combo box from a snapshot of the map and then calls
 * showStats. showStats switches a CardLayout: the disconnected panel when the map is empty,
 * otherwise the tabbed views. In the second case each view gets the chosen combo-box text, either
 * ALL_SERVERS or a name from getHostname. Every view panel receives the dialog itself.
 */
package ui.gui.dialogs;

import data.URL;
import execution.message.ServerStatMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import network.ConnectionManager;
import network.PLConnection;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.listeners.DialogListener;
import ui.gui.panels.serverstats.DisconnectedViewPanel;
import ui.gui.panels.serverstats.MemoryGaugeViewPanel;
import ui.gui.panels.serverstats.SlotBarViewPanel;
import ui.gui.panels.serverstats.SlotGaugeViewPanel;
import ui.gui.panels.serverstats.SlotPieViewPanel;

/**
 * Statistics of the connected servers: execution slots (gauge, bars, pie) and memory, for one
 * server or summed over all of them. Each server's latest statistics message is kept; without
 * any, the dialog says that no server is connected.
 */
public class ServerStatsDialog extends JDialog {

    /**
     * Always the first combo box item, and the text passed to the views when no single server is
     * chosen.
     */
    public static final String ALL_SERVERS = "All connected servers";
    private static final String CARD_STATS = "stats";
    private static final String CARD_DISCONNECTED = "disconnected";

    /** The latest message of each server, by the server's 'from' address. */
    private Map<String, ServerStatMessage> messages = new LinkedHashMap<String, ServerStatMessage>();

    public ServerStatsDialog() {
        super(PipelineFrame.getPipelineFrame());
        initComponents();
        initLayout();
        initListeners();
        // Needs the combo box and cards from initComponents. With the map still empty, this shows
        // the disconnected card.
        updateStats();
    }

    /**
     * Keeps the message as the latest of its server.
     */
    public synchronized void addServerStatMessage(ServerStatMessage ssm) {
        // A null message or a null sender is ignored. A newer message from the same sender
        // replaces the old one but keeps the map position the sender first had.
        if (ssm == null || ssm.getFrom() == null) {
            return;
        }
        messages.put(ssm.getFrom(), ssm);
    }

    /**
     * Forgets the messages that came through the connection.
     */
    public synchronized void removeServerStatMessages(String communicatorID) {
        // Drops every message whose communicator ID equals the given one. The argument must not be
        // null, since equals is called on it.
        messages.values().removeIf(ssm -> communicatorID.equals(ssm.getCommunicatorID()));
    }

    public synchronized List<ServerStatMessage> getServerStatMsgList() {
        // A copy, so a caller can iterate it without holding the dialog's lock while messages
        // arrive.
        return new ArrayList<ServerStatMessage>(messages.values());
    }

    /**
     * The address of the server that sent the message, as the connections window shows it (the
     * port left out when it is 8001); the sender's name when its connection is gone.
     */
    public String getHostname(ServerStatMessage ssm) {
        // Uses the first connection whose communicatorID matches the message's. A connection on
        // URL.DEFAULT_PORT gives just its fqdn; any other port gives getHostAndPort().
        for (PLConnection c : ConnectionManager.getConnectionManager().getListOfConnections()) {
            if (c.communicatorID != null && c.communicatorID.equals(ssm.getCommunicatorID())) {
                return c.port == URL.DEFAULT_PORT ? c.fqdn : c.getHostAndPort();
            }
        }
        return ssm.getFrom();
    }

    /**
     * Fills the server list again and redraws every view for the chosen server.
     */
    public void updateStats() {
        // The selection is remembered before the list is cleared.
        Object selected = serverComboBox.getSelectedItem();
        // While this flag is set, the combo box listener skips showStats for each event from
        // removeAllItems and addItem; showStats runs once at the end instead.
        updatingServers = true;
        serverComboBox.removeAllItems();
        serverComboBox.addItem(ALL_SERVERS);
        for (ServerStatMessage ssm : getServerStatMsgList()) {
            serverComboBox.addItem(getHostname(ssm));
        }
        // A remembered name that is no longer listed is not selected. The check below makes sure
        // some item, index 0 (ALL_SERVERS), is chosen when none is.
        serverComboBox.setSelectedItem(selected != null ? selected : ALL_SERVERS);
        if (serverComboBox.getSelectedIndex() < 0) {
            serverComboBox.setSelectedIndex(0);
        }
        updatingServers = false;
        showStats();
    }

    private void showStats() {
        // With no messages the views are not updated at all.
        if (messages.isEmpty()) {
            cards.show(contentPanel, CARD_DISCONNECTED);
            return;
        }
        // Every combo box item is a String: ALL_SERVERS or a name from getHostname.
        String server = (String) serverComboBox.getSelectedItem();
        slotGaugePanel.updateStats(server);
        slotBarPanel.updateStats(server);
        slotPiePanel.updateStats(server);
        memoryPanel.updateStats(server);
        cards.show(contentPanel, CARD_STATS);
    }

    private void initComponents() {
        setTitle("Server Statistics");
        serverLabel = ComponentFactory.label("Server:");
        serverComboBox = ComponentFactory.combobox();

        slotGaugePanel = new SlotGaugeViewPanel(this);
        slotBarPanel = new SlotBarViewPanel(this);
        slotPiePanel = new SlotPieViewPanel(this);
        memoryPanel = new MemoryGaugeViewPanel(this);
        disconnectedPanel = new DisconnectedViewPanel(this);

        tabs = new JTabbedPane();
        tabs.addTab("Slots", slotGaugePanel);
        tabs.addTab("Slots by Queue", slotBarPanel);
        tabs.addTab("Usage", slotPiePanel);
        tabs.addTab("Memory", memoryPanel);

        cards = new CardLayout();
        contentPanel = new JPanel(cards);
        contentPanel.add(tabs, CARD_STATS);
        contentPanel.add(disconnectedPanel, CARD_DISCONNECTED);
        // This preferred size fixes the packed size of the card area, whichever card is shown.
        contentPanel.setPreferredSize(new Dimension(600, 420));
    }

    private void initLayout() {
        JPanel top = new JPanel(new BorderLayout(5, 0));
        top.add(serverLabel, BorderLayout.WEST);
        top.add(serverComboBox, BorderLayout.CENTER);
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(top, BorderLayout.NORTH);
        panel.add(contentPanel, BorderLayout.CENTER);
        getContentPane().add(panel);
        pack();
    }

    private void initListeners() {
        DialogListener dialogListener = new DialogListener(this);
        addKeyListener(dialogListener);
        serverComboBox.addKeyListener(dialogListener);
        tabs.addKeyListener(dialogListener);
        serverComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ignores events raised inside updateStats, and those with no selection, such as
                // after removeAllItems.
                if (!updatingServers && serverComboBox.getSelectedItem() != null) {
                    showStats();
                }
            }
        });
    }

    private boolean updatingServers;
    private JLabel serverLabel;
    private JComboBox serverComboBox;
    private JTabbedPane tabs;
    private JPanel contentPanel;
    private CardLayout cards;
    private SlotGaugeViewPanel slotGaugePanel;
    private SlotBarViewPanel slotBarPanel;
    private SlotPieViewPanel slotPiePanel;
    private MemoryGaugeViewPanel memoryPanel;
    private DisconnectedViewPanel disconnectedPanel;

    static final long serialVersionUID = 1L;
}
