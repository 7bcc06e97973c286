/*
 * Each row is copied from the given array into its own list, so later changes to the caller's
 * array do not reach the table, and COLUMN_NAMES fixes both the column count and the required row
 * length. Each change fires an event for only the row or cell it touched, so a JTable redraws just
 * that part.
 */
package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Parameters parsed from a program's help text in the New Module From Help dialog. Rows hold name,
 * description, type, state, cardinality, prefix, required and input; every cell can be edited.
 */
public class ModuleFromHelpParameterModel extends AbstractTableModel {

    private static final String[] COLUMN_NAMES = { "Name", "Description", "Type", "State",
        "Cardinality", "Prefix", "Required", "Input" };
    private ArrayList<ArrayList<Object>> tableData;
    static final long serialVersionUID = 1L;

    public ModuleFromHelpParameterModel() {
        tableData = new ArrayList<>();
    }

    public void addRow(Object[] rowData) {
        // A short or long row is refused here because getValueAt reads cells by column index and
        // would otherwise fail later, when the table draws.
        if (rowData == null || rowData.length != COLUMN_NAMES.length) {
            throw new IllegalArgumentException("A row holds " + COLUMN_NAMES.length + " values");
        }
        tableData.add(new ArrayList<>(Arrays.asList(rowData)));
        int newRow = tableData.size() - 1;
        fireTableRowsInserted(newRow, newRow);
    }

    public void removeRow(int row) {
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public int getRowCount() {
        return tableData.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int col) {
        // Throws ArrayIndexOutOfBoundsException for any column outside 0 to 7.
        return COLUMN_NAMES[col];
    }

    /**
     * Columns 6 and 7 are Required and Input in COLUMN_NAMES, so reordering the names means
     * changing this bound too.
     */
    @Override
    public Class getColumnClass(int col) {
        // Required and input are check boxes.
        return col >= 6 ? Boolean.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // The value is stored as given, with no type check; a JTable check box hands over a
        // Boolean.
        tableData.get(row).set(col, value);
        fireTableCellUpdated(row, col);
    }
}
