/*
 * Bundles one execution's completion event and node with the post actions to run for it, kept in
 * the order they are added.
 */
package execution.postAction;

import execution.event.ExecutionCompleteEvent;
import execution.node.ExecutableNode;

import java.util.LinkedList;
import java.util.List;

public class PostActionCollection {

    private final ExecutionCompleteEvent evt;
    private final ExecutableNode execNode;
    /**
     * getActions returns this list itself, so changes through it alter the collection.
     */
    private final List<PostAction> actions = new LinkedList<PostAction>();

    /**
     * The no-argument form leaves event and node null, so getEvt and getNode return null.
     */
    public PostActionCollection() {
        execNode = null;
        evt = null;
    }

    public PostActionCollection(ExecutionCompleteEvent evt, ExecutableNode execNode) {
        this.evt = evt;
        this.execNode = execNode;
    }

    public void addAction(PostAction action) {
        actions.add(action);
    }

    public List<PostAction> getActions() {
        return actions;
    }

    public ExecutionCompleteEvent getEvt() {
        return evt;
    }

    public ExecutableNode getNode() {
        return execNode;
    }
}
