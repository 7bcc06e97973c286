package translation;

import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import execution.ExecutionGraph;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Turns a workflow, whose modules may sit in nested module groups, into a flat execution graph:
 * one node for each module that is not a group, named by the module's ID, and an edge from a
 * module to each module that one of its outputs is connected to. Connections made through the
 * groups' exported parameters count as direct connections.
 */
public class WorkflowFlattener {

    /**
     * @param workflow the workflow
     * @param enabledOnly true to leave out connections of disabled parameters, false to keep
     *        every connection
     * @return the graph, without session ID or user
     */
    public static ExecutionGraph flattenWorkflow(ModuleGroup workflow, boolean enabledOnly) {
        ExecutionGraph graph = new ExecutionGraph();

        List<Module> modules = new LinkedList<Module>();
        collectModules(workflow, modules);

        for (Module m : modules) {
            graph.addExecutableNode(new ExecutableNode(m.getID(), graph, m));
        }

        for (Module m : modules) {
            ExecutionNode node = graph.getNode(m.getID());
            for (Parameter p : m.getParameters()) {
                if (enabledOnly && !p.isEnabled()) {
                    continue;
                }
                for (Parameter c : p.getConcreteConnections()) {
                    if (enabledOnly && !c.isEnabled()) {
                        continue;
                    }
                    ExecutionNode other = (c.getModule() == null) ? null : graph.getNode(c.getModule().getID());
                    if (other == null || other == node) {
                        continue;
                    }
                    if (p.isInput()) {
                        graph.addEdge(other, node);
                    } else {
                        graph.addEdge(node, other);
                    }
                }
            }
        }
        return graph;
    }

    private static void collectModules(ModuleGroup group, List<Module> modules) {
        for (Module m : group.getModules()) {
            if (m instanceof ModuleGroup) {
                collectModules((ModuleGroup) m, modules);
            } else {
                modules.add(m);
            }
        }
    }
}
