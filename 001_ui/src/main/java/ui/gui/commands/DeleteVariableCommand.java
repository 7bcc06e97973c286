/*
 * Removes a variable from the variables table and from its module group, and can put it back.
 * execute deletes the first table row whose column 6 holds this exact Variable object, then
 * removes the variable from its group by name. undo re-adds the row only when the variable's group
 * is the one shown by the current workflow, and always registers the variable in the group again.
 */
package ui.gui.commands;

import data.InvalidVariableNameException;
import data.Variable;
import data.module.ModuleGroup;

import ui.common.Command;
import ui.gui.PipelineFrame;
import ui.gui.table.VariablesTableModel;
import ui.gui.workflow.WorkflowArea;

public class DeleteVariableCommand implements Command{

	public DeleteVariableCommand(VariablesTableModel variablesModel, Variable var) {
		if(variablesModel == null || var == null)
			throw new IllegalArgumentException("Null arguments are not allowed");
		
		this.variablesModel = variablesModel;
		this.var = var;
		// The workflow area is captured at construction so that undo can check which module group
		// is currently displayed.
		workflowArea = PipelineFrame.getPipelineFrame().getWorkflowArea();
	}

	@Override
	public void execute() {
		int rowCount = variablesModel.getRowCount();
		for(int i = 0; i<rowCount; i++){
			if(variablesModel.getValueAt(i, 6) == var){
				variablesModel.removeRow(i);
				break;
			}
		}
		ModuleGroup modGroup = var.getModuleGroup();
		modGroup.removeVariable(var.getName());
	}

	@Override
	public void undo() {
		ModuleGroup modGroup = var.getModuleGroup();
		ModuleGroup currModGroup = workflowArea.getCurrentWorkflow().getCurrentModuleGroupPainter().getModuleGroup();
		
		if(currModGroup == modGroup)
			variablesModel.addRow(new Object[]{var.getName(), var.getRawValue(), var.getDescription(),
					var.isRequired(), var.isSecret(), var.getModuleGroup().getName(), var});
		
		// A name rejected by the group during undo is ignored.
		try {
			modGroup.setVariableValue(var.getName(), var);
		} catch(InvalidVariableNameException ivne){
			// ignored
		}
	}

	@Override
	public String getName() {
		return "Delete Variable";
	}

	@Override
	public String getUndoName() {
		return "Delete Variable";
	}

	@Override
	public String getRedoName() {
		return "Delete Variable";
	}
	
	private VariablesTableModel variablesModel;
	private Variable var;
	private WorkflowArea workflowArea;

}
