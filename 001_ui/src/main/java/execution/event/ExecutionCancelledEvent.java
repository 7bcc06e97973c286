/*
 * Reports that a node's execution was cancelled, built either from raw fields or from an
 * executable node plus its instances. Equality depends on node name and session id. The XML form
 * carries only the base fields and the class name.
 */
package execution.event;

import execution.node.ExecutableNode;

import java.util.List;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

public class ExecutionCancelledEvent extends AbstractExecutionEvent{

    public ExecutionCancelledEvent(String nodeName, byte nodeType, String sessionId) {
        super(nodeName, nodeType, sessionId);
    }

    /**
     * Name, type and session come from the node. Instances are copied only when the list is
     * non-null and non-empty, so null and empty both leave the event with no instances.
     */
    public ExecutionCancelledEvent(ExecutableNode node, List<Integer> instances){
        super(node.getName(), node.getNodeType(), node.getSessionId());

        if (instances != null && !instances.isEmpty()) {
            this.instances.addAll(instances);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExecutionCancelledEvent other = (ExecutionCancelledEvent) obj;
        // The instances and node type are not compared. Two cancellations of the same node in the
        // same session are equal.
        if (!this.getNodeName().equals(other.getNodeName())) {
            return false;
        }

        if (!this.getSessionId().equals(other.getSessionId())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, which compares only name and session.
        int hash = 7;
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExecutionCancelledEvent ");
        sb.append("[nodeName=");
        sb.append(nodeName);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toXML() {
        // Instances are not serialized, so an event built from a node with instances reads back
        // with none.
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionCancelledEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
       Document d = new Document(eventElement);
        return d.toXML();
    }

    public static ExecutionCancelledEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        // A missing type attribute throws NullPointerException from the equals call.
        if (!eventType.equals(ExecutionCancelledEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }

        // The constructor throws IllegalArgumentException if the XML has no nodeName or sessionId.
        ExecutionCancelledEvent s = new ExecutionCancelledEvent(eventElement.getAttributeValue("nodeName"),
               Byte.valueOf(eventElement.getAttributeValue("nodeType")), eventElement.getAttributeValue("sessionId"));
        return s;
    }
}
