/*
 * Edits the concrete parameters of a ConditionalModule through a four-column table. Two lists
 * mirror the table row for row: one holds the original parameter (null for a row added here) and
 * the other holds its description text. The constructor creates the components, lays them out,
 * wires the listeners and then loads the data, in that order because each step uses fields the one
 * before it set. Edits change only the table and the lists. preOkEditAction checks the names, and
 * only okEditAction writes back to the module by updating, adding and removing parameters, so
 * cancelling has nothing to undo.
 */
package ui.gui.panels;

import data.module.ConditionalModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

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
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.listeners.ModuleParamTableListener;

/**
 * The Parameters tab of a conditional module: the inputs its conditions test and the outputs the
 * inputs are passed on to, with name, type, direction and whether they are required. The
 * selected parameter's description is edited below the table. The module changes only on OK;
 * every parameter needs a name.
 */
public class EditConditionalParametersPanel extends JPanel implements ModuleEditor {

    /**
     * The column indexes 0 to 3 used throughout the class follow this order.
     */
    private static final String[] COLUMNS = { "Name", "Type", "Input", "Required" };
    /**
     * The choices offered by the Type column's combo box.
     */
    private static final String[] TYPES = { Parameter.TYPE_FILE, Parameter.TYPE_DIRECTORY, Parameter.TYPE_STRING,
        Parameter.TYPE_NUMBER, Parameter.TYPE_FLOWCONTROL };

    private ConditionalModule module;
    /** The parameter behind each row and its description; the parameter is null for a new row. */
    private List<ConcreteParameter> rowParameters = new ArrayList<ConcreteParameter>();
    /**
     * Kept in the same order and length as rowParameters and the table rows. Add and remove change
     * all three at the same index.
     */
    private List<String> rowDescriptions = new ArrayList<String>();

