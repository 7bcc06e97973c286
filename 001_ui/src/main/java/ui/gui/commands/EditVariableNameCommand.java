/*
 * Renames a variable both in its module group and in the variables table, and can revert the
 * rename. The constructor takes the Variable from column 6 of the given row and remembers its
 * current name. execute and undo share the same path: remove the group's entry under the current
 * name, set the new name, and register the variable again under it. They then locate the row
 * holding that same object and update column 0 with a cell-update event.
 */
package ui.gui.commands;

import data.InvalidVariableNameException;
import data.Variable;
import data.module.ModuleGroup;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * This Command is used to edit the variable name (for the variable object and a table model's variable name value).
 */
public class EditVariableNameCommand implements Command {
	
	public EditVariableNameCommand(VariablesTableModel variablesModel, int row, String updatedName) {
		if(variablesModel == null || updatedName == null || row < 0)
			throw new IllegalArgumentException("Bad argument passed to constructor");
		
		this.variablesModel = variablesModel;
		this.updatedName = updatedName;
		
		this.var = (Variable) variablesModel.getValueAt(row, 6);
		this.oldName = var.getName();
	}
	
	@Override
	public void execute() {
		ModuleGroup mg = var.getModuleGroup();
		
		mg.removeVariable(var.getName()); // Because ModuleGroup's variables map maps variable names to variable objects, the variable name must be updated
		var.setName(updatedName);
		// If the group rejects the name, the stack trace is printed and the variable stays renamed
		// but absent from the group's map, while the table still shows the new name.
		try {
			mg.setVariableValue(var.getName(), var);
		} catch (InvalidVariableNameException ex) {
			ex.printStackTrace();
		}
			
		int numRows = variablesModel.getRowCount();	
		for(int i = 0; i<numRows; i++){
			if(variablesModel.getValueAt(i, 6) == var){
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList<Object> tableRow = tableData.get(i);
				tableRow.set(0, updatedName);
				variablesModel.fireTableCellUpdated(i, 0);
				break;
			}
		}	
	}

	@Override
	public void undo() {
		ModuleGroup mg = var.getModuleGroup();
		
		// Removal uses the name currently set, which after execute is the updated name, before the
		// old one is restored.
		mg.removeVariable(var.getName());
		var.setName(oldName);
		try {
			mg.setVariableValue(var.getName(), var);
		} catch (InvalidVariableNameException ex) {
			ex.printStackTrace();
		}
		
		int numRows = variablesModel.getRowCount();
		for(int i=0; i<numRows; i++){
			if(variablesModel.getValueAt(i, 6)== var){
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList<Object> tableRow = tableData.get(i);
				tableRow.set(0, oldName);
				variablesModel.fireTableCellUpdated(i, 0);
				break;
			}
		}
	}
	
	@Override
	public String getName() {
		return "Edit Variable Name";
	}

	@Override
	public String getUndoName() {
		return "Edit Variable Name";
	}

	@Override
	public String getRedoName() {
		return "Edit Variable Name";
	}
	
	@Override
	public String toString(){
		return "Edit Variable Name";
	}
	
	private VariablesTableModel variablesModel;
	private Variable var;
	private String updatedName;
	private String oldName;

}
