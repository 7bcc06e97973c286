/*
 * Reports that a node's execution is backlogged, and carries only the base fields. It converts to
 * and from a single XOM element whose type attribute names this class. Instances are not written
 * to XML, so an event read back has an empty instance list.
 */
package execution.event;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

public class ExecutionBackloggedEvent extends AbstractExecutionEvent {

    public ExecutionBackloggedEvent(String nodeName, byte nodeType, String sessionId) {
        super(nodeName, nodeType, sessionId);

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExecutionBackloggedEvent other = (ExecutionBackloggedEvent) obj;
        // Only the instance lists are compared. Node name, node type, session and time are
        // ignored, so two events for different nodes with equal lists are equal.
        if (!this.instances.equals(other.getInstances())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals whatever the instance lists hold.
        int hash = 7;
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExecutionBackloggedEvent ");
        sb.append("[nodeName=");
        sb.append(nodeName);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toXML() {
        // The type attribute is the class name that fromXML checks before it builds an event.
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionBackloggedEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
       Document d = new Document(eventElement);
        return d.toXML();
    }

    public static ExecutionBackloggedEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        // A missing type attribute gives null here, and the equals call then throws
        // NullPointerException.
        if (!eventType.equals(ExecutionBackloggedEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }

        // The node type is parsed as a decimal byte. The event time is the time of reading, not
        // the time stored with the original event.
        ExecutionBackloggedEvent s = new ExecutionBackloggedEvent(eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"));
        return s;
    }
}
