package ui.gui.commands;

import data.Position;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * Ungroups a module group: its modules move up into the painter that holds the group, connections
 * between them are drawn again there, and a connection made to an exported parameter of the group
 * becomes a direct connection to the parameter it exports. The group itself is deleted. Every step
 * is kept as a sub-command, so undo can replay them backwards.
 */
public class UngroupModuleGroupCommand implements Command {

    private ModuleGroupGUI groupGUI;
    private ModuleGroupPainter parentMGP;
    private ModuleGroup group;
    private LinkedList<Command> subCommands;

    public UngroupModuleGroupCommand(ModuleGroupGUI groupGUI) {
        if (groupGUI == null)
            throw new NullPointerException("UngroupModuleGroupCommand constructor requires a module group.");
        this.groupGUI = groupGUI;
        this.parentMGP = groupGUI.getParentModuleGroupPainter();
        this.group = (ModuleGroup) groupGUI.getModule();
        subCommands = new LinkedList<Command>();
    }

    @Override
    public void execute() {
        subCommands.clear();
        ModuleGroupPainter innerMGP = groupGUI.getModuleGroupPainter();
        List<Module> modules = new ArrayList<Module>(group.getModules());

        // Connections are read before anything changes. Inner pairs are kept once each.
        List<Parameter[]> innerPairs = new LinkedList<Parameter[]>();
        List<Parameter[]> outerPairs = new LinkedList<Parameter[]>();
        for (Module m : modules) {
            for (Parameter p : m.getParameters()) {
                for (Parameter c : p.getConnections()) {
                    if (modules.contains(c.getModule()) && !containsPair(innerPairs, c, p))
                        innerPairs.add(new Parameter[] { p, c });
                }
                if (p.isExported()) {
                    ExportedParameter ep = p.getExport();
                    for (Parameter c : ep.getConnections())
                        outerPairs.add(new Parameter[] { p, c });
                }
            }
        }

        // Exports of the inner parameters go first; they take their outside connections along.
        for (Module m : modules) {
            ModuleGUI mgui = innerMGP.getModuleGUI(m);
            for (Parameter p : m.getParameters()) {
                if (p.isExported() && mgui != null && mgui.getNode(p) != null)
                    run(new RemoveParameterExportCommand(mgui.getNode(p)));
            }
        }

        run(new DeleteModuleCommand(parentMGP, groupGUI));

        // The inner connections are dropped from the parameters here and made again below.
        run(new UnlinkParametersCommand(innerPairs));

        // The modules keep their layout around the group's place.
        Position groupPos = group.getPosition();
        int meanX = 0, meanY = 0;
        for (Module m : modules) {
            meanX += m.getPosition().x;
            meanY += m.getPosition().y;
        }
        if (!modules.isEmpty()) {
            meanX /= modules.size();
            meanY /= modules.size();
        }
        for (Module m : modules) {
            Position pos = m.getPosition();
            run(new MoveModuleCommand(m, pos.x + groupPos.x - meanX, pos.y + groupPos.y - meanY));
            run(new AddModuleCommand(parentMGP, m));
        }

        for (Parameter[] pair : innerPairs)
            connect(pair[0], pair[1]);
        for (Parameter[] pair : outerPairs)
            connect(pair[0], pair[1]);

        parentMGP.getWorkflow().setCurrentModuleGroupPainter(parentMGP);
        parentMGP.repaint();
    }

    @Override
    public void undo() {
        while (!subCommands.isEmpty()) {
            Command command = subCommands.removeLast();
            command.undo();
        }
        parentMGP.repaint();
    }

    private void run(Command command) {
        command.execute();
        subCommands.add(command);
    }

    private void connect(Parameter p1, Parameter p2) {
        ModuleGUI g1 = parentMGP.getModuleGUI(p1.getModule());
        ModuleGUI g2 = parentMGP.getModuleGUI(p2.getModule());
        if (g1 == null || g2 == null)
            return;
        ModuleConnectNode n1 = g1.getNode(p1);
        ModuleConnectNode n2 = g2.getNode(p2);
        if (n1 != null && n2 != null)
            run(new MakeConnectionCommand(parentMGP, n1, n2));
    }

    private static boolean containsPair(List<Parameter[]> pairs, Parameter a, Parameter b) {
        for (Parameter[] pair : pairs) {
            if (pair[0] == a && pair[1] == b)
                return true;
        }
        return false;
    }

    /**
     * Takes a module out of the group and places it; undo puts it back where it was.
     */
    private class MoveModuleCommand implements Command {
        private Module module;
        private int x, y, oldX, oldY;

        MoveModuleCommand(Module module, int x, int y) {
            this.module = module;
            this.x = x;
            this.y = y;
            oldX = module.getPosition().x;
            oldY = module.getPosition().y;
        }

        public void execute() {
            group.removeModule(module);
            module.setPosition(x, y);
        }

        public void undo() {
            module.setPosition(oldX, oldY);
            if (!group.getModules().contains(module))
                group.addModule(module);
            module.setParentModule(group);
        }

        public String getName() { return "Move Module"; }
        public String getUndoName() { return "move module"; }
        public String getRedoName() { return "move module"; }
    }

    /**
     * Drops the two-way connections between pairs of parameters; undo restores them.
     */
    private static class UnlinkParametersCommand implements Command {
        private List<Parameter[]> pairs;

        UnlinkParametersCommand(List<Parameter[]> pairs) {
            this.pairs = pairs;
        }

        public void execute() {
            for (Parameter[] pair : pairs) {
                pair[0].removeConnection(pair[1]);
                pair[1].removeConnection(pair[0]);
            }
        }

        public void undo() {
            for (Parameter[] pair : pairs) {
                if (!pair[0].getConnections().contains(pair[1]))
                    pair[0].addConnection(pair[1]);
                if (!pair[1].getConnections().contains(pair[0]))
                    pair[1].addConnection(pair[0]);
            }
        }

        public String getName() { return "Unlink Parameters"; }
        public String getUndoName() { return "unlink parameters"; }
        public String getRedoName() { return "unlink parameters"; }
    }

    @Override
    public String getName() {
        return "Ungroup Module Group";
    }

    @Override
    public String getUndoName() {
        return "ungroup module group";
    }

    @Override
    public String getRedoName() {
        return "ungroup module group";
    }

    @Override
    public String toString() {
        return getName();
    }
}
