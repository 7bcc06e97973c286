/*
 * Shows a modal dialog that lists the user's saved server connections and lets the user choose,
 * per connection, whether usage statistics are sent to it. The constructor builds the widgets,
 * lays them out, wires the buttons and then fills the table from Userdata. Rows with one specific
 * server address come first, and the rest follow in stored order. Save reads each row's name and
 * column-3 flag back into a name-to-Boolean map, hands it to Userdata and hides the dialog; Cancel
 * only hides it.
 */
package ui.gui.dialogs;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.table.OSXTableCellRenderer;
import ui.gui.table.UsageStatsServersModel;

public class SendingUsageStatsServersDialog extends JDialog {
    
    
    // ###################################################
    // # Constructors
    // ###################################################
    
    public SendingUsageStatsServersDialog(JDialog parent) {
        // Passing true makes the dialog modal, so a caller's setVisible(true) blocks until one of
        // the button handlers hides it.
        super(parent, true);
        
        // The order matters: initLayout and initListeners dereference the fields created by
        // initComponents and would throw NullPointerException if run first.
        this.initComponents();
        this.initLayout();
        this.initListeners();
        
        // This runs after pack() in initLayout, so the window size comes from the scroll pane's
        // 550x150 preferred size and not from the number of rows.
        this.populateData();
        
        // Centering is done last so that it uses the size already fixed by pack().
        this.setLocationRelativeTo(parent);
    }
    
    
    // ###################################################
    // # GUI
    // ###################################################

    private void initComponents() {
        this.setTitle("Servers");
        
        this.infoLabel = ComponentFactory.label("Send anonymous usage statistics to servers to help us improve LONI Pipeline.");
        
        this.panel = new JPanel();
        
        //  SAVED CONNECTIONS
        this.connectionsModel = new UsageStatsServersModel();
        this.connectionsTable = new JTable(this.connectionsModel);
        // All three selection flags are turned off so that clicking a cell does not highlight rows
        // or columns.
        this.connectionsTable.setCellSelectionEnabled(false);
        this.connectionsTable.setRowSelectionAllowed(false);
        this.connectionsTable.setColumnSelectionAllowed(false);
        
        Font font = this.connectionsTable.getFont();
        // This keeps the table's own font family but forces plain 11 pt, taken through
        // FontManager.
        this.connectionsTable.setFont(FontManager.getInstance().getFont(font.getName(), Font.PLAIN, 11));
        this.connectionsScrollPane = new JScrollPane(this.connectionsTable);
        this.connectionsScrollPane.setPreferredSize(new Dimension(550, 150));
        this.connectionsScrollPane.setBorder(BorderFactory.createTitledBorder("Saved Servers"));
        // The scroll pane takes the panel's background so the titled border area blends with the
        // rest of the dialog.
        this.connectionsScrollPane.setBackground(this.panel.getBackground());
        
        TableCellRenderer leftJustifiedRenderer = null;
        TableCellRenderer centerJustifiedRenderer = null;
        // Two separate renderer instances are built on each platform because alignment is stored
        // per instance; sharing one would centre every column it is set on.
        if (Constants.isOSX) {
            leftJustifiedRenderer = new OSXTableCellRenderer();
            
            OSXTableCellRenderer tcr = new OSXTableCellRenderer();
            tcr.setHorizontalAlignment(JLabel.CENTER);
            centerJustifiedRenderer = tcr;
            
        } else {
            leftJustifiedRenderer = new DefaultTableCellRenderer();
            
            DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
            tcr.setHorizontalAlignment(JLabel.CENTER);
            centerJustifiedRenderer = tcr;
        }
        
        TableColumnModel savedTCM = this.connectionsTable.getColumnModel();
        this.connectionsModel.getClass();
        // The column indexes follow the row array in addRowToConnectionsTable: 0 name and 1
        // address are left-aligned, and 2 username is centred.
        savedTCM.getColumn(0).setCellRenderer(leftJustifiedRenderer);
        this.connectionsModel.getClass();
        savedTCM.getColumn(1).setCellRenderer(leftJustifiedRenderer);
        this.connectionsModel.getClass();
        savedTCM.getColumn(2).setCellRenderer(centerJustifiedRenderer);
        
        this.connectionsModel.getClass();
        // Setting both min and max to 60 pins column 3's width, so columns 0 to 2 share the rest
        // of the pane's width when it is resized.
        savedTCM.getColumn(3).setMaxWidth(60);
        this.connectionsModel.getClass();
        savedTCM.getColumn(3).setMinWidth(60);

        
        //  BUTTONS
        this.saveButton = ComponentFactory.button("Save");
        this.cancelButton = ComponentFactory.button("Cancel");
    }
    
