/*
 * Edits how one parameter's value is derived: a base chosen from the other parameters listed in
 * the module's parameter table, an ordered list of text steps in an editable table, and a flag to
 * also pass the base value. parameterTableRowChanged loads a parameter into the controls. After
 * that, every change to the combo box, the check box or the steps table calls store, which
 * rewrites the parameter's whole transformation from what the controls show. The parameter field
 * doubles as a guard: while it is null, store does nothing, so loading never writes back.
 */
package ui.gui.panels;

import data.Transformation;
import data.parameter.ConcreteParameter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;
import ui.gui.table.ParameterTableModel;

/**
 * Transformations of the selected parameter: its value is made from the value of another (input)
 * parameter, the base, changed by a list of steps (append, prepend, subtract or replace text).
 * Every change is written to the parameter at once; the module editor keeps it until OK.
 */
public class ParameterTransformationPanel extends JPanel implements ParameterPanel {

    /**
     * Shown in the base combo box in place of an empty base; store turns it back into an empty
     * string, so it never reaches the parameter as a name.
     */
    private static final String NO_BASE = "(none)";
    private static final String[] COLUMNS = { "Step", "Text", "Replacement" };
    /**
     * The choices of the step type editor in the first column; rows added with the Add button
     * start as APPEND.
     */
    private static final String[] TYPES = { Transformation.APPEND, Transformation.PREPEND, Transformation.SUBTRACT,
        Transformation.REPLACE };

    /**
     * The parameter being edited, or null while the controls are being refilled or when no row is
     * selected.
     */
    private ConcreteParameter parameter;
    private JTable parameterTable;
    private ParameterTableModel parameterTableModel;

    /**
     * The table model supplies the names offered as bases; loading cp at the end needs the
     * components and listeners already built.
     */
    public ParameterTransformationPanel(ConcreteParameter cp, JTable table, ParameterTableModel model) {
        parameter = cp;
        parameterTable = table;
        parameterTableModel = model;
        initComponents();
        initLayout();
        initListeners();
        parameterTableRowChanged(cp);
    }

    public void parameterTableRowChanged(ConcreteParameter cp) {
        // Cleared first because removing and adding combo items and rows fires the listeners,
        // which call store; with a null parameter those calls return at once instead of writing
        // half-filled controls into a parameter.
        parameter = null;
        baseComboBox.removeAllItems();
        baseComboBox.addItem(NO_BASE);
        // Any other parameter of the module can be the base.
        for (int i = 0; i < parameterTableModel.getRowCount(); i++) {
            Object name = parameterTableModel.getValueAt(i, ParameterTableModel.COLUMN_NAME);
            // Skips the parameter's own name so it cannot be its own base; with no parameter every
            // name is offered.
            if (cp == null || !name.equals(cp.getName())) {
                baseComboBox.addItem(name);
            }
        }
        stepsModel.setRowCount(0);
        // With no parameter the table stays empty and all editing controls are disabled.
        boolean enabled = cp != null;
        baseComboBox.setEnabled(enabled);
        stepsTable.setEnabled(enabled);
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        includeCheckBox.setEnabled(enabled);
        if (cp != null) {
            String base = cp.getTransformationBase();
            // A null or blank base, say "  ", selects "(none)".
            baseComboBox.setSelectedItem(base == null || base.trim().length() == 0 ? NO_BASE : base);
            for (Transformation t : cp.getTransformations()) {
                stepsModel.addRow(new Object[] { t.getType(), t.getValue(), t.getReplacement() });
            }
            includeCheckBox.setSelected(cp.isTransformedParameterIncluded());
        }
        // Set last, so from here on user changes are stored.
        parameter = cp;
    }

