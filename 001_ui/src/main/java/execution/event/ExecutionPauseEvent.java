/*
 * Reports that a node's execution is paused, carrying only the base fields. Without an equals
 * override, two pause events are equal only if they are the same object. The XML form holds the
 * class name, node name, node type and session id.
 */
package execution.event;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

public class ExecutionPauseEvent extends AbstractExecutionEvent {

    public ExecutionPauseEvent(String nodeName, byte nodeType, String sessionId) {
        super(nodeName, nodeType, sessionId);

    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionPauseEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
       // The element becomes the root of a new document, which is serialized to text.
       Document d = new Document(eventElement);
        return d.toXML();
    }

    public static ExecutionPauseEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        // A missing type attribute throws NullPointerException from the equals call.
        if (!eventType.equals(ExecutionPauseEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }

        // The event time is the time of reading, not a value from the XML.
        ExecutionPauseEvent s = new ExecutionPauseEvent(eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"));
        return s;
    }
}
