/*
 * Holds the rows of the job monitor table in memory as lists of four values. Callers fill it with
 * addRow and empty it with clearAllRows. Each change fires the matching table event, so a bound
 * JTable refreshes only the rows affected.
 */
package server.terminal.gui.models;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model of the grid job monitor: job ID, then "Yes"/"No" for whether the job is
 * known to the grid plugin, to the grid manager and to the database.
 */
public class JobsModel extends AbstractTableModel {
    /**
     * Column indexes; rows passed to addRow must put their values in this order.
     */
    public static final int COLUMN_JOB_ID = 0;
    public static final int COLUMN_LIVE = 1;
    public static final int COLUMN_GRID_MANAGER = 2;
    public static final int COLUMN_DATABASE = 3;
    public static final int NUM_COLUMNS = 4;

    private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
    static final long serialVersionUID = 1L;

    public void addRow(Object []rowData) {
        if(rowData == null) {
            throw new NullPointerException("Can't add a null row");
        }
        if(rowData.length != NUM_COLUMNS) {
            throw new IllegalArgumentException("Row length must be " + NUM_COLUMNS + ". Array of length " + rowData.length + " was given.");
        }
        // The array is copied into a new list, so later changes to the caller's array do not show
        // in the table.
        ArrayList<Object> row = new ArrayList<Object>(NUM_COLUMNS);
        row.addAll(Arrays.asList(rowData));
        tableData.add(row);
        // The new row is always the last one; with three rows already held, it gets index 3 and
        // the event covers 3 to 3.
        int newRow = tableData.size()-1;
        fireTableRowsInserted(newRow, newRow);
    }

    @Override
    public Class getColumnClass(int col) {
        // Every column reports String, so the table renders each cell as text.
        return String.class;
    }

    @Override
    public String getColumnName(int col) {
        switch(col) {
            case COLUMN_JOB_ID:
            return "Job ID";

            case COLUMN_LIVE:
            return "Live";

            case COLUMN_GRID_MANAGER:
            return "In Grid Manager";

            case COLUMN_DATABASE:
            return "In Database";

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

    public void clearAllRows() {
        int rows = tableData.size();
        tableData.clear();
        // The event is fired only when rows existed, since an empty table would give the range 0
        // to -1.
        if (rows > 0) {
            fireTableRowsDeleted(0, rows - 1);
        }
    }
}
