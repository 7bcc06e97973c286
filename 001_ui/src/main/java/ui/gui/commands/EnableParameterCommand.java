/*
 * Turns a parameter's enabled flag on in execute and off in undo, then redraws. The module is
 * updated, the overview box's parameter list is refreshed if there is a box, and the group painter
 * repaints.
 */
package ui.gui.commands;

import data.parameter.Parameter;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.module.ModuleOverviewBox;

/**
 * Enables a parameter, so its module shows a node for it. Undo disables it again.
 */
public class EnableParameterCommand implements Command {

    private ModuleGroupPainter moduleGroupPainter;
    private ModuleGUI moduleGUI;
    private Parameter parameter;

    public EnableParameterCommand(ModuleGroupPainter mgp, ModuleGUI moduleGUI, Parameter parameter) {
        // All three arguments are required, and a null one fails here with NullPointerException
        // rather than later in execute or undo.
        if (mgp == null || moduleGUI == null || parameter == null)
            throw new NullPointerException("EnableParameterCommand constructor requires non-null arguments.");
        moduleGroupPainter = mgp;
        this.moduleGUI = moduleGUI;
        this.parameter = parameter;
    }

    @Override
    public void execute() {
        parameter.setEnabled(true);
        refresh();
    }

    @Override
    public void undo() {
        parameter.setEnabled(false);
        refresh();
    }

    private void refresh() {
        moduleGUI.updateModule();
        ModuleOverviewBox overview_box = moduleGroupPainter.getModuleOverviewBox();
        // The painter may return no overview box, in which case only the module and the canvas are
        // redrawn.
        if (overview_box != null)
            overview_box.updateParameterBox();
        moduleGroupPainter.repaint();
    }

    @Override
    public String getName() {
        return "Enable Parameter Node";
    }

    @Override
    public String getUndoName() {
        return "Enable Parameter Node";
    }

    @Override
    public String getRedoName() {
        return "Enable Parameter Node";
    }

    @Override
    public String toString() {
        return "Enable Parameter Node\n";
    }
}