    private void initLayout() {
        this.layout = new SpringLayout();
        
        // Panel
        this.getContentPane().add(this.panel);
        this.panel.setLayout(this.layout);
        
        this.panel.add(this.infoLabel);
        this.layout.putConstraint(SpringLayout.WEST, this.infoLabel, 12, SpringLayout.WEST, this.panel);
        this.layout.putConstraint(SpringLayout.NORTH, this.infoLabel, 12, SpringLayout.NORTH, this.panel);
        
        this.panel.add(this.connectionsScrollPane);
        this.layout.putConstraint(SpringLayout.WEST, this.connectionsScrollPane, 12, SpringLayout.WEST, this.panel);
        // The table sits 10 px below the label and shares its 12 px left margin from the panel.
        this.layout.putConstraint(SpringLayout.NORTH, this.connectionsScrollPane, 10, SpringLayout.SOUTH, this.infoLabel);

        this.panel.add(this.saveButton);
        this.layout.putConstraint(SpringLayout.NORTH, this.saveButton, 8, SpringLayout.SOUTH, this.connectionsScrollPane);
        this.panel.add(this.cancelButton);
        // Aligning the bottoms keeps Cancel on the same row as Save.
        this.layout.putConstraint(SpringLayout.SOUTH, this.cancelButton, 0, SpringLayout.SOUTH, this.saveButton);
        
        // On Windows Save comes before Cancel, and Cancel is the rightmost button, 10 px inside
        // the pane's right edge; on other platforms the order is reversed.
        if (Constants.isWindows) {
            this.layout.putConstraint(SpringLayout.EAST, this.cancelButton, -10, SpringLayout.EAST, this.connectionsScrollPane);
            this.layout.putConstraint(SpringLayout.EAST, this.saveButton, -10, SpringLayout.WEST, this.cancelButton);

        } else {
            this.layout.putConstraint(SpringLayout.EAST, this.saveButton, -10, SpringLayout.EAST, this.connectionsScrollPane);
            this.layout.putConstraint(SpringLayout.EAST, this.cancelButton, -10, SpringLayout.WEST, this.saveButton);
        }

        // Size the panel to fit its components plus a margin
        SpringLayout.Constraints panelConstraints = this.layout.getConstraints(this.panel);
        // Tying the panel's south and east edges to the Save button and the scroll pane, plus 12,
        // gives the SpringLayout panel a preferred size, so pack() can size the window with a 12
        // px margin.
        panelConstraints.setConstraint("South", Spring.sum(
                Spring.constant(12),
                this.layout.getConstraint("South", this.saveButton)));
        panelConstraints.setConstraint("East", Spring.sum(
                Spring.constant(12),
                this.layout.getConstraint("East", this.connectionsScrollPane)));

        this.validate();
        this.pack();
    }
    
    private void initListeners() {
        this.cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel writes nothing back, so flag edits left in the model are thrown away the
                // next time populateData reloads the rows.
                setVisible(false);
            }
        });
        
        this.saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveButtonAction();
            }
        });
    }

    
    // ###################################################
    // # callback actions
    // ###################################################

    public final void populateData() {
        // Clearing first lets populateData be called again without adding the rows twice.
        this.connectionsModel.clearAllRows();
        
        Userdata userdata = Userdata.getUserdata();
        List<ConnectionInfo> allConnections = userdata.getConnections();
        
        this.populateSavedConnections(allConnections);
    }
    
    /**
     * Example: stored order [A other, B match, C other, D match] gives rows B and D in
     * ConnectionInfo's natural ordering (Collections.sort needs it to be Comparable), then A and C
     * in stored order.
     */
    private void populateSavedConnections(List<ConnectionInfo> allConnections) {
        // sort connections
        List<ConnectionInfo> craniumCIs = new LinkedList<ConnectionInfo>();
        List<ConnectionInfo> otherCIs = new LinkedList<ConnectionInfo>();
        
        // Copying into a new list means the removals below leave the list from Userdata untouched.
        otherCIs.addAll(allConnections);
        for (ConnectionInfo conn : allConnections) {
            if (conn.address.equals("primary-server.example")) {
                craniumCIs.add(conn);
            }
        }
        
        Collections.sort(craniumCIs);
        
        // add primary server connections to JTable first
        for (ConnectionInfo conn : craniumCIs) {
            // remove(Object) uses equals and drops only the first equal element, so each moved
            // connection is left out of the second pass.
            otherCIs.remove(conn);
            this.addRowToConnectionsTable(conn);
        }
        
        // add remaining connections
        for (ConnectionInfo conn : otherCIs) {
            this.addRowToConnectionsTable(conn);
        }
    }
    
    private void addRowToConnectionsTable(ConnectionInfo conn) {
        // This array's order fixes the column indexes read back in saveButtonAction: 0 is name and
        // 3 is the send flag.
        this.connectionsModel.addRow(new Object[]{conn.name, conn.address, conn.username, conn.sendUsageStats});
    }
    
    private void saveButtonAction() {
        // The map is keyed by connection name, so if two rows share a name, the later row's flag
        // overwrites the earlier one.
        Map<String, Boolean> result = new HashMap<String, Boolean>();
        
        for (int i=0; i<this.connectionsModel.getRowCount(); i++) {
            UsageStatsServersModel connectionsModel = this.connectionsModel;
            this.connectionsModel.getClass();
            String name = (String) connectionsModel.getValueAt(i, 0);
            
            UsageStatsServersModel connectionsModel1 = this.connectionsModel;
            this.connectionsModel.getClass();
            // The cast expects column 3 to hold a Boolean; a null there would throw
            // NullPointerException on unboxing.
            boolean enable = (Boolean) connectionsModel1.getValueAt(i, 3);

            result.put(name, enable);
        }
        
        Userdata userdata = Userdata.getUserdata();
        // The whole map goes to Userdata in one call, with an entry for every row shown.
        userdata.updateConnectionInfoSendUsageStats(result);
        
        // Hiding the dialog ends the modal block in the caller.
        this.setVisible(false);
    }
    
    

    
    
    // ###################################################
    // # GUI variables
    // ###################################################

    private String north = "North";
    @SuppressWarnings("unused")
    private String south = "South";
    private String west = "West";
    @SuppressWarnings("unused")
    private String east = "East";
    
    private JLabel infoLabel;
    private JScrollPane connectionsScrollPane;
    private JTable connectionsTable;
    private UsageStatsServersModel connectionsModel;
    
    private JButton saveButton;
    private JButton cancelButton;
    
    private JPanel panel;
    
    private SpringLayout layout;
    
    /**
     * JDialog is Serializable, so this pins the serialization version.
     */
    static final long serialVersionUID = 1L;
    
}
