/*
 * Sets a variable's secret flag and rewrites both its Secret and value cells to match. execute
 * applies the new flag and undo restores the flag read at construction. The cell text is always
 * recomputed from the variable's raw value, so undoing a change to secret shows the plain value
 * again.
 */
package ui.gui.commands;

import data.Variable;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * This Command is used to mark a variable as secret or not (the Secret column). A secret value is
 * shown masked in the table. VariablesTableModel has already updated the value cell for the new
 * flag; undo puts the cell back as well.
 */
public class EditVariableSaveCommand implements Command {

    public EditVariableSaveCommand(VariablesTableModel variablesModel, int row, boolean updatedValue) {
        // No null check is needed for updatedValue, since it is a primitive boolean.
        if (variablesModel == null || row < 0)
            throw new IllegalArgumentException("Bad arguments supplied to constructor");

        this.variablesModel = variablesModel;
        this.updatedValue = updatedValue;
        this.var = (Variable) variablesModel.getValueAt(row, VariablesTableModel.COL_VARIABLE);
        this.oldValue = var.isSecret();
    }

    @Override
    public void execute() {
        setSecret(updatedValue);
    }

    @Override
    public void undo() {
        setSecret(oldValue);
    }

    private void setSecret(boolean secret) {
        var.setSecret(secret);

        String raw = var.getRawValue();
        String shown = raw;
        // Only a secret value is masked: a raw value "abc" shows "******", while a null or empty
        // raw value shows "". A variable that is not secret shows its raw value unchanged.
        if (secret)
            shown = raw != null && raw.length() > 0 ? "******" : "";

        int numRows = variablesModel.getRowCount();
        for (int i = 0; i < numRows; i++) {
            if (variablesModel.getValueAt(i, VariablesTableModel.COL_VARIABLE) == var) {
                ArrayList<Object> tableRow = variablesModel.getTableData().get(i);
                tableRow.set(VariablesTableModel.COL_SECRET, secret);
                tableRow.set(VariablesTableModel.COL_VALUE, shown);
                // Two cells in the row change, so the whole row is reported updated rather than a
                // single cell.
                variablesModel.fireTableRowsUpdated(i, i);
                break;
            }
        }
    }

    @Override
    public String getName() {
        return "Edit Variable Secret";
    }

    @Override
    public String getUndoName() {
        return "Edit Variable Secret";
    }

    @Override
    public String getRedoName() {
        return "Edit Variable Secret";
    }

    @Override
    public String toString() {
        return "Edit Variable Secret";
    }

    private VariablesTableModel variablesModel;
    private Variable var;
    private boolean updatedValue;
    private boolean oldValue;
}
