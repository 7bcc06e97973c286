/*
 * Sets a variable's required flag and mirrors it in the variables table. execute applies the new
 * value and undo restores the value read at construction. The row given to the constructor is used
 * only to fetch the Variable; later calls find its row again by identity.
 */
package ui.gui.commands;

import data.Variable;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * This Command is used to mark a variable as required or not (for the variable object and the
 * table model's Required cell). A required variable must be given a value before a run.
 */
public class EditVariableRequiredCommand implements Command {

    public EditVariableRequiredCommand(VariablesTableModel variablesModel, int row, Boolean updatedValue) {
        if (variablesModel == null || updatedValue == null || row < 0)
            throw new IllegalArgumentException("Bad arguments supplied to constructor");

        this.variablesModel = variablesModel;
        this.updatedValue = updatedValue;
        this.var = (Variable) variablesModel.getValueAt(row, VariablesTableModel.COL_VARIABLE);
        // The old flag is read once here, so undo restores the state from before this command even
        // after repeated execute calls.
        this.oldValue = var.isRequired();
    }

    @Override
    public void execute() {
        setRequired(updatedValue);
    }

    @Override
    public void undo() {
        setRequired(oldValue);
    }

    private void setRequired(boolean required) {
        var.setRequired(required);

        int numRows = variablesModel.getRowCount();
        for (int i = 0; i < numRows; i++) {
            // Rows are matched with ==, so only this exact Variable object matches. If it is no
            // longer in the table, only the object is changed and no table event fires.
            if (variablesModel.getValueAt(i, VariablesTableModel.COL_VARIABLE) == var) {
                ArrayList<Object> tableRow = variablesModel.getTableData().get(i);
                tableRow.set(VariablesTableModel.COL_REQUIRE, required);
                variablesModel.fireTableCellUpdated(i, VariablesTableModel.COL_REQUIRE);
                break;
            }
        }
    }

    @Override
    public String getName() {
        return "Edit Variable Required";
    }

    @Override
    public String getUndoName() {
        return "Edit Variable Required";
    }

    @Override
    public String getRedoName() {
        return "Edit Variable Required";
    }

    @Override
    public String toString() {
        return "Edit Variable Required";
    }

    private VariablesTableModel variablesModel;
    private Variable var;
    private boolean updatedValue;
    private boolean oldValue;
}
