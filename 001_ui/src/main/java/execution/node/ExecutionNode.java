/*
 * Abstract base for the nodes of an execution graph. Subclasses supply the host, port, locality,
 * provenance need, XML form and the scheduler command that runs them, while this class keeps
 * per-node run state. The session ID comes from the owning graph; combined with name and node type
 * it forms the entity requests used for database lookups when deciding cancellation. Parent
 * completion is tracked by name through setParentAsDone and checked by isAllParentsDone. fromXML
 * dispatches on the root element's type attribute to the matching subclass.
 */
package execution.node;

import entity.EntityRequest;
import entity.dao.NodeDAO;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
import execution.SchedulerCommand;
import execution.controllers.ExecutionController;
import execution.event.ExecutionListener;

import java.io.StringReader;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;

import util.graph.Node;

public abstract class ExecutionNode extends Node<ExecutionGraph, ExecutionNode> {

    private boolean isStarted;
    private boolean isCancelled;
    /**
     * Protected so subclasses can set it directly; both createEntityRequest forms include it.
     */
    protected byte nodeType;
    private String submissionQueue;
    private String basePath;
    private String localBasePath;
    private String username;

    public ExecutionNode(String nodeName, ExecutionGraph inputGraph) {
        super(nodeName, inputGraph);
    }

    public EntityRequest createEntityRequest() {
        // Keys the node by session, name and type with no instance or iteration;
        // shouldNodeBeCancelled builds its parent lookups in this form.
        return EntityRequest.create(getSessionId(), getName(), getNodeType());
    }

    public EntityRequest createEntityRequest(int instance, int iteration) {
        return EntityRequest.create(getSessionId(), getName(), getNodeType(), instance, iteration);
    }

    public String getBasePath() {
        return basePath;
    }

    public String getSubmissionQueue() {
        return submissionQueue;
    }

    public abstract SchedulerCommand getControllerCommand(ExecutionController executionController,
                                                          ExecutionListener executionListener,
                                                          ExecutionBridge executionBridge);

    public abstract String getHostName();

    public abstract int getPort();

    public String getSessionId() {
        return getGraph().getSessionID();
    }

    public String getUsername() {
        return username;
    }

    public byte getNodeType() {
        return nodeType;
    }

    public void setNodeType(byte type) {
        this.nodeType = type;
    }

    public List<String> getChildrenNamesRecursive() {
        return getChildrenNamesHelper(this);
    }

    // Helper method to recursively get the names of all child nodes
    private List<String> getChildrenNamesHelper(ExecutionNode enode) {
        List<String> nodeNames = new LinkedList<String>();
        // A node without children yields an empty list, which ends the recursion. Otherwise names
        // come out depth-first, each child followed by all its descendants; for example A->B->C
        // plus A->D gives [B, C, D].
        if(enode.getChildrenNames()!= null && !enode.getChildrenNames().isEmpty()) {
            for (ExecutionNode child : enode.getChildren()) {
                nodeNames.add(child.getName());
                nodeNames.addAll(getChildrenNamesHelper(child));
            }
            return nodeNames;
        }
        return nodeNames;
    }

    public boolean isAllParentsDone(){
        // Compares counts only, and relies on each name being held once, which setParentAsDone
        // keeps by checking before adding.
        return getParents().size() == doneParents.size();
    }

    public abstract boolean isLocal();

    public boolean hasSameHost(ExecutionNode en) {
        boolean isLocal = isLocal();

        // Two local nodes always match, whatever their hosts; otherwise a match needs this node to
        // be non-local with equal host name and equal port.
        return (isLocal && en.isLocal()) ||
                (!isLocal &&
                        (en.getHostName().equals(getHostName()) && en.getPort() == getPort()));
    }

    public void setBasePath(String basePath) {
        if (basePath == null)
            throw new IllegalArgumentException("Base path can't be null");

        this.basePath = basePath;
    }

    public void setSubmissionQueue(String queue) {
        // Keeps only the text before the first comma, so "long,short" becomes "long"; a null queue
        // is stored as null.
        if (queue != null && queue.contains(",")) {
            queue = queue.substring(0, queue.indexOf(","));
        }
        this.submissionQueue = queue;
    }

    public void setParentAsDone(String parentName) {
        if (!doneParents.contains(parentName))
            doneParents.add(parentName);
    }

    public void unsetParentAsDone(String parentName){
        if(doneParents.contains(parentName))
            doneParents.remove(parentName);
    }

    public void setUsername(String username) {
        if (username == null)
            throw new IllegalArgumentException("Username can't be null");

        this.username = username;
    }

    public void stop() {
        
    }

    public void setLocalBasePath(String localBasePath) {
        this.localBasePath = localBasePath;
    }

    public String getLocalBasePath() {
        return localBasePath;
    }

    public abstract boolean needsProvenance();

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public void setStarted(boolean started) {
        isStarted = started;
    }

    public boolean isStarted() {
        return isStarted;
    }


    public String toString() {
        return this.getName();
    }


    public abstract String toXML();

    public static ExecutionNode fromXML(String execNodeXML) {
        Builder builder = new Builder();
        Document doc = null;
        try {
            // A parse error prints a stack trace and returns null instead of throwing, while an
            // unknown type attribute throws below.
            doc = builder.build(new StringReader(execNodeXML));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        Element rootElement = doc.getRootElement();
        String nodeType = rootElement.getAttributeValue("type");
        // The type attribute must equal a subclass's fully qualified class name; any other value,
        // including FileTransferNode's class name, ends in UnsupportedOperationException.
        if (ExecutableNode.class.getName().equals(nodeType)) {
            return ExecutableNode.fromXML(rootElement);
        } else if (PostProcessingNode.class.getName().equals(nodeType)) {
            return PostProcessingNode.fromXML(rootElement);
        } else {
            throw new UnsupportedOperationException("Deserialization of '" + nodeType + "' type not supported");
        }
    }

    public boolean shouldNodeBeCancelled(){
        Collection<ExecutionNode> parents = this.getParents();
        // A node with no parents is never cancelled by this check.
        if(!parents.isEmpty()){
            //Cancel only if every parent is an executable node that was cancelled or had all of its instances fail
            boolean allFailed = false;
            for(ExecutionNode eN : parents){
                if(eN instanceof ExecutableNode) {
                    EntityRequest eReq = eN.createEntityRequest();
                    // A parent that is not an ExecutableNode, or one that is neither cancelled nor
                    // fully failed, returns false at once. True therefore needs every parent to be
                    // an ExecutableNode that is cancelled or has all instances failed.
                    if(NodeDAO.isCancelled(eReq) || NodeDAO.areAllInstancesFailed(eReq)){
                        allFailed = true;
                    }
                    else{
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
            return allFailed;
        }
        return false;
    }

    // A set of parent nodes that have been done
    private Set<String> doneParents = new HashSet<String>();
}
