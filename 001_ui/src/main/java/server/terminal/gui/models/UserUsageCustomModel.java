/*
 * Two-column table model whose rows are kept as lists in memory. The header of the first column is
 * whatever text was last passed to the constructor or to setCustomName. addRow and clearAllRows
 * change the rows and fire the row events a bound JTable needs to refresh.
 */
package server.terminal.gui.models;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only summary table of the user usage: a name (a username or a workflow ID, as set by
 * setCustomName) and the number of running instances counted for it.
 */
public class UserUsageCustomModel extends AbstractTableModel {
    /**
     * Column indexes; a row given to addRow holds the name first, then the instance count.
     */
    public final int NAME_COLUMN = 0;
    public final int VALUE_COLUMN = 1;
    private static final int NUM_COLUMNS = 2;

    private String customName;
    private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
    static final long serialVersionUID = 1L;

    public UserUsageCustomModel(String customName) {
        this.customName = customName;
    }

    /**
     * Renames the name column; the header is rebuilt so the new name shows.
     */
    public void setCustomName(String customName) {
        this.customName = customName;
        fireTableStructureChanged();
    }

    public void addRow(Object []rowData) {
        if(rowData == null) {
            throw new NullPointerException("Can't add a null row");
        }
        if(rowData.length != NUM_COLUMNS) {
            // A row without exactly two values is refused before anything is stored, leaving the
            // table unchanged.
            throw new IllegalArgumentException("Row length must be " + NUM_COLUMNS + ". Array of length " + rowData.length + " was given.");
        }
        ArrayList<Object> row = new ArrayList<Object>(NUM_COLUMNS);
        row.addAll(Arrays.asList(rowData));
        tableData.add(row);
        int newRow = tableData.size()-1;
        // The event carries the index of the only new row, which is the last one.
        fireTableRowsInserted(newRow, newRow);
    }

    @Override
    public Class getColumnClass(int col) {
        return String.class;
    }

    @Override
    public String getColumnName(int col) {
        if (col == NAME_COLUMN) {
            // Reads the current field on every call, which is why a new name shows once the
            // structure event makes the table ask again.
            return customName;
        } else if (col == VALUE_COLUMN) {
            return "Instances";
        }
        return "";
    }

    public int getRowCount() {
        return tableData.size();
    }

    public int getColumnCount() {
        return NUM_COLUMNS;
    }

    public Object getValueAt(int row, int col) {
        // A row or column outside the stored data raises IndexOutOfBoundsException from the lists.
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void clearAllRows() {
        int rows = tableData.size();
        tableData.clear();
        // Skipped for an empty table, so no event with the range 0 to -1 is fired.
        if (rows > 0) {
            fireTableRowsDeleted(0, rows - 1);
        }
    }
}
