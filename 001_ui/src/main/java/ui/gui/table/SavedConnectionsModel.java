package ui.gui.table;

import data.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Defines the way that the table of saved connections data is shown in
 * the connections window.
 */
public class SavedConnectionsModel extends AbstractTableModel {

    /**
     * Rows hold five values. COLUMN_SENDUSAGE is stored but lies past getColumnCount, so the table
     * never shows it.
     */
    public final int COLUMN_NAME = 0;
    public final int COLUMN_ADDRESS = 1;
    public final int COLUMN_USERNAME = 2;
    public final int COLUMN_STATUS = 3;
    public final int COLUMN_SENDUSAGE = 4;
    // The same columns under the names that ConnectionsDialog reads.
    public final int NAME_INDEX = COLUMN_NAME;
    public final int ADDRESS_INDEX = COLUMN_ADDRESS;
    public final int USERNAME_INDEX = COLUMN_USERNAME;
    public final int STATUS_INDEX = COLUMN_STATUS;
    public final int USAGE_STATS_INDEX = COLUMN_SENDUSAGE;
    private ArrayList<ArrayList<Object>> tableData;
    static final long serialVersionUID = 1L;

    public SavedConnectionsModel() {
        tableData = new ArrayList<>();
    }

    /**
     * Adds the connection data to the table. The address of the
     * connection is given in the format of address:port, and the
     * username of the user.
     */
    public void addRow(Object[] rowData) {
        if (rowData == null) {
            throw new NullPointerException("Can't add a null row");
        }

        // Every row must carry all five values, including the hidden send-usage one.
        if (rowData.length != 5) {
            throw new IllegalArgumentException("Row length must be 5. "
                                               + "Array of length " + rowData.length + " was given.");
        }

        ArrayList<Object> row = new ArrayList<>(5);
        row.addAll(Arrays.asList(rowData));
        tableData.add(row);

        int newRow = tableData.size() - 1;
        fireTableRowsInserted(newRow, newRow);
    }

    @Override
    public Class getColumnClass(int col) {
        return String.class;
    }

    @Override
    public int getColumnCount() {
        // Only the first four columns are shown.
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
            case COLUMN_STATUS:
                return "Status";
            default:
                // Unknown columns get an empty header instead of an exception.
                return "";
        }
    }

    /**
     * Gets the row index for a given address, port and username. The port
     * is appended to the address unless it is 8001.
     *
     * @return - the index of the row that has the address(with port) and
     * username. If no such row is found, then -1 is returned.
     */
    public int getRowIndex(String address, int port, String username) {
        int numRows = tableData.size();

        String addressAndPort = address;
        // Port 8001 is treated as the default and is left out of the stored address. For example,
        // ("host", 8001) matches "host", while ("host", 9000) matches "host:9000".
        if (port != URL.DEFAULT_PORT) {
            addressAndPort += ":" + Integer.toString(port);
        }

        String currAddr, currUsr;
        for (int i = 0; i < numRows; i++) {
            // Address and username cells must be Strings; a null address cell throws when
            // compared.
            currAddr = (String) tableData.get(i).get(COLUMN_ADDRESS);
            currUsr = (String) tableData.get(i).get(COLUMN_USERNAME);

            if (currAddr.equals(addressAndPort) && currUsr.equals(username)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The address must already be in the stored form, with the port appended unless it is 8001;
     * matching is exact.
     */
    public int getRowIndex(String addressAndPort, String username) {
        int numRows = tableData.size();

        String currAddr, currUsr;
        for (int i = 0; i < numRows; i++) {
            currAddr = (String) tableData.get(i).get(COLUMN_ADDRESS);
            currUsr = (String) tableData.get(i).get(COLUMN_USERNAME);

            if (currAddr.equals(addressAndPort) && currUsr.equals(username)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getRowCount() {
        return tableData.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // The saved-connections table is read-only from the UI.
        return false;
    }

    public void removeRow(int row) {
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        tableData.get(rowIndex).set(columnIndex, aValue);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void clearAllRows() {
        // The last index is taken before clearing; an empty table fires no event.
        int lastIndex = tableData.size() - 1;
        tableData.clear();
        if (lastIndex >= 0) {
            fireTableRowsDeleted(0, lastIndex);
        }
    }
}
