package ui.gui.commands;

import data.parameter.Parameter;

import ui.common.Command;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.module.ModuleOverviewBox;

/**
 * Exports a node's parameter to the module group that holds its module, so the group shows it as
 * one of its own parameters. Undo removes the export again.
 */
public class ExportParameterCommand implements Command {

    private ModuleConnectNode node;
    private Parameter parameter;

    public ExportParameterCommand(ModuleConnectNode node) {
        if (node == null)
            throw new NullPointerException("ExportParameterCommand constructor requires a node.");
        this.node = node;
        this.parameter = node.getParameter();
    }

    @Override
    public void execute() {
        if (!parameter.isExported()) {
            parameter.export();
        }
        refresh(node);
    }

    @Override
    public void undo() {
        parameter.removeExport();
        refresh(node);
    }

    /**
     * Redraws the node's module, the module group that shows the exports and the overview box.
     */
    static void refresh(ModuleConnectNode node) {
        ModuleGUI moduleGUI = node.getModuleGUI();
        if (moduleGUI == null)
            return;
        moduleGUI.updateModule();

        ModuleGroupPainter mgp = moduleGUI.getParentModuleGroupPainter();
        if (mgp == null)
            return;
        if (mgp.getModuleGUISelf() != null)
            mgp.getModuleGUISelf().updateModule();

        ModuleOverviewBox overview_box = mgp.getModuleOverviewBox();
        if (overview_box != null)
            overview_box.updateParameterBox();
        mgp.repaint();
    }

    @Override
    public String getName() {
        return "Export Parameter";
    }

    @Override
    public String getUndoName() {
        return "export parameter";
    }

    @Override
    public String getRedoName() {
        return "export parameter";
    }

    @Override
    public String toString() {
        return "Export Parameter\n";
    }
}
