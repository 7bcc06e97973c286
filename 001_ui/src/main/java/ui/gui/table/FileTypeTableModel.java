package ui.gui.table;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 * File types in a table. With check boxes (the acceptable file types of a parameter) rows hold
 * selected, name, extension, needs and the Filetype; without (the file types manager) rows hold
 * name, extension and the Filetype. The Filetype is always last and never shown.
 */
public class FileTypeTableModel extends AbstractTableModel {

    public final int COLUMN_CHECKBOX;
    public final int COLUMN_NAME;
    public final int COLUMN_EXTENSION;
    public final int COLUMN_NEEDS;
    public final int COLUMN_FILETYPE;

    private boolean hasCheckbox;
    private ArrayList<ArrayList<Object>> tableData;
    static final long serialVersionUID = 1L;

    public FileTypeTableModel(boolean hasCheckbox) {
        this.hasCheckbox = hasCheckbox;
        if (hasCheckbox) {
            COLUMN_CHECKBOX = 0;
            COLUMN_NAME = 1;
            COLUMN_EXTENSION = 2;
            COLUMN_NEEDS = 3;
            COLUMN_FILETYPE = 4;
        } else {
            // No check box and no needs column.
            COLUMN_CHECKBOX = -1;
            COLUMN_NAME = 0;
            COLUMN_EXTENSION = 1;
            COLUMN_NEEDS = -1;
            COLUMN_FILETYPE = 2;
        }
        tableData = new ArrayList<>();
    }

    public void addRow(Object[] rowData) {
        insertRow(tableData.size(), rowData);
    }

    public void insertRow(int row, Object[] rowData) {
        if (rowData == null || rowData.length != COLUMN_FILETYPE + 1) {
            throw new IllegalArgumentException("A row holds " + (COLUMN_FILETYPE + 1) + " values");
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
        // The Filetype column is hidden.
        return COLUMN_FILETYPE;
    }

    @Override
    public String getColumnName(int col) {
        if (col == COLUMN_CHECKBOX) {
            return "";
        } else if (col == COLUMN_NAME) {
            return "Name";
        } else if (col == COLUMN_EXTENSION) {
            return "Extension";
        } else if (col == COLUMN_NEEDS) {
            return "Needs";
        }
        return "";
    }

    @Override
    public Class getColumnClass(int col) {
        if (col == COLUMN_CHECKBOX) {
            return Boolean.class;
        }
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {
        return tableData.get(row).get(col);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the check box is edited in the table; the manager edits through its text fields.
        return hasCheckbox && col == COLUMN_CHECKBOX;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        tableData.get(row).set(col, value);
        fireTableCellUpdated(row, col);
    }
}
