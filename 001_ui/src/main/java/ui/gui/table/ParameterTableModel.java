package ui.gui.table;

import data.parameter.ConcreteParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for a group's parameter rows. Logical columns run 0 to 6; the two parameter-object
 * columns at 5 and 6 stay in each row but are never counted as visible.
 */
public class ParameterTableModel extends AbstractTableModel {

    public static final int COLUMN_NAME = 0;
    public static final int COLUMN_TYPE = 1;
    public static final int COLUMN_STATE = 2;
    public static final int COLUMN_REQUIRED = 3;
    public static final int COLUMN_INPUT = 4;
    public static final int COLUMN_TEMPPARAM = 5;
    public static final int COLUMN_ORIGPARAM = 6;
    public final int MAX_NUM_COLUMNS = 7;
    /**
     * The number of columns in the group's parameter table.
     *
     * @see MAX_NUM_COLUMNS
     */
    private final int num_columns;
    /**
     * The number hidden columns
     */
    private final int num_hidden_cols = 2;
    /**
     * A list of Integers which indicate which columns should not be shown in the table.
     *
     * @see COLUMN_NAME
     * @see COLUMN_TYPE
     * @see COLUMN_STATE
     * @see COLUMN_REQUIRED
     * @see COLUMN_INPUT
     */
    private final List<Integer> disabledColumns;
    private ArrayList<ArrayList<Object>> tableData;
    private boolean isEditable = true;
    private final Map<Integer, Map<Integer, String>> nonEditableConditions;
    private final Set<Integer> nonEditableColumns;
    static final long serialVersionUID = 1L;

    /**
     * Initialize the table model for a group table.
     *
     * @param disabledColumns List of columns that will not be shown in the table.
     * @throws IllegalArgumentException if any of the disabled columns are attempting to disable columns
     *                                  that should not be disabled.
     * @see ParameterTableModel
     */
    public ParameterTableModel(List<Integer> disabledColumns) {
        // A null list means no column is disabled. Name and the two parameter-object columns must
        // stay, so disabling any of them throws before the model is built.
        if (disabledColumns != null) {
            this.disabledColumns = new LinkedList<>();
            for (Integer c : disabledColumns) {
                if (c.equals(COLUMN_NAME) || c.equals(COLUMN_TEMPPARAM) || c.equals(COLUMN_ORIGPARAM)) {
                    throw new IllegalArgumentException("Not allowed to disable column " + c);
                } else {
                    this.disabledColumns.add(c);
                }
            }
        } else {
            this.disabledColumns = null;
        }

        if (this.disabledColumns != null) {
            // For example, disabling COLUMN_TYPE and COLUMN_STATE gives 5 stored columns, of which
            // getColumnCount reports 3.
            num_columns = MAX_NUM_COLUMNS - this.disabledColumns.size();
        } else {
            num_columns = MAX_NUM_COLUMNS;
        }

        tableData = new ArrayList<>();
        nonEditableColumns = new HashSet<>();
        nonEditableConditions = new HashMap<>();
    }

