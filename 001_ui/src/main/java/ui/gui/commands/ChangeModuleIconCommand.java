/*
 * Sets one icon string on every selected module GUI as an undoable command. Each module's previous
 * icon is kept in a map keyed by its GUI, so undo can restore every module to its own earlier
 * icon. Smartline module GUIs are left out in both directions.
 */
package ui.gui.commands;

import java.util.HashMap;
import java.util.Map;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.module.SmartlineModuleGUI;

public class ChangeModuleIconCommand implements Command{

    private ModuleGroupPainter mgp = null;
    private String iconData = null;
    private Map<ModuleGUI, String> prevIconData = null;

    public ChangeModuleIconCommand(ModuleGroupPainter mgp, String iconData){
        this.mgp = mgp;
        this.iconData = iconData;
    }

    @Override
    public void execute() {
        // A fresh map on every execute means a redo records the icons as they are at that moment;
        // undo expects execute to have run, since the map is created only here.
        prevIconData = new HashMap<>();
        for(ModuleGUI mg : mgp.getSelectedModules()){

            if (!(mg instanceof SmartlineModuleGUI)) {

                prevIconData.put(mg, mg.getModule().getIconData());

                mg.getModule().setIconData(iconData);
                mg.updateModule();
            }
        }
    }

    @Override
    public void undo() {
        for(ModuleGUI mg : prevIconData.keySet()){

            if(!(mg instanceof SmartlineModuleGUI)) {
                mg.getModule().setIconData(prevIconData.get(mg));
                mg.updateModule();
            }
        }
    }

    @Override
    public String getName() {
        return "Add Module Icon";
    }

    @Override
    public String getUndoName() {
        return "add module icon";
    }

    @Override
    public String getRedoName() {
        return "add module icon";
    }
}
