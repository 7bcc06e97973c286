/*
 * Swing table model for workflows with eighteen columns: id, user, state, times, node and instance
 * counts by stage, three action-button columns and a full workflow id. Rows are stored as lists of
 * exactly COLUMN_COUNT cells, and each change fires the matching table event. Cells are never
 * editable from the table. The header of the download column depends on a Java version check made
 * once when the class loads.
 */
package server.terminal.gui.models;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

import pipeline.Constants;

import ui.gui.table.JTableButton;

public class WorkflowModel extends AbstractTableModel {
    public static final int COLUMN_WORKFLOW_ID           = 0;
    public static final int COLUMN_USERNAME              = 1;
    public static final int COLUMN_STATE                 = 2;
    public static final int COLUMN_START_TIME            = 3;
    public static final int COLUMN_END_TIME              = 4;
    public static final int COLUMN_DURATION              = 5;
    public static final int COLUMN_RESET_TIME            = 6;
    public static final int COLUMN_NUM_NODES             = 7;
    public static final int COLUMN_NUM_INSTANCES         = 8;
    public static final int COLUMN_NUM_BACKLOGGED_INSTANCES = 9;
    public static final int COLUMN_NUM_SUBMITTING_INSTANCES = 10;
    public static final int COLUMN_NUM_QUEUED_INSTANCES  = 11;
    public static final int COLUMN_NUM_RUNNING_INSTANCES = 12;
    public static final int COLUMN_NUM_COMPLETED_INSTANCES = 13;
    public static final int COLUMN_STOP_RESET_BUTTON     = 14;
    public static final int COLUMN_PAUSE_RESUME_BUTTON   = 15;
    public static final int COLUMN_DOWNLOAD_XML_BUTTON   = 16;
    /**
     * COLUMN_COUNT must stay one more than the highest column index, since addRow, the row
     * capacity and getColumnCount all use it.
     */
    public static final int COLUMN_WORKFLOW_ID_FULL      = 17;
    public static final int COLUMN_COUNT = 18;

    private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
    static final long serialVersionUID = 1L;
    /**
     * Evaluated once at class load, so the download column's header is fixed for the whole run.
     */
    private final static boolean isJava6 = Constants.isJava6OrAbove();

    public void addRow(Object []rowData) {
        if(rowData == null) {
            throw new NullPointerException("Can't add a null row");
        }

        // Every row must supply a cell for each column, e.g. a 17-element array is rejected here.
        if(rowData.length != COLUMN_COUNT) {
            throw new IllegalArgumentException("Row length must be " + COLUMN_COUNT + ". Array of length " + rowData.length + " was given.");
        }
        ArrayList<Object> row = new ArrayList<Object>(COLUMN_COUNT);
        row.addAll(Arrays.asList(rowData));
        tableData.add(row);
        int newRow = tableData.size()-1;
        fireTableRowsInserted(newRow, newRow);
    }

    @Override
    public Class getColumnClass(int col) {
        // Only the stop/reset column reports JTableButton. The pause/resume and download columns
        // report String like every other column.
        if(col == COLUMN_STOP_RESET_BUTTON) {
            return JTableButton.class;
        } else {
            return String.class;
        }
    }

    @Override
    public String getColumnName(int col) {
        switch(col) {
            case COLUMN_WORKFLOW_ID:
            return "Workflow ID";

            case COLUMN_USERNAME:
            return "Username";

            case COLUMN_STATE:
            return "State";

            case COLUMN_START_TIME:
            return "Start Time";

            case COLUMN_END_TIME:
            return "End Time";

            case COLUMN_DURATION:
            return "Duration";

            case COLUMN_RESET_TIME:
            return "Reset Time";

            // Each count column's header is a single letter, e.g. COLUMN_NUM_QUEUED_INSTANCES
            // shows "Q".
            case COLUMN_NUM_NODES:
            return "N";

            case COLUMN_NUM_INSTANCES:
            return "I";

            case COLUMN_NUM_BACKLOGGED_INSTANCES:
            return "B";

            case COLUMN_NUM_SUBMITTING_INSTANCES:
            return "S";

            case COLUMN_NUM_QUEUED_INSTANCES:
            return "Q";

            case COLUMN_NUM_RUNNING_INSTANCES:
            return "R";

            case COLUMN_NUM_COMPLETED_INSTANCES:
            return "C";

            case COLUMN_STOP_RESET_BUTTON:
            return "Reset";

            case COLUMN_PAUSE_RESUME_BUTTON:
            return "Pause/Rsm";

            case COLUMN_DOWNLOAD_XML_BUTTON:
            // Shows "View" when Constants reports Java 6 or above, and "Download" otherwise.
            if(isJava6) {
                return "View";
            } else {
                return "Download";
            }

            // Index 17, COLUMN_WORKFLOW_ID_FULL, has no case and so gets an empty header, as does
            // any out-of-range index.
            default:
            return "";
        }
    }

    public int getRowCount() {
        return tableData.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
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
        // Later rows shift up by one index, so any stored row numbers must be refreshed after
        // this.
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Replaces a cell in place. The column must be below COLUMN_COUNT, which every row built
        // by addRow allows.
        tableData.get(rowIndex).set(columnIndex, aValue);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    public void clearAllRows() {
        // The size is read before clearing so the delete event spans 0 to rows-1. No event is
        // fired for an empty model.
        int rows = tableData.size();
        tableData.clear();
        if (rows > 0) {
            fireTableRowsDeleted(0, rows - 1);
        }
    }

}
