/*
 * In-memory table model of four text columns, filled row by row through addRow and emptied with
 * clearAllRows. Each change fires the row event a bound JTable needs, and every cell is read-only.
 */
package server.terminal.gui.models;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Read-only table model of the server's user usage: one row per running instance, with the
 * username, workflow session ID, node name and instance number (all strings).
 */
public class UserUsageModel extends AbstractTableModel {
    /**
     * Column indexes, which are also the order of the values in each array passed to addRow.
     */
    public final int USERNAME_COLUMN = 0;
    public final int SESSIONID_COLUMN = 1;
    public final int NODE_COLUMN = 2;
    public final int INSTANCE_COLUMN = 3;
    private static final int NUM_COLUMNS = 4;

    private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
    static final long serialVersionUID = 1L;

    public void addRow(Object []rowData) {
        if(rowData == null) {
            throw new NullPointerException("Can't add a null row");
        }
        if(rowData.length != NUM_COLUMNS) {
            // A row of the wrong length is refused before it is stored; a null array gets the
            // NullPointerException above.
            throw new IllegalArgumentException("Row length must be " + NUM_COLUMNS + ". Array of length " + rowData.length + " was given.");
        }
        ArrayList<Object> row = new ArrayList<Object>(NUM_COLUMNS);
        // Copies the values, so the caller may reuse its array after the call.
        row.addAll(Arrays.asList(rowData));
        tableData.add(row);
        int newRow = tableData.size()-1;
        fireTableRowsInserted(newRow, newRow);
    }

    @Override
    public Class getColumnClass(int col) {
        // All four columns report String, the instance number included, so a table renders them as
        // text.
        return String.class;
    }

    @Override
    public String getColumnName(int col) {
        if (col == USERNAME_COLUMN) {
            return "Username";
        } else if (col == SESSIONID_COLUMN) {
            return "Workflow ID";
        } else if (col == NODE_COLUMN) {
            return "Node";
        } else if (col == INSTANCE_COLUMN) {
            // Any index outside 0 to 3 gets an empty header.
            return "Instance";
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
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void clearAllRows() {
        int rows = tableData.size();
        tableData.clear();
        if (rows > 0) {
            // Fired only when rows existed; with five rows the event covers 0 to 4.
            fireTableRowsDeleted(0, rows - 1);
        }
    }
}
