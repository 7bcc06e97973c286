/*
 * Holds an ordered list of two-cell rows, a name and a value, each stored as its own list and
 * shown in two editable string columns. Every add, insert, remove or cell change fires the
 * matching table event so attached tables redraw.
 */
package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Name and value pairs of the advanced execution options of a module: its grid specific variables
 * or its environment variables. Both cells can be edited.
 */
public class AdvancedExecutionOptionsModel extends AbstractTableModel {

    public static final int COLUMN_NAME = 0;
    private ArrayList<ArrayList<Object>> tableData;
    static final long serialVersionUID = 1L;

    public AdvancedExecutionOptionsModel() {
        tableData = new ArrayList<>();
    }

    public void addRow(Object[] rowData) {
        insertRow(tableData.size(), rowData);
    }

    public void insertRow(int row, Object[] rowData) {
        // A row must have exactly two values; anything else, null included, throws before the
        // model changes.
        if (rowData == null || rowData.length != 2) {
            throw new IllegalArgumentException("A row holds a name and a value");
        }
        // Copies the values into a new list, so later changes to the caller's array don't reach
        // the row.
        tableData.add(row, new ArrayList<>(Arrays.asList(rowData)));
        fireTableRowsInserted(row, row);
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
        return 2;
    }

    @Override
    public String getColumnName(int col) {
        // Column 0 is "Name"; any other index gets "Value".
        return col == COLUMN_NAME ? "Name" : "Value";
    }

    @Override
    public Class getColumnClass(int col) {
        return String.class;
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
        // The value is stored as given, without a check against the String column class.
        tableData.get(row).set(col, value);
        fireTableCellUpdated(row, col);
    }
}
