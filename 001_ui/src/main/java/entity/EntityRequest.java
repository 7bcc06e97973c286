/*
 * Describes which session, node, instance and iteration a caller wants, as a serializable request
 * object. Callers build it through the constructors or the create factories, which can copy
 * identity straight from an InstanceRAM or NodeRAM. The validate_ methods build on each other,
 * from session up to node and then instance, and throw IllegalArgumentException at the first field
 * that fails. Fields are public and boxed, so a null value means it was never set.
 */
package entity;

import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;

import java.io.Serializable;

/**
 * <pre>
 * The standardized object for requesting RAM objects, which are a Node or Instance.
 * Regardless of type, at least Session ID must be provided
 * </pre>
 */
public class EntityRequest implements Serializable {

    static final long serialVersionUID = 1L;

    public String sessionId;
    public String nodeName;
    public Byte nodeType;
    public Integer instance;
    /**
     * Starts at 1 rather than null, so a request made without an iteration still names iteration
     * 1; toString treats 1 as the default and leaves it out.
     */
    public Integer iteration = 1;
    public Integer state;

    /**
     * No constructor or factory here sets this, so it stays false unless assigned directly.
     */
    public boolean allInstances;

    public EntityRequest() {
    }

    public EntityRequest(String sessionId) {
        this.sessionId = sessionId;
    }

    public EntityRequest(String sessionId, String nodeName) {
        this.sessionId = sessionId;
        this.nodeName = nodeName;
    }

    public EntityRequest(String sessionId, String nodeName, byte nodeType) {
        this.sessionId = sessionId;
        this.nodeName = nodeName;
        this.nodeType = nodeType;
    }

    public EntityRequest(String sessionId, String nodeName, byte nodeType, int instance, int iteration) {
        this.sessionId = sessionId;
        this.nodeName = nodeName;
        this.nodeType = nodeType;
        this.instance = instance;
        this.iteration = iteration;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(" ( InstanceRequest: ");
        if (sessionId != null) sb.append("sessionId=").append(sessionId).append(" ");
        if (nodeName != null) sb.append("nodeName=").append(nodeName).append(" ");
        // Zero is treated like null for nodeType and instance, so instance=0 prints nothing while
        // instance=3 prints "instance=3 ".
        if ((nodeType != null) && (nodeType != 0)) sb.append("nodeType=").append(nodeType).append(" ");
        if ((instance != null) && (instance != 0)) sb.append("instance=").append(instance).append(" ");
        if ((iteration != null) && (iteration != 1)) sb.append("iteration=").append(iteration).append(" ");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Session stays null, so this request fails validate_Session and carries only the node type.
     */
    public static EntityRequest create(byte nodeType) {
        EntityRequest eReq = new EntityRequest(null);
        eReq.nodeType = nodeType;
        return eReq;
    }

    public static EntityRequest create(String sessionId, String nodeName) {
        return new EntityRequest(sessionId, nodeName);
    }

    public static EntityRequest create(String sessionId, String nodeName, byte nodeType) {
        return new EntityRequest(sessionId, nodeName, nodeType);
    }

    public static EntityRequest create(String sessionId, String nodeName, byte nodeType, int instance, int iteration) {
        return new EntityRequest(sessionId, nodeName, nodeType, instance, iteration);
    }

    /**
     * Copies all five identifying values, so the request points at exactly that instance and
     * iteration.
     */
    public static EntityRequest create(InstanceRAM instance) {
        return new EntityRequest(instance.getSessionId(), instance.getNodeName(), instance.getNodeType(),
                instance.getNumber(), instance.getIteration());
    }

    /**
     * Instance stays null and iteration stays 1, so this request passes validate_Node but fails
     * validate_Instance.
     */
    public static EntityRequest create(NodeRAM node) {
        return new EntityRequest(node.getSessionId(), node.getName(), node.getType());
    }

    public static EntityRequest create(String sessionId) {
        return new EntityRequest(sessionId);
    }

    public static void validate_Session(EntityRequest eReq) {
        if (eReq == null) throw new IllegalArgumentException("The request cannot be null");
        // trim() makes a whitespace-only ID such as "   " fail the same way as an empty one.
        if ((eReq.sessionId == null) || (eReq.sessionId.trim().length() == 0))
            throw new IllegalArgumentException("The session ID in request cannot be null or empty");
    }

    public static void validate_Node(EntityRequest eReq) {
        validate_Session(eReq);
        if ((eReq.nodeName == null) || (eReq.nodeName.trim().length() == 0))
            throw new IllegalArgumentException("The node name in request cannot be null or empty");
        if (eReq.nodeType == null) throw new IllegalArgumentException("The node type in request cannot be null");
    }

    public static void validate_Instance(EntityRequest eReq) {
        validate_Node(eReq);
        // Zero is accepted here, but -1 or an unset instance is rejected after the session, name
        // and type checks have passed.
        if ((eReq.instance == null) || (eReq.instance < 0))
            throw new IllegalArgumentException("The instance in request cannot be null or negative integer");
    }

}
