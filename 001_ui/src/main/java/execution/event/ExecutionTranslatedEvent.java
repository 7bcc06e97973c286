/*
 * Models and serializes the event that a node was translated, carrying its instance count and base
 * path. The node-based constructor copies name, type, session id and cardinality from the node
 * into the field-based one, which fromXML also uses. basePath is optional in the XML, so a null
 * path round-trips as null.
 */
package execution.event;

import execution.node.ExecutableNode;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

/**
 * Event sent when a node has been translated into its commands, one per instance. It carries the
 * node's cardinality and the base path its files go to.
 */
public class ExecutionTranslatedEvent extends AbstractExecutionEvent {

    public ExecutionTranslatedEvent(ExecutableNode node, String basePath) {
        // node must not be null. Its cardinality is copied here as an int, so later changes to the
        // node do not reach the event.
        this(node.getName(), node.getNodeType(), node.getSessionId(), node.getCardinality(), basePath);
    }

    public ExecutionTranslatedEvent(String nodeName, byte nodeType, String sessionId, int cardinality, String basePath) {
        super(nodeName, nodeType, sessionId);
        this.cardinality = cardinality;
        this.basePath = basePath;
    }

    @Override
    public String toString() {
        return "ExecutionTranslatedEvent [nodeName=" + nodeName + " cardinality=" + cardinality + "]";
    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionTranslatedEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
        eventElement.addAttribute(new Attribute("cardinality", String.valueOf(cardinality)));
        // The attribute is left out for a null path, and getAttributeValue then returns null for
        // it in fromXML.
        if (basePath != null) {
            eventElement.addAttribute(new Attribute("basePath", basePath));
        }
        return new Document(eventElement).toXML();
    }

    public static ExecutionTranslatedEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        if (!eventType.equals(ExecutionTranslatedEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }
        // A missing or non-numeric cardinality makes parseInt throw NumberFormatException, and a
        // missing type makes the equals check above throw NullPointerException.
        return new ExecutionTranslatedEvent(eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"),
                Integer.parseInt(eventElement.getAttributeValue("cardinality")),
                eventElement.getAttributeValue("basePath"));
    }

    private final int cardinality;
    private final String basePath;
}
