package ui.gui.commands;

import data.Variable;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * This Command is used to edit the variable value (for the variable object and the table model's
 * value cell). A secret variable shows its value masked in the table.
 */
public class EditVariableValueCommand implements Command {

    public EditVariableValueCommand(VariablesTableModel variablesModel, int row, String updatedValue) {
        if (variablesModel == null || updatedValue == null || row < 0)
            throw new IllegalArgumentException("Bad arguments supplied to constructor");

        this.variablesModel = variablesModel;
        this.updatedValue = updatedValue;
        this.var = (Variable) variablesModel.getValueAt(row, VariablesTableModel.COL_VARIABLE);
        this.oldValue = var.getRawValue();
    }

    @Override
    public void execute() {
        setValue(updatedValue);
    }

    @Override
    public void undo() {
        setValue(oldValue);
    }

    private void setValue(String value) {
        var.setValue(value);

        String shown = value;
        if (var.isSecret())
            shown = value != null && value.length() > 0 ? "******" : "";

        // The row is found again by identity, so it still matches if rows have shifted.
        int numRows = variablesModel.getRowCount();
        for (int i = 0; i < numRows; i++) {
            if (variablesModel.getValueAt(i, VariablesTableModel.COL_VARIABLE) == var) {
                ArrayList<Object> tableRow = variablesModel.getTableData().get(i);
                tableRow.set(VariablesTableModel.COL_VALUE, shown);
                variablesModel.fireTableCellUpdated(i, VariablesTableModel.COL_VALUE);
                break;
            }
        }
    }

    @Override
    public String getName() {
        return "Edit Variable Value";
    }

    @Override
    public String getUndoName() {
        return "Edit Variable Value";
    }

    @Override
    public String getRedoName() {
        return "Edit Variable Value";
    }

    @Override
    public String toString() {
        return "Edit Variable Value";
    }

    private VariablesTableModel variablesModel;
    private Variable var;
    private String updatedValue;
    private String oldValue;
}
