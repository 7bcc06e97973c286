/*
 * Keeps package rows as lists of five cells, indexed by the COLUMN_ constants. Each insert, update
 * and delete is reported to listening tables through the AbstractTableModel events. Rows come in
 * through addRow or insertRow, which check their length. The table cannot edit cells, but
 * setValueAt still replaces a cell from code.
 */
package server.config;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model of the server's packages. Each row holds name, version, location, the
 * variables map and the sources list, in that order; cells are edited through EditPackageDialog.
 */
public class PackageTableModel extends AbstractTableModel {
    /**
     * Indexes into each row list; NUM_COLUMNS is the required row length.
     */
    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_VERSION = 1;
    public static final int COLUMN_LOCATION = 2;
    public static final int COLUMN_VARIABLES = 3;
    public static final int COLUMN_SOURCES = 4;
    public static final int NUM_COLUMNS = 5;

    private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
    static final long serialVersionUID = 1L;

    public void addRow(Object []rowData) {
        insertRow(tableData.size(), rowData);
    }

    public void insertRow(int row, Object []rowData) {
        if(rowData == null) {
            throw new NullPointerException("Can't add a null row");
        }
        if(rowData.length != NUM_COLUMNS) {
            throw new IllegalArgumentException("Row length must be " + NUM_COLUMNS + ". Array of length " + rowData.length + " was given.");
        }
        ArrayList<Object> newRow = new ArrayList<Object>(NUM_COLUMNS);
        // The cells go into a fresh list, so later changes to the caller's array do not alter the
        // row; the cell objects themselves are shared.
        newRow.addAll(Arrays.asList(rowData));
        // A row index outside 0..size makes ArrayList throw before any event fires.
        tableData.add(row, newRow);
        fireTableRowsInserted(row, row);
    }

    /**
     * Every column reports String, so the panel's String renderer also formats the variables and
     * sources columns.
     */
    @Override
    public Class getColumnClass(int col) {
        return String.class;
    }

    @Override
    public String getColumnName(int col) {
        switch(col) {
            case COLUMN_NAME:
            return "Name";

            case COLUMN_VERSION:
            return "Version";

            case COLUMN_LOCATION:
            return "Location";

            case COLUMN_VARIABLES:
            return "Variables";

            case COLUMN_SOURCES:
            return "Sources";

            default:
            return "";
        }
    }

    public int getRowCount() {
        return tableData.size();
    }

    public int getColumnCount() {
        return NUM_COLUMNS;
    }

    public Object getValueAt(int row, int col) {
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        tableData.get(rowIndex).set(columnIndex, aValue);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void removeRow(int row) {
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    public void clearAllRows() {
        int rows = tableData.size();
        tableData.clear();
        // Fired only when rows existed: with three rows the range is 0..2, while an empty table
        // would give the invalid range 0..-1.
        if (rows > 0) {
            fireTableRowsDeleted(0, rows - 1);
        }
    }
}
