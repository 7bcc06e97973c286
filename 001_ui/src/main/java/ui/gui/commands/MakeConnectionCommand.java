package ui.gui.commands;

import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGroupPainter;

/**
 * Connects two parameter nodes in one painter: both parameters get each other as a connection
 * (connections are two-way), and a connection line joins the nodes. Undo removes both again.
 */
public class MakeConnectionCommand implements Command {

    private ModuleGroupPainter moduleGroupPainter;
    private ModuleConnectNode node1;
    private ModuleConnectNode node2;
    private ModuleConnectLine line;

    public MakeConnectionCommand(ModuleGroupPainter mgp, ModuleConnectNode node1, ModuleConnectNode node2) {
        if (mgp == null || node1 == null || node2 == null)
            throw new NullPointerException("MakeConnectionCommand constructor requires non-null arguments.");
        moduleGroupPainter = mgp;
        this.node1 = node1;
        this.node2 = node2;
    }

    @Override
    public void execute() {
        // The nodes are looked up again, since an undo further down the stack may have rebuilt
        // them since this command was made.
        node1 = currentNode(node1);
        node2 = currentNode(node2);

        Parameter p1 = node1.getParameter();
        Parameter p2 = node2.getParameter();
        if (!p1.getConnections().contains(p2)) {
            p1.addConnection(p2);
        }
        if (!p2.getConnections().contains(p1)) {
            p2.addConnection(p1);
        }

        // A new line on each execute; a line once released cannot be drawn again.
        line = new ModuleConnectLine();
        line.setNode1(node1);
        line.setNode2(node2);
        node1.addConnectionLine(line);
        node2.addConnectionLine(line);
        moduleGroupPainter.addConnectionLine(line);

        // A node of a module group stands for an exported parameter; the parameters it exports
        // are now connected from this (the parent) level.
        if (p1 instanceof ExportedParameter)
            node1.setConnectdByParent(true);
        if (p2 instanceof ExportedParameter)
            node2.setConnectdByParent(true);

        node1.updateSatisfied();
        node2.updateSatisfied();
        line.calculateLines();
        moduleGroupPainter.repaint();
    }

    @Override
    public void undo() {
        RemoveConnectionCommand.unlink(moduleGroupPainter, line);
        moduleGroupPainter.repaint();
    }

    /**
     * The node that the node's module shows now for the node's parameter; the node itself when
     * the module has none.
     */
    static ModuleConnectNode currentNode(ModuleConnectNode node) {
        if (node.getModuleGUI() == null || node.getParameter() == null)
            return node;
        ModuleConnectNode current = node.getModuleGUI().getNode(node.getParameter());
        return current != null ? current : node;
    }

    @Override
    public String getName() {
        return "Make Connection";
    }

    @Override
    public String getUndoName() {
        return "make connection";
    }

    @Override
    public String getRedoName() {
        return "make connection";
    }

    @Override
    public String toString() {
        return "Make Connection\n";
    }
}
