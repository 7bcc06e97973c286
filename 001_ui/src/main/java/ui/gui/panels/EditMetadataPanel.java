/*
 * Edits a ConcreteModule's list of metadata actions as table rows, with rowActions kept as a list
 * parallel to the rows. Index i of both lists describes the same action, so every add, remove and
 * refill changes both lists together. isFixed marks loaded actions that are automatic or use
 * string extracts, and the table model consults it to lock every cell except the XPath in such
 * rows. On OK, preOkEditAction requires an XPath in each row. okEditAction then builds a fresh
 * list of actions from the rows, carries the hidden settings of fixed rows over from their
 * original actions, and replaces the module's list.
 */
package ui.gui.panels;

import data.MetadataAction;
import data.module.ConcreteModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.EditModuleDialog;

/**
 * The Metadata tab of an executable module: the actions that add entries to the metadata of its
 * outputs after a run. Each row is one action: append or modify, the XPath of the element, and
 * where the entry's name and value come from. Actions that fill a table from a stream, or read
 * their text from a stream, keep those settings; they are shown but only their XPath can change.
 */
public class EditMetadataPanel extends JPanel implements ModuleEditor {

    /**
     * Columns are read by index throughout: 0 is the action, 1 the XPath, 2 and 3 the name source
     * and name, and 4 and 5 the value source and value.
     */
    private static final String[] COLUMNS = { "Action", "XPath", "Name from", "Name", "Value from", "Value" };
    /**
     * Choices for the two source columns; the first is the default for new rows.
     */
    private static final String[] OPTIONS = { "Specified", "From metadata", "From input parameter" };

    private ConcreteModule module;
    private SpringLayout layout;
    /** The action behind each row; null for a row added here. */
    private List<MetadataAction> rowActions = new ArrayList<MetadataAction>();

