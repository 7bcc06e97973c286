/*
 * Adds a mixed list of workflow items to a module group painter as one undoable step. It splits
 * the items into annotations and modules and hands each kind to its own list sub-command. The
 * constructor also clones the variables of the items' source group, and execute copies those
 * clones into the target group. Execute then narrows varList to the clones the group accepted,
 * which are the ones undo removes.
 */
package ui.gui.commands;

import data.Annotation;
import data.Variable;
import data.WorkflowItem;
import data.module.Module;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import ui.common.Command;
import ui.gui.PipelineFrame;
import ui.gui.dialogs.VariablesDialog;
import ui.gui.module.ModuleGroupPainter;

public class AddWorkflowItemListCommand implements Command {

    private ModuleGroupPainter mgp = null;
    private AddAnnotationListCommand aalc = null;
    private AddModuleListCommand amlc = null;
    /**
     * Holds every cloned variable until execute runs, and afterwards only the clones the target
     * group accepted.
     */
    private List<Variable> varList;  //variable changes due to the workflowItems added to mgp
    /**
     * True when the first module in the list already has the target painter's group as its parent;
     * then execute and undo skip the added and removed variable reports.
     */
    private boolean isSameMG = false;

    /**
     * A sub-command is built only for a category that has items, so either one may stay null;
     * items of any other type are logged and dropped.
     */
    public AddWorkflowItemListCommand(ModuleGroupPainter mgp, List<WorkflowItem> workflowItems){
        List<Annotation> annotations = new LinkedList<>();
        List<Module> modules = new LinkedList<>();
        varList = new LinkedList<>();
        this.mgp = mgp;

        boolean variableAdded = false;
        boolean checked = false;

        for(WorkflowItem wi : workflowItems){
            if(wi instanceof Annotation){
                annotations.add((Annotation)wi);
            } else if(wi instanceof Module){

                Module m = (Module)wi;

                // Only the first module is compared with the target group, so that one module
                // alone decides isSameMG.
                if(!checked){
                    if(m.getParentModule() == mgp.getModuleGroup())
                        isSameMG = true;

                    checked = true;
                }

                // Variables come from one source group only: the parent of the first module whose
                // parent is not null. Execute rebinds these clones to the target group and leaves
                // the originals as they were.
                if(!variableAdded && (((Module) wi).getParentModule() != null)){
                    for(Variable var : ((Module) wi).getParentModule().getAllVariables()){
                        varList.add(var.clone());
                    }
                    variableAdded = true;
                }

                modules.add((Module)wi);
            } else {
                logger.warning("A workflowItem type that is not known was passed to the DeleteWorkflowItemListCommand class constructor");
            }
        }

        if(annotations.size() > 0)
            aalc = new AddAnnotationListCommand(mgp, annotations);
        if(modules.size() > 0)
            amlc = new AddModuleListCommand(mgp, modules);
    }

    @Override
    public void execute() {
        if(aalc != null)
            aalc.execute();

        if(amlc != null)
            amlc.execute();

        List<Variable> addedVar = new LinkedList<>();
        List<String> addedVars = new LinkedList<>();
        List<String> duplicates = new LinkedList<>();

        // An exception ends the loop early; names handled before it keep their place in addedVar
        // and duplicates.
        try {
            for (Variable var : varList) {
                var.setModuleGroup(mgp.getModuleGroup());
                String varName = var.getName();

                // $username and $tempdir are never copied or reported; a false result from
                // setVariableValue puts the name in duplicates instead of addedVar.
                if (varName.equals("$username") || varName.equals("$tempdir")) {
                    continue;
                } else if (mgp.getModuleGroup().setVariableValue(var.getName(), var)) {
                    addedVar.add(var);
                    addedVars.add(var.getName());
                    continue;
                }
                duplicates.add(var.getName());
            }
        } catch (Exception e){}

        // Replacing the contents with the accepted clones makes undo remove only variables this
        // command actually set.
        varList.clear();
        varList.addAll(addedVar);

        // When the items came from the target group itself, the added and duplicate report is not
        // shown.
        if(!isSameMG) {
            mgp.getWorkflow().showAddedVars(addedVars, duplicates);
        }

        mgp.repaint();

        // Switches the variables dialog to the target group so the bolded names refer to the
        // variables that were just added.
        VariablesDialog variablesDialog = PipelineFrame.getPipelineFrame().getVariablesDialog();
        variablesDialog.setCurrentModuleGroup(mgp.getModuleGroup());
        variablesDialog.boldVariables(addedVars);
    }

    @Override
    public void undo() {
        if(aalc != null)
            aalc.undo();
        if(amlc != null)
            amlc.undo();

        List<String> removedVars = new LinkedList<>();

        // Each name left in varList is removed from the group; the two reserved names would be
        // removed but are kept out of the removed-variable report.
        for(Variable var : varList){
            mgp.getModuleGroup().removeVariable(var.getName());
            String varName = var.getName();

            if(varName.equals("$username") || varName.equals("$tempdir")){
                continue;
            } else {
                 removedVars.add(var.getName());
            }
        }
        if(!isSameMG){
            mgp.getWorkflow().showRemovedVars(removedVars);
        }


        // Makes the target painter current in the workflow before repainting, so the view shows
        // the group that was changed.
        mgp.getWorkflow().setCurrentModuleGroupPainter(mgp);
        mgp.repaint();
    }

    @Override
    public String getName() {
        return "Add WorkflowItems";
    }

    @Override
    public String getUndoName() {
        return "add WorkflowItems";
    }

    @Override
    public String getRedoName() {
        return "add workflowItems";
    }

    @Override
    public String toString() {
        return "Add workflowItems\n";
    }

    private static final Logger logger = Logger.getLogger(DeleteWorkflowItemListCommand.class.getName());


}
