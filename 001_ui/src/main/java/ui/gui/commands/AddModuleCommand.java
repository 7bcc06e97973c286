package ui.gui.commands;

import data.module.Module;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import util.ModuleUtils;

/**
 * An undoable edit for adding a module
 *
 */
public class AddModuleCommand implements Command {

    private ModuleGroupPainter mgp;
    private Module module;
    private ModuleGUI modGUI;

    public AddModuleCommand(ModuleGroupPainter mgp, Module module) {
        this.mgp = mgp;
        this.module = module;
    }

    public void execute() {
        //redo adds the module back to the workflow and updates the GUI
        modGUI = mgp.addModule(module);
        ModuleUtils.idWorkflow(module.getWorkflow(), true);
        mgp.repaint();
    }

    public void undo() {
        //undo deletes the module from the workflow and updates the GUI
        mgp.getWorkflow().setCurrentModuleGroupPainter(mgp);
        mgp.removeModule(modGUI);
        mgp.repaint();
    }

    public String getName() {
        return "Add Module";
    }

    public String getUndoName() {
        return "add " + module.toString();
    }

    public String getRedoName() {
        return "add " + module.toString();
    }

    @Override
    public String toString(){
        return "Add Module\n";
    }
}
