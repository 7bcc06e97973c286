package execution;

import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.PostProcessingNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The flattened workflow of one session: a directed graph of executable nodes (one per module)
 * and post-processing nodes (bound output values and data sinks). Edges run from a node to the
 * nodes that use its outputs. Node names are the module IDs.
 */
public class ExecutionGraph {

    private String sessionID;
    private String username;
    private final Map<String, ExecutionNode> nodes = new LinkedHashMap<String, ExecutionNode>();
    /**
     * Output parameter id -> the (node name, parameter id) pairs its values go to.
     */
    private final Map<String, List<String[]>> connectionMappings = new HashMap<String, List<String[]>>();

    public ExecutionGraph() {
    }

    public ExecutionGraph(String sessionID, String username) {
        this.sessionID = sessionID;
        this.username = username;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public synchronized void addExecutableNode(ExecutableNode node) {
        nodes.put(node.getName(), node);
    }

    public synchronized void addPostProcessingNode(PostProcessingNode node) {
        // the node of a data sink is replaced by the post-processing node of the same name
        ExecutionNode replaced = nodes.get(node.getName());
        if (replaced != null && replaced != node) {
            removeNode(replaced);
        }
        nodes.put(node.getName(), node);
    }

    /**
     * Adds the edge parent -> child: the child runs after the parent and uses its outputs.
     */
    public synchronized void addEdge(ExecutionNode parent, ExecutionNode child) {
        parent.addChild(child);
    }

    /**
     * Removes the node and its edges.
     */
    public synchronized void removeNode(ExecutionNode node) {
        // a node that another node of the same name has replaced leaves that one in place
        if (nodes.get(node.getName()) == node) {
            nodes.remove(node.getName());
        }
        for (ExecutionNode child : node.getChildren()) {
            node.removeChild(child);
        }
        for (ExecutionNode parent : node.getParents()) {
            parent.removeChild(node);
        }
    }

    public synchronized ExecutionNode getNode(String name) {
        return nodes.get(name);
    }

    public synchronized List<ExecutionNode> getNodes() {
        return new LinkedList<ExecutionNode>(nodes.values());
    }

    /**
     * Records that the values of the output parameter go to the given parameter of the given
     * node ("" when the node takes them whole, as a post-processing node does).
     */
    public synchronized void addConnectionMapping(String outputParameterId, String nodeName, String parameterId) {
        List<String[]> list = connectionMappings.get(outputParameterId);
        if (list == null) {
            list = new LinkedList<String[]>();
            connectionMappings.put(outputParameterId, list);
        }
        for (String[] m : list) {
            if (m[0].equals(nodeName) && m[1].equals(parameterId)) {
                return;
            }
        }
        list.add(new String[]{nodeName, parameterId});
    }

    /**
     * The (node name, parameter id) pairs the output parameter feeds; empty when none.
     */
    public synchronized List<String[]> getConnectionMappings(String outputParameterId) {
        List<String[]> list = connectionMappings.get(outputParameterId);
        return (list == null) ? new LinkedList<String[]>() : new LinkedList<String[]>(list);
    }

    /**
     * The nodes in breadth-first order from the roots: a node comes after all of its parents.
     * Nodes on a cycle (which validation refuses) are left out.
     */
    public synchronized List<ExecutionNode> breadthFirstSort() {
        List<ExecutionNode> sorted = new LinkedList<ExecutionNode>();
        Map<ExecutionNode, Integer> pendingParents = new HashMap<ExecutionNode, Integer>();
        LinkedList<ExecutionNode> ready = new LinkedList<ExecutionNode>();
        for (ExecutionNode node : nodes.values()) {
            int numParents = 0;
            for (ExecutionNode parent : node.getParents()) {
                if (nodes.containsKey(parent.getName())) {
                    numParents++;
                }
            }
            pendingParents.put(node, numParents);
            if (numParents == 0) {
                ready.add(node);
            }
        }
        while (!ready.isEmpty()) {
            ExecutionNode node = ready.removeFirst();
            sorted.add(node);
            for (ExecutionNode child : node.getChildren()) {
                Integer left = pendingParents.get(child);
                if (left == null) {
                    continue;
                }
                pendingParents.put(child, left - 1);
                if (left - 1 == 0) {
                    ready.add(child);
                }
            }
        }
        return sorted;
    }
}
