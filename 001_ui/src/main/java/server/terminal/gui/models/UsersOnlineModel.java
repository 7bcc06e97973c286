/*
 * Swing table model for online users, where each row holds nine cells indexed by the COLUMN_
 * constants, the last being a disconnect button. Each method that adds, changes, removes or clears
 * rows fires the matching table event, so any attached JTable repaints. The table itself can never
 * edit a cell.
 */
package server.terminal.gui.models;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

import ui.gui.table.JTableButton;

public class UsersOnlineModel extends AbstractTableModel {
    public static final int COLUMN_USERNAME = 0;
    public static final int COLUMN_IP = 1;
    public static final int COLUMN_PLINTERFACE = 2;
    public static final int COLUMN_PLVERSION = 3;
    public static final int COLUMN_OSVERSION = 4;
    public static final int COLUMN_STARTTIME = 5;
    public static final int COLUMN_ENDTIME = 6;
    public static final int COLUMN_ACTIVITY = 7;
    public static final int COLUMN_BUTTON = 8;
    public static final int NUM_COLUMNS = 9;

    /**
     * Rows are kept in display order. addRow ensures each inner list has exactly NUM_COLUMNS
     * entries, which setValueAt relies on because ArrayList.set cannot grow a list.
     */
    private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
    static final long serialVersionUID = 1L;

    public void addRow(Object []rowData) {
        if(rowData == null) {
            throw new NullPointerException("Can't add a null row");
        }

        if(rowData.length != NUM_COLUMNS) {
            throw new IllegalArgumentException("Row length must be " + NUM_COLUMNS + ". Array of length " + rowData.length + " was given.");
        }
        ArrayList<Object> row = new ArrayList<Object>(NUM_COLUMNS);
        // Copying into a new list means later changes to the caller's array do not reach the
        // stored row.
        row.addAll(Arrays.asList(rowData));
        tableData.add(row);
        // Rows are always appended, so the new index is size minus one; the third row added gets
        // index 2.
        int newRow = tableData.size()-1;
        fireTableRowsInserted(newRow, newRow);
    }

    @Override
    public Class getColumnClass(int col) {
        // COLUMN_BUTTON is rendered as a JTableButton; all other columns report String.
        if(col == COLUMN_BUTTON) {
            return JTableButton.class;
        } else {
            return String.class;
        }
    }

    @Override
    public String getColumnName(int col) {
        switch(col) {
            case COLUMN_USERNAME:
            return "Username";

            case COLUMN_IP:
            return "IP Address";

            case COLUMN_OSVERSION:
            return "OS Version";

            case COLUMN_PLINTERFACE:
            return "Pipeline Interface";

            case COLUMN_PLVERSION:
            return "Pipeline Version";

            case COLUMN_STARTTIME:
            return "Connect Time";

            case COLUMN_ENDTIME:
            return "Disconnect Time";

            case COLUMN_ACTIVITY:
            return "Last Activity";

            case COLUMN_BUTTON:
            return "Disconnect";

            // Any index outside 0 to 8 gets an empty header.
            default:
            return "";
        }
    }

    public int getRowCount() {
        return tableData.size();
    }

    @Override
    public int getColumnCount() {
        return NUM_COLUMNS;
    }


    public Object getValueAt(int row, int col) {
        // A row or column out of range throws IndexOutOfBoundsException from ArrayList.
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void removeRow(int row) {
        // Rows after the removed one shift up by one index, so callers holding row numbers must
        // refresh them.
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        tableData.get(rowIndex).set(columnIndex, aValue);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void clearAllRows() {
        // The size is captured before clearing so the delete event can cover rows 0 to rows-1,
        // e.g. 0 to 3 for four rows. No event is fired when the model was already empty.
        int rows = tableData.size();
        tableData.clear();
        if (rows > 0) {
            fireTableRowsDeleted(0, rows - 1);
        }
    }

}