    /**
     * Writes the base, the steps in table order and the include flag to the parameter.
     */
    private void store() {
        // Nothing to write while loading or when no parameter is selected.
        if (parameter == null) {
            return;
        }
        Object base = baseComboBox.getSelectedItem();
        // "(none)" or no selection is written as "", the same value that loads back as "(none)".
        parameter.setTransformationBase(base == null || NO_BASE.equals(base) ? "" : base.toString());
        List<Transformation> steps = new LinkedList<Transformation>();
        for (int i = 0; i < stepsModel.getRowCount(); i++) {
            String type = (String) stepsModel.getValueAt(i, 0);
            String value = (String) stepsModel.getValueAt(i, 1);
            String replacement = (String) stepsModel.getValueAt(i, 2);
            // The row index goes in as the first argument, so row order is the step order; empty
            // text cells become "" rather than null.
            steps.add(new Transformation(i, type, value == null ? "" : value, replacement == null ? "" : replacement));
        }
        // Replaces the parameter's whole step list on each call, so removed rows disappear from it
        // too.
        parameter.setTransformations(steps);
        parameter.setTransformedParameterIncluded(includeCheckBox.isSelected());
    }

    private void initComponents() {
        baseLabel = ComponentFactory.label("Based on:");
        baseComboBox = ComponentFactory.combobox();
        stepsModel = new DefaultTableModel(COLUMNS, 0);
        stepsTable = new JTable(stepsModel);
        stepsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JComboBox typeBox = ComponentFactory.combobox();
        for (String t : TYPES) {
            typeBox.addItem(t);
        }
        // The step column edits through a combo box limited to TYPES; the other columns use the
        // default text editor.
        stepsTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(typeBox));
        stepsScrollPane = new JScrollPane(stepsTable);
        stepsScrollPane.setPreferredSize(new Dimension(300, 90));
        addButton = ComponentFactory.button("Add");
        removeButton = ComponentFactory.button("Remove");
        includeCheckBox = ComponentFactory.checkbox("Also pass the base value");
    }

    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        add(baseLabel);
        add(baseComboBox);
        add(stepsScrollPane);
        add(addButton);
        add(removeButton);
        add(includeCheckBox);
        layout.putConstraint(north, baseComboBox, dist, north, this);
        layout.putConstraint(west, baseLabel, dist, west, this);
        // The label's top sits 3 pixels below the combo box's top so its text lines up with the
        // box.
        layout.putConstraint(north, baseLabel, 3, north, baseComboBox);
        layout.putConstraint(west, baseComboBox, dist, east, baseLabel);
        layout.putConstraint(west, includeCheckBox, 2 * dist, east, baseComboBox);
        layout.putConstraint(north, includeCheckBox, 0, north, baseComboBox);
        layout.putConstraint(north, stepsScrollPane, dist, south, baseComboBox);
        layout.putConstraint(west, stepsScrollPane, dist, west, this);
        // The steps table stretches to fill the width left of the Add and Remove buttons and down
        // to the panel's bottom.
        layout.putConstraint(east, stepsScrollPane, -dist, west, addButton);
        layout.putConstraint(south, stepsScrollPane, -dist, south, this);
        layout.putConstraint(east, addButton, -dist, east, this);
        layout.putConstraint(north, addButton, 0, north, stepsScrollPane);
        layout.putConstraint(east, removeButton, -dist, east, this);
        layout.putConstraint(north, removeButton, dist, south, addButton);
        layout.putConstraint(west, removeButton, 0, west, addButton);
    }

    private void initListeners() {
        ActionListener storeListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                store();
            }
        };
        // One listener stores on a base selection and on a click of the include check box.
        baseComboBox.addActionListener(storeListener);
        includeCheckBox.addActionListener(storeListener);
        // Any model change, such as an edited cell or an added or removed row, stores the full
        // list again.
        stepsModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                store();
            }
        });
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // New steps start as an append of empty text, which the model listener writes to
                // the parameter right away.
                stepsModel.addRow(new Object[] { Transformation.APPEND, "", "" });
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = stepsTable.getSelectedRow();
                if (row >= 0) {
                    // Ends an open cell edit first, so its value is committed to the model before
                    // the row goes and the editor is not left on a removed row.
                    if (stepsTable.isEditing())
                        stepsTable.getCellEditor().stopCellEditing();
                    stepsModel.removeRow(row);
                }
            }
        });
    }

    /**
     * Gap in pixels between components, and between components and the panel's edges, in the
     * SpringLayout.
     */
    private int dist = 5;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JLabel baseLabel;
    private JComboBox baseComboBox;
    private DefaultTableModel stepsModel;
    private JTable stepsTable;
    private JScrollPane stepsScrollPane;
    private JButton addButton, removeButton;
    private JCheckBox includeCheckBox;

    static final long serialVersionUID = 1L;
}