    public EditConditionalParametersPanel(EditModuleDialog owner, ConditionalModule module) {
        this.module = module;
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    /**
     * The description of the parameter under the pointer is shown as the table's tooltip.
     */
    public void parameterTableMouseMoved(int row, int col) {
        // Pointer positions outside the table's rows clear the tooltip.
        if (row < 0 || row >= rowDescriptions.size()) {
            paramTable.setToolTipText(null);
            return;
        }
        String desc = rowDescriptions.get(row);
        // An empty description gives a null tooltip, so no tooltip is shown rather than an empty
        // one.
        paramTable.setToolTipText(desc == null || desc.length() == 0 ? null : desc);
    }

    /**
     * The description field follows the selected row.
     */
    public void parameterTableRowChanged() {
        // The selected view row is used directly as an index into the lists, which relies on view
        // rows matching model rows.
        int row = paramTable.getSelectedRow();
        // Keeps the document listener from copying the text being loaded back into rowDescriptions
        // while setText fires its events.
        updatingDescription = true;
        descriptionArea.setEnabled(row >= 0);
        descriptionArea.setText(row >= 0 ? rowDescriptions.get(row) : "");
        // Remove is enabled only while a row is selected.
        removeButton.setEnabled(row >= 0);
        updatingDescription = false;
    }

    private void populateData() {
        // Clears the table and both lists together so their indexes stay aligned.
        tableModel.setRowCount(0);
        rowParameters.clear();
        rowDescriptions.clear();
        for (Parameter p : module.getParameters()) {
            // Other kinds of parameters get no row, and okEditAction never removes them either.
            if (!(p instanceof ConcreteParameter))
                continue;
            tableModel.addRow(new Object[] { p.getName(), p.getParameterType(), p.isInput(), p.isRequired() });
            rowParameters.add((ConcreteParameter) p);
            // A null description is stored as "" so the description area and tooltip never receive
            // null.
            rowDescriptions.add(p.getDescription() == null ? "" : p.getDescription());
        }
        // Brings the description field and Remove button in line with the fresh table, where
        // nothing is selected.
        parameterTableRowChanged();
    }

    private void initComponents() {
        tableModel = new DefaultTableModel(COLUMNS, 0) {
            static final long serialVersionUID = 1L;

            @Override
            public Class<?> getColumnClass(int col) {
                // The Input and Required columns report Boolean, so JTable renders and edits them
                // as checkboxes; Name and Type are text.
                return col >= 2 ? Boolean.class : String.class;
            }
        };
        paramTable = new JTable(tableModel);
        paramTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JComboBox typeBox = ComponentFactory.combobox();
        for (String t : TYPES) {
            typeBox.addItem(t);
        }
        // The Type column is edited through a combo box limited to TYPES.
        paramTable.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(typeBox));
        scrollPane = new JScrollPane(paramTable);
        scrollPane.setPreferredSize(new Dimension(520, 200));
        addButton = ComponentFactory.button("Add");
        removeButton = ComponentFactory.button("Remove");
        descriptionLabel = ComponentFactory.label("Description:");
        descriptionArea = ComponentFactory.textarea();
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionScrollPane = new JScrollPane(descriptionArea);
        descriptionScrollPane.setPreferredSize(new Dimension(520, 60));
        // A single space rather than empty text keeps the label's line height in the layout.
        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);
    }

    private void initLayout() {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        add(scrollPane);
        add(addButton);
        add(removeButton);
        add(descriptionLabel);
        add(descriptionScrollPane);
        add(errorLabel);
        // The layout is chained upward from the bottom: the error label sits on the bottom margin,
        // then come the description area, its label and the buttons. The table stretches from the
        // top margin down to the buttons.
        layout.putConstraint(north, scrollPane, panelMargin, north, this);
        layout.putConstraint(west, scrollPane, panelMargin, west, this);
        layout.putConstraint(east, scrollPane, -panelMargin, east, this);
        layout.putConstraint(south, scrollPane, -dist, north, addButton);
        layout.putConstraint(west, addButton, panelMargin, west, this);
        layout.putConstraint(south, addButton, -vDist, north, descriptionLabel);
        layout.putConstraint(north, removeButton, 0, north, addButton);
        layout.putConstraint(west, removeButton, dist, east, addButton);
        layout.putConstraint(west, descriptionLabel, panelMargin, west, this);
        layout.putConstraint(south, descriptionLabel, -dist, north, descriptionScrollPane);
        layout.putConstraint(west, descriptionScrollPane, panelMargin, west, this);
        layout.putConstraint(east, descriptionScrollPane, -panelMargin, east, this);
        layout.putConstraint(south, descriptionScrollPane, -dist, north, errorLabel);
        layout.putConstraint(west, errorLabel, panelMargin, west, this);
        layout.putConstraint(south, errorLabel, -panelMargin, south, this);
    }

    private void initListeners() {
        // One listener object takes selection, click and motion events from the table, with this
        // panel passed in as its target.
        ModuleParamTableListener listener = new ModuleParamTableListener(paramTable, tableModel, this);
        paramTable.getSelectionModel().addListSelectionListener(listener);
        paramTable.addMouseListener(listener);
        paramTable.addMouseMotionListener(listener);

        descriptionArea.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { changed(); }
            public void removeUpdate(DocumentEvent e) { changed(); }
            public void changedUpdate(DocumentEvent e) { changed(); }

            private void changed() {
                int row = paramTable.getSelectedRow();
                // Typing is copied into the selected row's description, except while
                // parameterTableRowChanged is loading text.
                if (!updatingDescription && row >= 0) {
                    rowDescriptions.set(row, descriptionArea.getText());
                }
            }
        });
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // New rows are numbered from the row count: with 3 rows the new one is "Parameter
                // 4". It starts as a required file input.
                tableModel.addRow(new Object[] { "Parameter " + (tableModel.getRowCount() + 1), Parameter.TYPE_FILE,
                    Boolean.TRUE, Boolean.TRUE });
                // A null entry marks the row as new, so okEditAction creates a parameter for it.
                rowParameters.add(null);
                rowDescriptions.add("");
                int row = tableModel.getRowCount() - 1;
                // Selects the new row.
                paramTable.setRowSelectionInterval(row, row);
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = paramTable.getSelectedRow();
                if (row >= 0) {
                    // Ends any open cell edit first, so the editor does not commit its value into
                    // a row that has been removed or shifted.
                    if (paramTable.isEditing())
                        paramTable.getCellEditor().stopCellEditing();
                    tableModel.removeRow(row);
                    // remove(int) drops by index here, matching the table row just removed.
                    rowParameters.remove(row);
                    rowDescriptions.remove(row);
                    parameterTableRowChanged();
                }
            }
        });
    }

    /**
     * Returns false and leaves the module alone when validation fails.
     */
    public boolean preOkEditAction() {
        // Commits an open cell edit so the name being typed is the one checked.
        if (paramTable.isEditing())
            paramTable.getCellEditor().stopCellEditing();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // The first row whose name is empty after trimming is selected and reported, and the
            // check stops there.
            if (((String) tableModel.getValueAt(i, 0)).trim().length() == 0) {
                errorLabel.setText("Every parameter needs a name.");
                paramTable.setRowSelectionInterval(i, i);
                return false;
            }
        }
        // Clears any earlier error once every name passes.
        errorLabel.setText(" ");
        return true;
    }

    /**
     * Parameters removed from the table leave the module; the others are updated in table order
     * and new ones are added.
     */
    public void okEditAction() {
        // Starts as a copy of every current parameter; each one still in the table is struck off,
        // so what remains was removed by the user. Example: the module has A and B, and the table
        // holds B and a new row. B becomes order 0, the new parameter becomes order 1 and is
        // added, and A is left to be removed.
        List<Parameter> removed = new LinkedList<Parameter>(module.getParameters());
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            ConcreteParameter p = rowParameters.get(i);
            boolean isNew = p == null;
            if (isNew) {
                // New parameters start with a cardinality of 1; existing ones keep theirs.
                p = new ConcreteParameter();
                p.setCardinality(1);
            }
            p.setName(((String) tableModel.getValueAt(i, 0)).trim());
            p.setParameterType((String) tableModel.getValueAt(i, 1));
            p.setInput((Boolean) tableModel.getValueAt(i, 2));
            p.setRequired((Boolean) tableModel.getValueAt(i, 3));
            p.setDescription(rowDescriptions.get(i));
            // The order follows the table row position from 0, for kept and new parameters alike.
            p.setOrder(i);
            if (isNew) {
                module.addParameter(p);
            } else {
                // New parameters are not in the copy, so only existing ones need striking off.
                removed.remove(p);
            }
        }
        // Only concrete parameters are removed, matching the rows populateData created.
        for (Parameter p : removed) {
            if (p instanceof ConcreteParameter) {
                module.removeParameter(p);
            }
        }
    }

    /**
     * Nothing to undo, because the module changes only in okEditAction.
     */
    public void cancelEditAction() {
    }

    public void tabActivated() {
    }

    /**
     * Set only inside parameterTableRowChanged to silence the description document listener.
     */
    private boolean updatingDescription;
    /**
     * Spacing in pixels: panelMargin to the panel's edges, dist between neighbouring components,
     * vDist above the description label.
     */
    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    /**
     * Short names for the SpringLayout edge constants used in initLayout.
     */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private DefaultTableModel tableModel;
    private JTable paramTable;
    private JScrollPane scrollPane, descriptionScrollPane;
    private JButton addButton, removeButton;
    private JLabel descriptionLabel, errorLabel;
    private JTextArea descriptionArea;

    static final long serialVersionUID = 1L;
}
