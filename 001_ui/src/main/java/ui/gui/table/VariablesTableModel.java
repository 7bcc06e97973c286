/*
 * Holds the rows of the Variables dialog table as lists of seven values: six visible columns
 * followed by the row's Variable object at COL_VARIABLE, which the editability and edit logic both
 * read. Rows are added, inserted and removed directly, each with the matching table event. User
 * edits to visible cells become edit commands on the current workflow's command manager, except
 * secret masking and duplicate-name rejection, which the model handles in place. The workflow area
 * is looked up from the pipeline frame at construction and the variables dialog on the first edit,
 * so the frame must exist before either.
 */
package ui.gui.table;

import data.Variable;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

import ui.gui.PipelineFrame;
import ui.gui.commands.EditVariableDescriptionCommand;
import ui.gui.commands.EditVariableNameCommand;
import ui.gui.commands.EditVariableRequiredCommand;
import ui.gui.commands.EditVariableSaveCommand;
import ui.gui.commands.EditVariableValueCommand;
import ui.gui.dialogs.VariablesDialog;
import ui.gui.workflow.WorkflowArea;

public class VariablesTableModel extends AbstractTableModel {

    public static final int COL_NAME = 0;
    public static final int COL_VALUE = 1;
    public static final int COL_DESCRIPTION = 2;
    public static final int COL_REQUIRE = 3;
    public static final int COL_SECRET = 4;
    public static final int COL_SCOPE = 5;
    /**
     * COL_VARIABLE is index 6, equal to colCount, so it lies past the visible columns;
     * getColumnName throws for it, but getColumnClass and getValueAt accept it.
     */
    public static final int COL_VARIABLE = 6;
    private ArrayList<ArrayList<Object>> tableData;
    private WorkflowArea workflowArea;
    private VariablesDialog varDialog;
    private int colCount = 6; //number of visible columns, this value is exclusive

    /**
     * Initialize the table model for the Variables table.
     *
     * @see VariablesTableModel
     */
    public VariablesTableModel() {
        tableData = new ArrayList<>();

        // The workflow area is read once here and reused for every later edit, so
        // PipelineFrame.getPipelineFrame() must already return a frame with a workflow area when
        // the model is built.
        workflowArea = PipelineFrame.getPipelineFrame().getWorkflowArea();
    }

    /**
     * Adds a row to the end of the table data, using every element in the array as the value for that column.
     */
    public void addRow(Object[] row) {

        // Each row also carries the hidden Variable, so with colCount 6 every array needs 7
        // values, the last being the Variable.
        int allColumnCount = this.getColumnCount() + 1;

        if (row.length != allColumnCount) {
            throw new IllegalArgumentException("Must have " + allColumnCount + " values for the row");
        }

        ArrayList<Object> rowList = new ArrayList<>(allColumnCount);
        rowList.addAll(Arrays.asList(row));
        tableData.add(rowList);

        int newRow = tableData.size() - 1;
        fireTableRowsInserted(newRow, newRow);
    }

    /**
     * Inserts a row at the given index.
     * Each element in the array will be used as the value for each
     * column in that row.
     */
    public void insertRow(int row, Object[] data) {
        if (data.length != this.getColumnCount() + 1) {
            // Same length rule as addRow (7 values), but a wrong length throws
            // ArrayIndexOutOfBoundsException rather than IllegalArgumentException.
            throw new ArrayIndexOutOfBoundsException("Incorrect number of elements (" + data.length + ") in array.");
        }

        ArrayList<Object> dataList = new ArrayList<>();
        dataList.addAll(Arrays.asList(data));
        tableData.add(row, dataList);

        fireTableRowsInserted(row, row);
    }

    @Override
    public int getRowCount() {
        return tableData.size();
    }

