package ui.gui.commands;

import data.module.ModuleGroup;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * Removes the export of a node's parameter. The connections made to the export one level up, and
 * any export of the export, are removed first by sub-commands, so undo can put the same exported
 * parameter back with its connections.
 */
public class RemoveParameterExportCommand implements Command {

    private ModuleConnectNode node;
    private Parameter parameter;
    private ExportedParameter exportedParameter;
    private ModuleGroup exportGroup;
    private LinkedList<Command> subCommands;

    public RemoveParameterExportCommand(ModuleConnectNode node) {
        if (node == null)
            throw new NullPointerException("RemoveParameterExportCommand constructor requires a node.");
        this.node = node;
        this.parameter = node.getParameter();
        subCommands = new LinkedList<Command>();
    }

    @Override
    public void execute() {
        subCommands.clear();
        exportedParameter = parameter.getExport();
        if (exportedParameter == null)
            return;
        exportGroup = (ModuleGroup) exportedParameter.getModule();

        // The export is shown as a node of the group's GUI in the painter one level up.
        ModuleGUI moduleGUI = node.getModuleGUI();
        ModuleGroupPainter mgp = moduleGUI != null ? moduleGUI.getParentModuleGroupPainter() : null;
        ModuleGUI groupGUI = mgp != null ? mgp.getModuleGUISelf() : null;
        ModuleConnectNode exportNode = groupGUI != null ? groupGUI.getNode(exportedParameter) : null;

        if (exportNode != null) {
            if (exportedParameter.isExported()) {
                Command c = new RemoveParameterExportCommand(exportNode);
                c.execute();
                subCommands.add(c);
            }
            ModuleGroupPainter parentMGP = groupGUI.getParentModuleGroupPainter();
            if (parentMGP != null) {
                for (ModuleConnectLine line : new ArrayList<ModuleConnectLine>(exportNode.getConnectionLines())) {
                    Command c = new RemoveConnectionCommand(parentMGP, line);
                    c.execute();
                    subCommands.add(c);
                }
            }
        }

        parameter.removeExport();
        ExportParameterCommand.refresh(node);
    }

    @Override
    public void undo() {
        if (exportedParameter == null)
            return;

        // The same exported parameter goes back, so connections restored below still match it.
        if (!exportGroup.getParameters().contains(exportedParameter))
            exportGroup.addParameter(exportedParameter);
        parameter.setExportedParameter(exportedParameter);
        ExportParameterCommand.refresh(node);

        // Sub-commands are undone in reverse order of execution.
        for (int i = subCommands.size() - 1; i >= 0; i--)
            subCommands.get(i).undo();
    }

    @Override
    public String getName() {
        return "Remove Parameter Export";
    }

    @Override
    public String getUndoName() {
        return "remove parameter export";
    }

    @Override
    public String getRedoName() {
        return "remove parameter export";
    }

    @Override
    public String toString() {
        return "Remove Parameter Export\n";
    }
}
