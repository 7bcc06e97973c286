/*
 * Modal dialog that shows, as a three-column table, how one module differs between two compared
 * workflows. The constructor takes the source module, destination module and difference list out
 * of a DiffWorkflowsDialog.Mapping. It then builds the table and layout, turns each difference
 * into a row of strings through DifferenceTableModel.addRow, and shows itself. Because the dialog
 * is modal and made visible at the end of the constructor, constructing it blocks the caller until
 * the user closes it.
 */
package ui.gui.dialogs;

import data.module.Module;

import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.table.AbstractTableModel;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

public class ModuleLevelDifferencesDialog extends JDialog{
    static final long serialVersionUID = 1L;

    /**
     * Holds the rows; populateData fills it and the JTable renders it.
     */
    private DifferenceTableModel differenceTableModel;
    private JScrollPane differenceTableScrollPane;
    private JTable table;
    private JPanel panel;
    private JLabel firstModuleLabel;
    private JLabel secondModuleLabel;
    private Module firstModule;
    private Module secondModule;
    /**
     * Read once in populateData, where each entry becomes at most one row.
     */
    private List<DiffWorkflowsDialog.Difference> listOfDifferences;

    /** CONSTANTS */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    /**
     * The Mapping's source and destination must be non-null, because initLayout calls getID on
     * both, and the difference list is iterated directly.
     */
    public ModuleLevelDifferencesDialog(DiffWorkflowsDialog.Mapping mapping){
        firstModule = mapping.getSource();
        secondModule = mapping.getDest();
        listOfDifferences = mapping.getListOfDifferences();

        initComponents();
        initLayout();
        populateData();

        // setVisible(true) comes last; for a modal dialog it does not return until the dialog
        // closes, so everything before it must already be set up.
        setModal(true);
        setMinimumSize(new Dimension(600, 400));
        // Centered over the main pipeline window; 600 by 400 is the smallest size the user can
        // shrink it to.
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
        setTitle("Module Level Differences");
        setResizable(true);
        setVisible(true);
    }

    private void initComponents(){
        panel = new JPanel();

        // Initialize the Difference table
        differenceTableModel = new DifferenceTableModel();
        table = new JTable(differenceTableModel);
        // Gives the attribute column a preferred width of 100 px; the value columns keep the
        // table's defaults.
        table.getColumnModel().getColumn(0).setPreferredWidth(100);

        //add the table to the scroll pane
        differenceTableScrollPane = new JScrollPane(table);

        // Let the table fill the scroll pane's height
        table.setFillsViewportHeight(true);
    }

    private void initLayout(){
        getContentPane().add(panel);
        SpringLayout layout = new SpringLayout();
        panel.setLayout(layout);

        // Labels
        firstModuleLabel   = ComponentFactory.label("First Workflow Module ID : " + firstModule.getID());
        secondModuleLabel  = ComponentFactory.label("Second Workflow Module ID : " + secondModule.getID());

        panel.add(firstModuleLabel);
        layout.putConstraint(north, firstModuleLabel, 5, north, panel);
        layout.putConstraint(west,  firstModuleLabel, 10, west, panel);

        panel.add(secondModuleLabel);
        layout.putConstraint(north, secondModuleLabel, 5, south, firstModuleLabel);
        layout.putConstraint(west,  secondModuleLabel, 10, west, panel);

        // Difference Table
        panel.add(differenceTableScrollPane);
        layout.putConstraint(north, differenceTableScrollPane, 5, south, secondModuleLabel);
        layout.putConstraint(west,  differenceTableScrollPane, 10, west, panel);
        // South and east edges are tied to the panel, 5 px above its bottom and 10 px inside its
        // right side, so the table grows and shrinks with the resizable dialog.
        layout.getConstraints(differenceTableScrollPane).setConstraint(south, Spring.sum(Spring.constant(-5), layout.getConstraint(south, panel)));
        layout.getConstraints(differenceTableScrollPane).setConstraint(east,  Spring.sum(Spring.constant(-10), layout.getConstraint(east, panel)));

        panel.validate();
        validate();
        pack();
    }

