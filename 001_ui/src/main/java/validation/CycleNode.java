/*
 * Pairs an ExecutableNode with a String id; both can be replaced through setters, and the
 * no-argument constructor leaves both null until setENode and setID are called.
 */
package validation;

import execution.node.ExecutableNode;

class CycleNode {

    private ExecutableNode enode;
    private String id;

    public CycleNode() { }

    public CycleNode(ExecutableNode enode, String id) {
        this.enode = enode;
        this.id = id;
    }
    public ExecutableNode getENode() {
        return enode;
    }
    public String getId() {
        return id;
    }
    public void setENode(ExecutableNode enode) {
        this.enode = enode;
    }
    public void setID(String id) {
        this.id = id;
    }
}