    public ParameterTableModel(List<Integer> disabledColumns, boolean editable) {
        this(disabledColumns);
        isEditable = editable;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (isEditable) {
            // A column marked non-editable can still be edited unless one of its conditions
            // matches; with no conditions it is never editable.
            if (this.nonEditableColumns.contains(col)) {
                Map<Integer, String> conditions = nonEditableConditions.get(col);
                if (conditions != null) {
                    boolean ret = true;
                    for (Integer c : conditions.keySet()) {
                        String condVal = conditions.get(c);
                        // Condition keys are column indices read through getValueAt, and each cell
                        // is compared as text with each of the "|"-separated condition values, so a
                        // null cell matches the condition value "null".
                        String val = String.valueOf(getValueAt(row, c));
                        if (Arrays.asList(condVal.split("\\|")).contains(val)) {
                            ret = false;
                            break;
                        }
                    }
                    return ret;
                }
                return false;
            } else if (col < num_columns - num_hidden_cols) {
                // Visible columns are editable by default; the hidden parameter columns are not.
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public Class getColumnClass(int col) {
        if (isEditable) {
            //Account for any disabled columns
            if (disabledColumns != null) {
                for (Integer i : disabledColumns) {
                    if (i <= col) {
                        ++col;
                    }
                }
            }

            // Each disabled index at or below col moves it up by one, so with COLUMN_TYPE
            // disabled, view column 1 reports the class of COLUMN_STATE.
            switch (col) {
                case COLUMN_NAME:
                    return String.class;
                case COLUMN_TYPE:
                    return String.class;
                case COLUMN_STATE:
                    return String.class;
                case COLUMN_REQUIRED:
                    return Boolean.class;
                case COLUMN_INPUT:
                    return Boolean.class;
                case COLUMN_TEMPPARAM:
                    return ConcreteParameter.class;
                case COLUMN_ORIGPARAM:
                    return ConcreteParameter.class;
                default:
                    throw new ArrayIndexOutOfBoundsException("No such column exists in the table: " + col);
            }
        } else {
            // A read-only model applies no disabled-column mapping and reports every column except
            // 5 and 6 as text.
            if (col == COLUMN_TEMPPARAM || col == COLUMN_ORIGPARAM) {
                return ConcreteParameter.class;
            } else {
                return String.class;
            }
        }
    }

    @Override
    public int getRowCount() {
        return tableData.size();
    }

    @Override
    public int getColumnCount() {
        return num_columns - num_hidden_cols;
    }

    @Override
    public String getColumnName(int col) {
        //Account for any disabled columns
        if (disabledColumns != null) {
            for (Integer i : disabledColumns) {
                if (i <= col) {
                    ++col;
                }
            }
        }

        switch (col) {
            case COLUMN_NAME:
                if (isEditable) {
                    return "Parameter Name";
                } else {
                    return "Name";
                }
            case COLUMN_TYPE:
                return "Type";
            case COLUMN_STATE:
                return "State";
            case COLUMN_REQUIRED:
                return "Required";
            case COLUMN_INPUT:
                return "Input";
            case COLUMN_TEMPPARAM:
                return "Temp Param (Not Visible)";
            case COLUMN_ORIGPARAM:
                return "Original Param (Not Visible)";
            default:
                throw new ArrayIndexOutOfBoundsException("No such column exists in the table: " + col);
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Rows hold only num_columns values in view order, so a visible column's index reads the
        // row list directly. The hidden parameter columns are asked for by their logical index,
        // which is lowered by the number of disabled indices at or below it.
        if (columnIndex < getColumnCount()) {
            return tableData.get(rowIndex).get(columnIndex);
        }
        int offset = 0;
        if (disabledColumns != null) {
            for (Integer i : disabledColumns) {
                if (i <= columnIndex) {
                    ++offset;
                }
            }
        }

        return tableData.get(rowIndex).get(columnIndex - offset);
    }

    /**
     * Adds a row to the end of the table data, using every element in the array as the value for that column.
     */
    public void addRow(Object[] row) {
        // The row must include the hidden parameter columns, so its length is num_columns, not
        // getColumnCount. The array is copied, so later changes to it do not reach the model.
        if (row.length != num_columns) {
            throw new IllegalArgumentException("Incorrect number of elements (" + row.length + ") in array.");
        }

        ArrayList<Object> rowList = new ArrayList<>(num_columns);
        rowList.addAll(Arrays.asList(row));
        tableData.add(rowList);

        int newRow = tableData.size() - 1;
        fireTableRowsInserted(newRow, newRow);
    }

    /**
     * Removes the row at the given index from the table data
     */
    public void removeRow(int row) {
        // An invalid index throws from the list before any event is fired.
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Rows past the end are ignored. The column index goes to the row list as given, without
        // the disabled-column shift that getValueAt applies.
        if (rowIndex >= tableData.size()) {
            return;
        }
        tableData.get(rowIndex).set(columnIndex, aValue);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /**
     * Inserts a row at the given index.
     * Each element in the array will be used as the value for each
     * column in that row.
     */
    public void insertRow(int row, Object[] data) {
        // Unlike addRow, a wrong length here throws ArrayIndexOutOfBoundsException. A row index
        // equal to getRowCount appends.
        if (data.length != num_columns) {
            throw new ArrayIndexOutOfBoundsException("Incorrect number of elements (" + data.length + ") in array.");
        }

        ArrayList<Object> dataList = new ArrayList<>();
        dataList.addAll(Arrays.asList(data));
        tableData.add(row, dataList);

        fireTableRowsInserted(row, row);
    }

    /**
     * Sets a column to be uneditable on the table.
     * If the conditions are null, the column
     * will never be editable.
     */
    public void setCellNonEditable(int col, Map<Integer, String> conditions) {
        // Conditions map a column index to the texts, separated by "|", that block editing. The
        // map is stored as given, not copied, and passing null later keeps any earlier conditions.
        // None of this matters while the model is read-only.
        nonEditableColumns.add(col);
        if (conditions != null) {
            nonEditableConditions.put(col, conditions);
        }
    }
}