    private void populateData() {
        // Each Difference yields at most one row holding an attribute label, the source value and
        // the destination value; a null side is shown as the text NULL.
        for(DiffWorkflowsDialog.Difference difference : listOfDifferences) {
            Object sourceObj = difference.getSource();
            Object destObj = difference.getDest();

            if (sourceObj == null) {
                sourceObj = "NULL";
            }

            if (destObj == null) {
                destObj = "NULL";
            }

            // Any type not listed in this switch adds no row.
            switch (difference.getType()) {
                case ICON:
                    differenceTableModel.addRow("Icon", sourceObj.toString(), destObj.toString());
                    break;
                case MODULE_NAME:
                    differenceTableModel.addRow("Module Name", sourceObj.toString(), destObj.toString());
                    break;
                case PACKAGE:
                    differenceTableModel.addRow("Package Name", sourceObj.toString(), destObj.toString());
                    break;
                case PARAM_ADDED:
                    // An added parameter has no value in the first module, so that cell is left
                    // blank; for example, source null and destination p give the row (Parameter
                    // Added, "", p).
                    differenceTableModel.addRow("Parameter Added", "", destObj.toString());
                    break;
                case PARAM_REMOVED:
                    // Mirror case: a removed parameter leaves the second-module cell blank, even
                    // though a null destObj was already replaced with NULL above.
                    differenceTableModel.addRow("Parameter Removed", sourceObj.toString(), "");
                    break;
                case PARAM_CARDINALITY:
                    differenceTableModel.addRow("Parameter Cardinality", sourceObj.toString(), destObj.toString());
                    break;
                case PARAM_NAME:
                    differenceTableModel.addRow("Parameter Name", sourceObj.toString(), destObj.toString());
                    break;
                case PARAM_TYPE:
                    differenceTableModel.addRow("Parameter Type", sourceObj.toString(), destObj.toString());
                    break;
                case PARAM_VALUE_COUNT:
                    differenceTableModel.addRow("Parameter Value Count", sourceObj.toString(), destObj.toString());
                    break;
                case PARAM_VALUE:
                    differenceTableModel.addRow("Parameter Values", sourceObj.toString(), destObj.toString());
                    break;
                case PARAM_DISABLED:
                    differenceTableModel.addRow("Parameter Disabled", sourceObj.toString(), destObj.toString());
                    break;
                case PARAM_ENABLED:
                    differenceTableModel.addRow("Parameter Enabled", sourceObj.toString(), destObj.toString());
                    break;
                case CREATION_DATE:
                    differenceTableModel.addRow("Creation Date", sourceObj.toString(), destObj.toString());
                    break;
                case EXEC_LOCATION:
                    differenceTableModel.addRow("Executable Location", sourceObj.toString(), destObj.toString());
                    break;
                case EXEC_VERSION:
                    differenceTableModel.addRow("Executable Version", sourceObj.toString(), destObj.toString());
                    break;
                case DATATYPE:
                    differenceTableModel.addRow("Data Type", sourceObj.toString(), destObj.toString());
                    break;
                case DATA_VALUE_COUNT:
                    differenceTableModel.addRow("Data Value Count", sourceObj.toString(), destObj.toString());
                    break;
                case DATA_VALUES:
                    differenceTableModel.addRow("Data Values", sourceObj.toString(), destObj.toString());
                    break;
            }
        }
    }

    /**
     * The table model is constructed from rows of 3 columns each. The columns are:
     *    (1) module property
     *    (2) property's value in first module
     *    (3) property's value in second module
     */
    public static class DifferenceTableModel extends AbstractTableModel{

        /**
         * One inner list per row, holding exactly three strings in column order; rows are only
         * ever appended.
         */
        private LinkedList<LinkedList<String>> differenceTable;
        /**
         * Three, matching the COLUMN_ constants below and the three values addRow stores.
         */
        private final int columnCount = 3;
        static final long serialVersionUID = 1L;

        public DifferenceTableModel(){
            differenceTable = new LinkedList<LinkedList<String>>();
        }

        /** Add a new row to the table */
        public void addRow(String type, String firstValue, String secondValue){
            LinkedList<String> newRowValues = new LinkedList<String>();
            newRowValues.add(type);
            newRowValues.add(firstValue);
            newRowValues.add(secondValue);

            differenceTable.add(newRowValues);

            // The new row is the last index; for example, after the third addRow the size is 3 and
            // rows 2 to 2 are reported as inserted, so the JTable updates only that row.
            int newRow = differenceTable.size() - 1;
            fireTableRowsInserted(newRow, newRow);
        }

        @Override
        public String getColumnName(int col){
            // Indices follow the COLUMN_ constants; any other index throws
            // ArrayIndexOutOfBoundsException instead of returning a name.
            switch(col){
                case COLUMN_ATTR:
                    return "Attribute";
                case COLUMN_FIRST_MODULE:
                    return "Module Value in First Workflow";
                case COLUMN_SECOND_MODULE:
                    return "Module Value in Second Workflow";
                default:
                    throw new ArrayIndexOutOfBoundsException("No such column exists in the table: " + col);
            }
        }

        @Override
        public int getRowCount(){
            return differenceTable.size();
        }

        @Override
        public int getColumnCount(){
            return columnCount;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex){
            // Looks up the row, then the column; rowIndex must be below getRowCount and
            // columnIndex below 3, otherwise LinkedList.get throws IndexOutOfBoundsException. Each
            // lookup walks the linked lists from one end.
            return differenceTable.get(rowIndex).get(columnIndex);
        }

        /**
         * Column positions used by getColumnName; they match the order in which addRow stores
         * values.
         */
        public static final int COLUMN_ATTR = 0;
        public static final int COLUMN_FIRST_MODULE = 1;
        public static final int COLUMN_SECOND_MODULE = 2;
    }
}
