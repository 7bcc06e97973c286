/*
 * Rows are copied from four-value arrays into their own lists and read through the COLUMN_
 * constants, which also serve as switch labels because they are constant expressions. Check box
 * edits on the flag column go through setValueAt, which stores the value and fires a cell update
 * so the view and any listeners see the change.
 */
package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Saved connections with the flag that says whether usage statistics are sent to each server.
 * Rows hold name, address, username and the flag; only the flag can be changed.
 */
public class UsageStatsServersModel extends AbstractTableModel {

    public final int COLUMN_NAME = 0;
    public final int COLUMN_ADDRESS = 1;
    public final int COLUMN_USERNAME = 2;
    public final int COLUMN_SENDUSAGE = 3;
    private ArrayList<ArrayList<Object>> tableData;
    static final long serialVersionUID = 1L;

    public UsageStatsServersModel() {
        tableData = new ArrayList<>();
    }

    public void addRow(Object[] rowData) {
        // Every row must have all four cells, since getValueAt reads the flag at index 3.
        if (rowData == null || rowData.length != 4) {
            throw new IllegalArgumentException("A row holds four values");
        }
        tableData.add(new ArrayList<>(Arrays.asList(rowData)));
        int newRow = tableData.size() - 1;
        fireTableRowsInserted(newRow, newRow);
    }

    public void clearAllRows() {
        // The last index is taken before clear() empties the list; for three rows it is 2 and the
        // event covers rows 0 to 2, while an empty table gives -1 and fires no event.
        int lastIndex = tableData.size() - 1;
        tableData.clear();
        if (lastIndex >= 0) {
            fireTableRowsDeleted(0, lastIndex);
        }
    }

    @Override
    public int getRowCount() {
        return tableData.size();
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case COLUMN_NAME:
                return "Name";
            case COLUMN_ADDRESS:
                return "Address";
            case COLUMN_USERNAME:
                return "Username";
            case COLUMN_SENDUSAGE:
                return "Send";
            default:
                return "";
        }
    }

    @Override
    public Class getColumnClass(int col) {
        // A Boolean class makes a JTable draw and edit the flag as a check box.
        return col == COLUMN_SENDUSAGE ? Boolean.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == COLUMN_SENDUSAGE;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        tableData.get(row).set(col, value);
        fireTableCellUpdated(row, col);
    }
}
