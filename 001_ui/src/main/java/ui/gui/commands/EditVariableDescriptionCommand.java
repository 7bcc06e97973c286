/*
 * Changes a variable's description and the matching cell of the variables table, and can revert
 * both. The constructor reads the Variable object from column 6 of the given row and keeps its
 * current description as the undo value. execute and undo each set the description on the
 * variable, then find the row holding that same object, write column 2 of its backing data, and
 * fire a cell update.
 */
package ui.gui.commands;

import data.Variable;

import java.util.ArrayList;

import ui.common.Command;
import ui.gui.table.VariablesTableModel;

/**
 * This Command is used to edit the variable description (for the variable object and the table model's variable description value).
 */
public class EditVariableDescriptionCommand implements Command {
		
	public EditVariableDescriptionCommand(VariablesTableModel variablesModel, int row, String updatedValue){
		// A negative row, a null model or a null value throws; a row past the end of the table is
		// not checked here.
		if(variablesModel == null || updatedValue == null || row < 0)
			throw new IllegalArgumentException("Bad arguments supplied to constructor");
		
		this.variablesModel = variablesModel;
		this.updatedValue = updatedValue;

		this.var = (Variable) variablesModel.getValueAt(row, 6);  //get the corresponding variable and update that
		this.oldValue = var.getDescription();
	}
	
	@Override
	public void execute() {
		var.setDescription(updatedValue);
			
		int numRows = variablesModel.getRowCount();	
		// The row is searched for again rather than reusing the constructor's index, since the
		// rows may have moved since then.
		for(int i = 0; i<numRows; i++){
			if(variablesModel.getValueAt(i, 6) == var){
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList<Object> tableRow = tableData.get(i);
				tableRow.set(2, updatedValue);
				variablesModel.fireTableCellUpdated(i, 2);
				break;
			}
		}
	}	

	@Override
	public void undo() {
		var.setDescription(oldValue);
		
		int numRows = variablesModel.getRowCount();
		for(int i=0; i<numRows; i++){
			if(variablesModel.getValueAt(i, 6)== var){
				ArrayList<ArrayList<Object>> tableData = variablesModel.getTableData();
				ArrayList<Object> tableRow = tableData.get(i);
				tableRow.set(2, oldValue);
				variablesModel.fireTableCellUpdated(i, 2);
				break;
			}
		}
	}	
	
	@Override
	public String getName() {
		return "Edit Variable Description";
	}

	@Override
	public String getUndoName() {
		return "Edit Variable Description";
	}

	@Override
	public String getRedoName() {
		return "Edit Variable Description";
	}
	
	@Override
	public String toString(){
		return "Edit Variable Description";
	}
	
	private VariablesTableModel variablesModel;
	private Variable var;
	private String updatedValue;
	private String oldValue;

}
