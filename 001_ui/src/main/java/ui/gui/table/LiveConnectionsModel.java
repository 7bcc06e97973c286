package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Table of the live connections in the connections window. Rows hold six values: address,
 * duration, username, the disconnect button, the communicator ID and the time of the last state
 * change in milliseconds (or null). Only the first four are shown.
 */
public class LiveConnectionsModel extends AbstractTableModel {

    public final int ADDRESS_INDEX = 0;
    public final int DURATION_INDEX = 1;
    public final int USERNAME_INDEX = 2;
    public final int DISCONNECT_INDEX = 3;
    public final int COMMUNICATOR_ID_INDEX = 4;
    public final int TIMESTAMP_INDEX = 5;

    private ArrayList<ArrayList<Object>> tableData;
    static final long serialVersionUID = 1L;

    public LiveConnectionsModel() {
        tableData = new ArrayList<>();
    }

    public void addRow(Object[] rowData) {
        if (rowData == null) {
            throw new NullPointerException("Can't add a null row");
        }
        if (rowData.length != 6) {
            throw new IllegalArgumentException("Row length must be 6. "
                                               + "Array of length " + rowData.length + " was given.");
        }

        ArrayList<Object> row = new ArrayList<>(6);
        row.addAll(Arrays.asList(rowData));
        tableData.add(row);

        int newRow = tableData.size() - 1;
        fireTableRowsInserted(newRow, newRow);
    }

    /**
     * @return the row whose communicator ID equals the given one, or -1 if there is none.
     */
    public int getRowByCommunicatorID(String communicatorID) {
        for (int i = 0; i < tableData.size(); i++) {
            Object id = tableData.get(i).get(COMMUNICATOR_ID_INDEX);
            if (id != null && id.equals(communicatorID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The address is in the form shown in the table, with ":port" unless the port is 8001.
     *
     * @return the row with that address and username, or -1 if there is none.
     */
    public int getRowByHostnameAndUsername(String address, String username) {
        for (int i = 0; i < tableData.size(); i++) {
            ArrayList<Object> row = tableData.get(i);
            if (address.equals(row.get(ADDRESS_INDEX)) && username != null && username.equals(row.get(USERNAME_INDEX))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Class getColumnClass(int col) {
        if (col == DISCONNECT_INDEX) {
            return JTableButton.class;
        }
        return String.class;
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case ADDRESS_INDEX:
                return "Address";
            case DURATION_INDEX:
                return "Connected for";
            case USERNAME_INDEX:
                return "Username";
            case DISCONNECT_INDEX:
                return "Status";
            default:
                return "";
        }
    }

    @Override
    public int getRowCount() {
        return tableData.size();
    }

    /**
     * The duration column is worked out when read: the time since the connection came up, while
     * the row's button offers Disconnect (the connections window redraws it twice a second).
     */
    @Override
    public Object getValueAt(int row, int col) {
        ArrayList<Object> data = tableData.get(row);
        if (col == DURATION_INDEX) {
            Object since = data.get(TIMESTAMP_INDEX);
            Object button = data.get(DISCONNECT_INDEX);
            if (since instanceof Long && button instanceof JTableButton
                    && "Disconnect".equals(((JTableButton) button).getText())) {
                long seconds = (System.currentTimeMillis() - (Long) since) / 1000;
                return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
            }
        }
        return data.get(col);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public void removeRow(int row) {
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        tableData.get(rowIndex).set(columnIndex, aValue);
        // The hidden columns are not shown, so only visible cells fire an update.
        if (columnIndex < getColumnCount()) {
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }
}
