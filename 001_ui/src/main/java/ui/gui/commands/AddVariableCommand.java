/*
 * Undoable creation of a workflow variable in a given module group, with a default name and value
 * when none is supplied. The constructors build the Variable and fetch the workflow area from the
 * PipelineFrame singleton, so a frame must already exist. execute stores the variable in the group
 * and adds a table row only when that group is the one on screen. undo removes the row by matching
 * the variable object held in column 6, then removes the variable from the group by name.
 */
package ui.gui.commands;

import data.InvalidVariableNameException;
import data.Variable;
import data.module.ModuleGroup;

import ui.common.Command;
import ui.gui.PipelineFrame;
import ui.gui.table.VariablesTableModel;
import ui.gui.workflow.WorkflowArea;

/**
 * An undoable edit for adding a variable
 *
 */
public class AddVariableCommand implements Command {
    private VariablesTableModel variablesModel;
    private Variable newVariable;
    private ModuleGroup modGroup;
    
    public AddVariableCommand(VariablesTableModel variablesModel, ModuleGroup modGroup) {
        // A null table model or group is rejected at once with IllegalArgumentException.
        if (variablesModel != null && modGroup != null) {
            this.variablesModel = variablesModel;
            this.modGroup = modGroup;
            newVariable = new Variable(modGroup);
            // The static counter is shared by all instances and never decremented, so names keep
            // rising even after undo: Var 1, then Var 2.
            newVariable.setName("Var " + varNameCounter++);
            newVariable.setValue("Value");
            //get the workflow area  (where the pipeline modules are displayed)
            workflowArea=PipelineFrame.getPipelineFrame().getWorkflowArea();
        } else {
            throw new IllegalArgumentException("Null arguments not allowed");
        }
    }
    public AddVariableCommand(VariablesTableModel variablesModel, ModuleGroup modGroup,
            String name, String value){
        if (variablesModel != null && modGroup != null) {
            this.variablesModel = variablesModel;
            this.modGroup = modGroup;
            newVariable = new Variable(modGroup);
            // A null or empty name or value falls back to the same defaults as the two-argument
            // constructor; a default name still uses up a counter number.
            if(name != null && name.length()>0)
                newVariable.setName(name);
            else
                newVariable.setName("Var " + varNameCounter++);
            if(value != null && value.length()>0)
                newVariable.setValue(value);
            else
                newVariable.setValue("Value");
            //get the workflow area  (where the pipeline modules are displayed)
            workflowArea=PipelineFrame.getPipelineFrame().getWorkflowArea();
        } else {
            throw new IllegalArgumentException("Null arguments not allowed");
        }
    }
    public Variable getVariable(){
        return newVariable;
    }

    public void execute() {
        ModuleGroup currModGroup=workflowArea.getCurrentWorkflow().getCurrentModuleGroupPainter().getModuleGroup();
        // The groups are compared by identity. The row is added only while the target group is on
        // screen, but the group gets the variable in every case.
        if (currModGroup == modGroup) {
          // Column 6 holds the Variable object itself, which undo uses to find the row.
          variablesModel.addRow(new Object[]{newVariable.getName(),
            newVariable.getRawValue(), newVariable.getDescription(), newVariable.isRequired(),
            newVariable.isSecret(), newVariable.getModuleGroup().getName(), newVariable});
        }
        try{
            modGroup.setVariableValue(newVariable.getName(), newVariable);
        }catch(InvalidVariableNameException ex){
            //ignored
        }
    }

    public void undo() {
        // delete from the table by finding it index position
        int numRows = variablesModel.getRowCount();
        for(int  i=0 ; i<numRows ; i++)
            if(newVariable  == variablesModel.getValueAt(i,6)){
                variablesModel.removeRow(i);
                break;
            }
        modGroup.removeVariable(newVariable.getName());
    }

    public String getName() {
        return "Add Variable";
    }

    public String getUndoName() {
        return "Add Variable";
    }

    public String getRedoName() {
        return "Add Variable";
    }

    private static int varNameCounter = 1;
    private WorkflowArea workflowArea;
}
