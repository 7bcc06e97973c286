/*
 * Models and serializes the event for one instance going to the grid before any job id exists. The
 * instance sits both in the inherited instances list and in its own field. equals and hashCode
 * look only at that field, and toXML writes it with the node attributes so that fromXML can
 * rebuild the event.
 */
package execution.event;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

/**
 * Event sent when an instance is being submitted to the grid, before the grid gave it a job id.
 */
public class ExecutionSubmittingEvent extends AbstractExecutionEvent {

    public ExecutionSubmittingEvent(String nodeName, byte nodeType, String sessionId, int instance) {
        super(nodeName, nodeType, sessionId);
        instances.add(instance);
        this.instance = instance;
    }

    public int getInstance() {
        return instance;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Events for the same instance are equal even when their node or session differ.
        return this.instance == ((ExecutionSubmittingEvent) obj).instance;
    }

    @Override
    public int hashCode() {
        // 19 * 17 = 323 plus the instance, so instance 2 hashes to 325; equal events always share
        // this value.
        return 19 * 17 + instance;
    }

    @Override
    public String toString() {
        return "ExecutionSubmittingEvent [nodeName=" + nodeName + " instance=" + instance + "]";
    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionSubmittingEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
        eventElement.addAttribute(new Attribute("instance", String.valueOf(instance)));
        return new Document(eventElement).toXML();
    }

    public static ExecutionSubmittingEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        if (!eventType.equals(ExecutionSubmittingEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }
        // nodeType was written in decimal by String.valueOf and is read back by Byte.valueOf,
        // which throws NumberFormatException for text outside -128 to 127.
        return new ExecutionSubmittingEvent(eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"),
                Integer.parseInt(eventElement.getAttributeValue("instance")));
    }

    private final int instance;
}
