package validation;

import execution.ExecutionGraph;
import execution.node.ExecutionNode;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/***
 * Robert Tarjan's algorithm
 */
public class CycleDetection {

    private int index;                          //DFS node number counter
    private Stack<ExecutionNode> stack;
    private ExecutionGraph flattenedGraph;
    private boolean hasCycle;
    private Validation validation;

    /**
     * The graph is searched for strongly connected components. Each component with more than one
     * node is reported to the given Validation as a cycle path.
     */
    public CycleDetection(Validation v, ExecutionGraph cg) {
        stack = new Stack<>();
        this.validation = v;
        this.flattenedGraph = cg;
    }

    /**
     * Returns true if any cycle was found. State is reset first so the same instance can be run
     * again.
     */
    public boolean cycleDetect() {

        index = 0;
        stack.clear();
        hasCycle = false;

        for (ExecutionNode n : flattenedGraph.getNodes()) {
            // An index of -1 marks a node as unvisited; the loop below relies on this value.
            n.setIndex(-1);
            n.setLowlink(-2);
        }

        // Starting a search from every unvisited node covers graphs with several disconnected
        // parts.
        for (ExecutionNode n : flattenedGraph.getNodes()) {
            // skip nodes that have already been assigned an index
            if(n.getIndex() != -1) {
                continue;
            }
            strongConnect(n);
        }

        return hasCycle;
    }

    /**
     * This is recursive, so the call depth grows with the longest chain of unvisited children.
     */
    private void strongConnect(ExecutionNode v) {

        // Set the depth index for v to the smallest unused index
        v.setIndex(index);
        v.setLowlink(index);
        index++;
        stack.push(v);

        // Consider successors of v
        for (ExecutionNode w : v.getChildren()) {
            if (w.getIndex() == -1) {
                // successor w has not yet been visited; recurse on it
                strongConnect(w);
                v.setLowlink(Math.min(v.getLowlink(), w.getLowlink()));
            } else if (stack.contains(w)) {
                // successor w is in stack S and hence in the current SCC
                v.setLowlink(Math.min(v.getLowlink(), w.getIndex()));
            }
        }

        // If v is a root node, pop the stack and generate an SCC
        ExecutionNode w;
        List<String> ids = new LinkedList<>();
        // Only the root of a component pops it, and it pops everything down to and including
        // itself.
        if (v.getLowlink() == v.getIndex()) {
            // start a new strongly connected component
            do {
                w = stack.pop();
                ids.add(w.getName());
            } while (v != w);

            // if more than 1 module, record these module ids (to highlight modules in a cycle)
            if(ids.size() > 1) {
                hasCycle = true;
                for(String str : ids) {
                    validation.addToCyclePath(str);
                }
            }
        }

    }

}