    @Override
    public int getColumnCount() {
        return colCount;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case COL_NAME:
                return "Name";
            case COL_VALUE:
                return "Value";
            case COL_DESCRIPTION:
                return "Description";
            case COL_REQUIRE:
                return "Required";
            case COL_SECRET:
                return "Secret";
            case COL_SCOPE:
                return "Scope";
            default:
                throw new IndexOutOfBoundsException("No column " + col);
        }
    }

    @Override
    public Class getColumnClass(int col) {
        switch (col) {
            case COL_NAME:
                return String.class;
            case COL_VALUE:
                return String.class;
            case COL_DESCRIPTION:
                return String.class;
            case COL_REQUIRE:
                return Boolean.class;
            case COL_SECRET:
                return Boolean.class;
            case COL_SCOPE:
                return String.class;
            case COL_VARIABLE:
                return Variable.class;
            default:
                throw new IndexOutOfBoundsException("No column " + col);
        }
    }

    /**
     * Get all rows of the Table Model as an ArrayList.
     */
    public ArrayList<ArrayList<Object>> getTableData() {
        // The live list is returned, so changes made through it fire no table events.
        return tableData;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return tableData.get(rowIndex).get(columnIndex);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        //Get necessary variable info for this particular row
        Variable var = (Variable) getValueAt(row, COL_VARIABLE);

        //Controls if the description cell is editable or not
        if (col == COL_DESCRIPTION) {
            // Description cells are never editable from the table, so the description branch of
            // setValueAt runs only when a caller sets the value directly.
            return false;
        }

        //Controls whether or not the cell for variable value is editable
        if (col == COL_VALUE && var.isSecret()) {
            // A masked value stays read-only; the real value shows again only after the secret
            // flag is cleared.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes the row at the given index from the table data
     */
    public void removeRow(int row) {
        tableData.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /**
     * Remove all variables in the Variables table.
     */
    public void removeAll() {
        // Rows are removed from the front one at a time, so listeners get a separate single-row
        // delete event for each row.
        while (tableData.size() > 0) {
            tableData.remove(0);
            fireTableRowsDeleted(0, 0);
        }
    }

    /**
     * Callback for variables in the table dialog when they are edited.
     */
    @Override
    public void setValueAt(Object value, int row, int col) {

        if (varDialog == null) {
            // The dialog is looked up on the first edit and cached, so later edits reuse it.
            varDialog = PipelineFrame.getPipelineFrame().getVariablesDialog();
        }

        // The hidden Variable still holds the values from before this edit; the branches compare
        // against it, while the commands receive only the model, the row index and the new value.
        Variable oldvar = (Variable) this.getValueAt(row, COL_VARIABLE);

        switch (col) {
            case COL_NAME: {
                EditVariableNameCommand evnc;
                String newname = (String) value;
                // Re-entering the current name creates no command, so no undo step is recorded.
                if (newname.equals(oldvar.getName())) {
                    return;
                } else if (oldvar.getModuleGroup().getVariableNames().contains(newname)) {
                    // Print the error message to the dialog
                    varDialog.setInfoLabel("Error: duplicate variable name: " + newname);
                    // The rejected name is replaced with the old one directly in the row, without
                    // firing a cell-updated event and without a command.
                    tableData.get(row).set(COL_NAME, oldvar.getName());
                    return;
                }
                // The new name is not written to the row here; the command gets the model, the row
                // and the new text.
                evnc = new EditVariableNameCommand(this, row, (String) value);
                this.workflowArea.getCurrentWorkflow().getCommandManager().addCommand(evnc);
                varDialog.packColumnWidth();
                varDialog.packColumnWidth();
                break;
            }
            case COL_VALUE: {
                EditVariableValueCommand evvc;
                String vals = (String) value;
                if (oldvar.isSecret()) {
                    String s = "";
                    // For a secret variable the typed text is dropped and no command is recorded:
                    // the cell shows "******" for any nonempty input and "" for empty input.
                    if (vals.length() > 0) {
                        s = "******";
                    }
                    tableData.get(row).set(COL_VALUE, s);
                    fireTableCellUpdated(row, COL_VALUE);
                } else {
                    evvc = new EditVariableValueCommand(this, row, (String) value);
                    this.workflowArea.getCurrentWorkflow().getCommandManager().addCommand(evvc);
                }
                varDialog.packColumnWidth();
                varDialog.packColumnWidth();
                break;
            }
            case COL_DESCRIPTION: {
                EditVariableDescriptionCommand evdc;
                evdc = new EditVariableDescriptionCommand(this, row, (String) value);
                this.workflowArea.getCurrentWorkflow().getCommandManager().addCommand(evdc);
                varDialog.packColumnWidth();
                varDialog.packColumnWidth();
                break;
            }
            case COL_REQUIRE: {
                EditVariableRequiredCommand evrc;
                evrc = new EditVariableRequiredCommand(this, row, (Boolean) value);
                this.workflowArea.getCurrentWorkflow().getCommandManager().addCommand(evrc);
                varDialog.packColumnWidth();
                varDialog.packColumnWidth();
                break;
            }
            case COL_SECRET: {
                boolean val = (Boolean) value;
                //Must Undo the value hiding for the command manager
                if (oldvar.isSecret() && !val) {
                    tableData.get(row).set(COL_VALUE, oldvar.getRawValue());
                    fireTableCellUpdated(row, COL_VALUE);
                } else if (!oldvar.isSecret() && val) {
                    // Example: a variable with raw value "abc" that becomes secret shows "******",
                    // one with raw value "" shows "", and turning the flag off again writes "abc"
                    // back into the value cell.
                    String s = "";
                    if (oldvar.getRawValue().length() > 0) {
                        s = "******";
                    }
                    tableData.get(row).set(COL_VALUE, s);
                    fireTableCellUpdated(row, COL_VALUE);
                }
                EditVariableSaveCommand evsc;
                // The command is recorded with the new flag only after the cell has been masked or
                // unmasked.
                evsc = new EditVariableSaveCommand(this, row, val);
                this.workflowArea.getCurrentWorkflow().getCommandManager().addCommand(evsc);
                varDialog.packColumnWidth();
                varDialog.packColumnWidth();
                break;
            }
            case COL_VARIABLE: {
                // The hidden Variable is replaced directly in the row with a cell event but no
                // command, so this change never reaches the command manager.
                tableData.get(row).set(col, value);
                fireTableCellUpdated(row, col);
                break;
            }
        }
    }
    static final long serialVersionUID = 1L;
}
