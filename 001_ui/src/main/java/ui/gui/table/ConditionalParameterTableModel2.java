package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * Parameters of a conditional module in the Conditions tab. Rows hold five values: name, ID,
 * required, the edited copy of the parameter and the original parameter (null for a new one).
 * Name and required are shown; the name can be edited in place.
 */
public class ConditionalParameterTableModel2 extends AbstractTableModel {

    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_ID = 1;
    public static final int COLUMN_REQUIRED = 2;
    public static final int COLUMN_ORIG = 4;
    private ArrayList<ArrayList<Object>> tableData;
    static final long serialVersionUID = 1L;

    public ConditionalParameterTableModel2() {
        tableData = new ArrayList<>();
    }

    public void addRow(Object[] rowData) {
        insertRow(tableData.size(), rowData);
    }

    public void insertRow(int row, Object[] rowData) {
        if (rowData == null || rowData.length != 5) {
            throw new IllegalArgumentException("A row holds five values");
        }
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
        // Only name, ID and required are shown.
        return 3;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case COLUMN_NAME:
                return "Name";
            case COLUMN_ID:
                return "ID";
            case COLUMN_REQUIRED:
                return "Required";
            default:
                return "";
        }
    }

    @Override
    public Class getColumnClass(int col) {
        return col == COLUMN_REQUIRED ? Boolean.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return col == COLUMN_NAME || col == COLUMN_REQUIRED;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        tableData.get(row).set(col, value);
        fireTableCellUpdated(row, col);
    }
}
