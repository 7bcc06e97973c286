package ui.gui.commands;

import data.module.Module;

import java.util.List;
import java.util.Set;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * An undoable edit for adding a list of modules
 *
 */
public class AddModuleListCommand implements Command {

    private ModuleGroupPainter mgp;
    private List<Module> modules;
    private List<ModuleGUI> added_modules;
    private Set<ModuleGUI> previously_selected;

    public AddModuleListCommand(ModuleGroupPainter mgp, List<Module> modules) {
        this.mgp = mgp;
        this.modules = modules;
        // The selection is taken before execute runs, so undo restores the selection that existed
        // before the add.
        previously_selected = mgp.getSelectedModules();
    }

    public void execute() {
        //redo adds the modules back to the workflow and updates the GUI
        added_modules = mgp.addModules(modules);
        mgp.setSelectedModules(added_modules);
        mgp.repaint();
    }

    public void undo() {
        //undo deletes the modules from the workflow and updates the GUI
        for (ModuleGUI m : added_modules) {
            Command dmc = new DeleteModuleCommand(mgp, m);
            dmc.execute();
        }
        mgp.setSelectedModules(previously_selected);
    }

    public String getName() {
        return "Add Modules";
    }

    public String getUndoName() {
        return "add " + modules.size() + " modules";
    }

    public String getRedoName() {
        return "add " + modules.size() + " modules";
    }

    @Override
    public String toString(){
        return "Add Modules\n";
    }
}