    public EditMetadataPanel(EditModuleDialog owner, ConcreteModule module, SpringLayout layout) {
        this.module = module;
        this.layout = layout;
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    private boolean isFixed(MetadataAction ma) {
        // A new row, marked by null, is never fixed.
        return ma != null && (ma.isAuto() || ma.getNameStringExtract() != null || ma.getValueStringExtract() != null);
    }

    private void populateData() {
        // Empties both lists so they start aligned.
        tableModel.setRowCount(0);
        rowActions.clear();
        for (MetadataAction ma : module.getMetadataActions()) {
            // Automatic actions show "(table)" in both source columns instead of their options.
            tableModel.addRow(new Object[] { ma.getAction() == MetadataAction.Action.MODIFY ? "Modify" : "Append",
                ma.getXPath(), ma.isAuto() ? "(table)" : ma.getNameOption(), ma.getNameValue(),
                ma.isAuto() ? "(table)" : ma.getValueOption(), ma.getValueValue() });
            rowActions.add(ma);
        }
    }

    private void initComponents() {
        tableModel = new DefaultTableModel(COLUMNS, 0) {
            static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                // The XPath stays editable in every row, and the other cells only in rows that are
                // not fixed; rowActions.get(row) relies on that list matching the rows.
                return column == 1 || !isFixed(rowActions.get(row));
            }
        };
        table = new JTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JComboBox actionBox = ComponentFactory.combobox();
        actionBox.addItem("Append");
        actionBox.addItem("Modify");
        // Action cells are picked from Append or Modify.
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(actionBox));
        // The name source and value source columns each get their own combo box of OPTIONS.
        for (int col : new int[] { 2, 4 }) {
            JComboBox optionBox = ComponentFactory.combobox();
            for (String o : OPTIONS) {
                optionBox.addItem(o);
            }
            table.getColumnModel().getColumn(col).setCellEditor(new DefaultCellEditor(optionBox));
        }
        scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(560, 220));
        infoLabel = ComponentFactory.label("Entries added to the metadata of the outputs after each run.");
        addButton = ComponentFactory.button("Add");
        removeButton = ComponentFactory.button("Remove");
        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);
    }

    private void initLayout() {
        setLayout(layout);
        add(infoLabel);
        add(scrollPane);
        add(addButton);
        add(removeButton);
        add(errorLabel);
        layout.putConstraint(north, infoLabel, panelMargin, north, this);
        layout.putConstraint(west, infoLabel, panelMargin, west, this);
        layout.putConstraint(north, scrollPane, vDist, south, infoLabel);
        layout.putConstraint(west, scrollPane, panelMargin, west, this);
        layout.putConstraint(east, scrollPane, -panelMargin, east, this);
        layout.putConstraint(south, scrollPane, -vDist, north, addButton);
        layout.putConstraint(south, addButton, -vDist, north, errorLabel);
        layout.putConstraint(west, addButton, panelMargin, west, this);
        layout.putConstraint(north, removeButton, 0, north, addButton);
        layout.putConstraint(west, removeButton, dist, east, addButton);
        layout.putConstraint(south, errorLabel, -panelMargin, south, this);
        layout.putConstraint(west, errorLabel, panelMargin, west, this);
    }

    private void initListeners() {
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new row appends, with the XPath blank and both sources set to the first
                // option; its null entry in rowActions marks it as new.
                tableModel.addRow(new Object[] { "Append", "", OPTIONS[0], "", OPTIONS[0], "" });
                rowActions.add(null);
                int row = tableModel.getRowCount() - 1;
                // Selects the new row, so Remove acts on it straight away.
                table.setRowSelectionInterval(row, row);
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow();
                if (row >= 0) {
                    // Ends an open cell edit before its row is removed.
                    if (table.isEditing())
                        table.getCellEditor().stopCellEditing();
                    // Removing the same index from both lists keeps them aligned.
                    tableModel.removeRow(row);
                    rowActions.remove(row);
                }
            }
        });
    }

    /**
     * Every action needs the XPath of the element it writes.
     */
    public boolean preOkEditAction() {
        // Commits a pending edit, so the check sees text that is still being typed.
        if (table.isEditing())
            table.getCellEditor().stopCellEditing();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // The first row with a blank XPath is selected, and the check stops there.
            if (((String) tableModel.getValueAt(i, 1)).trim().length() == 0) {
                errorLabel.setText("Please enter the XPath of every metadata action.");
                table.setRowSelectionInterval(i, i);
                return false;
            }
        }
        errorLabel.setText(" ");
        return true;
    }

    public void okEditAction() {
        List<MetadataAction> actions = new LinkedList<MetadataAction>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            MetadataAction old = rowActions.get(i);
            // Any value other than "Modify" becomes APPEND.
            MetadataAction.Action action = "Modify".equals(tableModel.getValueAt(i, 0)) ? MetadataAction.Action.MODIFY
                    : MetadataAction.Action.APPEND;
            String xpath = ((String) tableModel.getValueAt(i, 1)).trim();
            MetadataAction ma;
            // Fixed rows take only the action and the XPath from the table. Their options, names,
            // values and extracts come from the original action.
            if (isFixed(old)) {
                ma = new MetadataAction(action, xpath, old.getNameOption(), old.getNameValue(), old.getNameStringExtract(),
                        old.getValueOption(), old.getValueValue(), old.getValueStringExtract());
                // Automatic actions also get back their table source, delimiter, header flags and
                // hierarchy.
                if (old.isAuto()) {
                    ma.setAuto(old.getTableSource(), old.getDelimiter(), old.isColumnHeaders(), old.isRowHeaders(),
                            old.getHierarchy());
                }
            } else {
                // Editable rows are built from the cells, with no string extracts.
                ma = new MetadataAction(action, xpath, (String) tableModel.getValueAt(i, 2),
                        (String) tableModel.getValueAt(i, 3), null, (String) tableModel.getValueAt(i, 4),
                        (String) tableModel.getValueAt(i, 5), null);
            }
            actions.add(ma);
        }
        // The module's list is replaced as a whole, so removed rows disappear from it.
        module.setMetadataActions(actions);
    }

    public void cancelEditAction() {
    }

    public void tabActivated() {
    }

    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private DefaultTableModel tableModel;
    private JTable table;
    private JScrollPane scrollPane;
    private JLabel infoLabel, errorLabel;
    private JButton addButton, removeButton;

    static final long serialVersionUID = 1L;
}
