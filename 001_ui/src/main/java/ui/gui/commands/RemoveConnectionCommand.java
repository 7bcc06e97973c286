package ui.gui.commands;

import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGroupPainter;

/**
 * Removes one connection line and the two-way connection between its parameters. The two nodes
 * are recorded in the constructor, so undo can connect them again.
 */
public class RemoveConnectionCommand implements Command {

    private ModuleGroupPainter moduleGroupPainter;
    private ModuleConnectLine line;
    private ModuleConnectNode node1;
    private ModuleConnectNode node2;

    public RemoveConnectionCommand(ModuleGroupPainter mgp, ModuleConnectLine line) {
        if (mgp == null || line == null)
            throw new NullPointerException("RemoveConnectionCommand constructor requires non-null arguments.");
        moduleGroupPainter = mgp;
        this.line = line;
        node1 = line.getNode1();
        node2 = line.getNode2();
    }

    @Override
    public void execute() {
        unlink(moduleGroupPainter, line);
        moduleGroupPainter.repaint();
    }

    @Override
    public void undo() {
        // The nodes may have been rebuilt by an undo further down the stack.
        node1 = MakeConnectionCommand.currentNode(node1);
        node2 = MakeConnectionCommand.currentNode(node2);

        Parameter p1 = node1.getParameter();
        Parameter p2 = node2.getParameter();
        if (!p1.getConnections().contains(p2))
            p1.addConnection(p2);
        if (!p2.getConnections().contains(p1))
            p2.addConnection(p1);

        line = new ModuleConnectLine();
        line.setNode1(node1);
        line.setNode2(node2);
        node1.addConnectionLine(line);
        node2.addConnectionLine(line);
        moduleGroupPainter.addConnectionLine(line);

        if (p1 instanceof ExportedParameter)
            node1.setConnectdByParent(true);
        if (p2 instanceof ExportedParameter)
            node2.setConnectdByParent(true);

        node1.updateSatisfied();
        node2.updateSatisfied();
        line.calculateLines();
        moduleGroupPainter.repaint();
    }

    /**
     * Takes the line off both nodes and the painter and drops the connection between the two
     * parameters. A group node left without lines is no longer connected by its parent.
     */
    static void unlink(ModuleGroupPainter mgp, ModuleConnectLine line) {
        ModuleConnectNode n1 = line.getNode1();
        ModuleConnectNode n2 = line.getNode2();
        if (n1 == null || n2 == null)
            return;

        Parameter p1 = n1.getParameter();
        Parameter p2 = n2.getParameter();
        if (p1 != null && p2 != null) {
            p1.removeConnection(p2);
            p2.removeConnection(p1);
        }

        n1.removeConnectionLine(line);
        n2.removeConnectionLine(line);
        line.setToBeDeleted(true);
        mgp.removeConnectionLine(line);

        if (p1 instanceof ExportedParameter && n1.getConnectionLines().isEmpty())
            n1.setConnectdByParent(false);
        if (p2 instanceof ExportedParameter && n2.getConnectionLines().isEmpty())
            n2.setConnectdByParent(false);

        n1.updateSatisfied();
        n2.updateSatisfied();
    }

    @Override
    public String getName() {
        return "Remove Connection";
    }

    @Override
    public String getUndoName() {
        return "remove connection";
    }

    @Override
    public String getRedoName() {
        return "remove connection";
    }

    @Override
    public String toString() {
        return "Remove Connection\n";
    }
}
