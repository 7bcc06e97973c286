/*
 * Reports that a node is initializing one or more instances. Equality depends only on those
 * instances. The XML form stores them as a comma-separated attribute, and fromXML splits them back
 * into integers.
 */
package execution.event;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

public class ExecutionInitializingEvent extends AbstractExecutionEvent {

    public ExecutionInitializingEvent(String nodeName, byte nodeType, String sessionId, int instance) {
        super(nodeName, nodeType, sessionId);
        // The single instance becomes a one-element list.
        instances.add(instance);
    }

    public ExecutionInitializingEvent(String nodeName, byte nodeType, String sessionId, List<Integer> instances) {
        super(nodeName, nodeType, sessionId);
        // A null list leaves the event with no instances.
        if (instances != null) {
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
        final ExecutionInitializingEvent other = (ExecutionInitializingEvent) obj;
        // Only instance lists are compared. Node name and session do not take part.
        if (!this.instances.equals(other.getInstances())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals on the instance list.
        int hash = 3;
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExecutionQueuedEvent ");
        sb.append("[nodeName=");
        sb.append(nodeName);
        sb.append(" instances=");
        sb.append(instancesToString());
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionInitializingEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
        // For example, instances [2,5] are written as instances="2,5".
        eventElement.addAttribute(new Attribute("instances", instancesToString()));
        Document d = new Document(eventElement);
        return d.toXML();
    }

    public static ExecutionInitializingEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        if (!eventType.equals(ExecutionInitializingEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }
        String instancesStr = eventElement.getAttributeValue("instances");
        // An empty list serializes as an empty attribute, which is read back as no instances.
        // A missing attribute throws NullPointerException, and spaces around commas also fail
        // to parse.
        String[] instancesTokens = instancesStr.isEmpty() ? new String[0] : instancesStr.split(",");

        // Integer.valueOf throws NumberFormatException on any non-numeric token.
        List<Integer> instances = new ArrayList<Integer>();
        for (String i : instancesTokens) {
            instances.add(Integer.valueOf(i));
        }

        ExecutionInitializingEvent s = new ExecutionInitializingEvent(
                eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"),
                instances);
        return s;
    }
}
