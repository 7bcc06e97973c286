/*
 * Models and serializes the event that one instance has started, along with the job id it runs
 * under. The instance is kept both in the inherited instances list and in its own field; equals,
 * hashCode and the XML use the field. toXML and fromXML carry every value as an attribute of a
 * single executionevent element.
 */
package execution.event;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

/**
 * Event sent when an instance has started to run.
 */
public class ExecutionRunningEvent extends AbstractExecutionEvent {

    public ExecutionRunningEvent(String nodeName, byte nodeType, String sessionId, int instance, String jobId) {
        super(nodeName, nodeType, sessionId);
        instances.add(instance);
        this.instance = instance;
        // Mapping null to "" lets equals call jobId.equals without a null check, and a missing
        // jobId attribute read by fromXML comes back as "".
        this.jobId = (jobId == null) ? "" : jobId;
    }

    public int getInstance() {
        return instance;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ExecutionRunningEvent other = (ExecutionRunningEvent) obj;
        // Two events match on instance and job id alone, even when their node or session differ.
        return this.instance == other.instance && this.jobId.equals(other.jobId);
    }

    @Override
    public int hashCode() {
        // Equal events share an instance, so this stays consistent with equals; instance 4 gives
        // 13 * 17 + 4 = 225.
        return 13 * 17 + instance;
    }

    @Override
    public String toString() {
        return "ExecutionRunningEvent [nodeName=" + nodeName + " instance=" + instance + "]";
    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionRunningEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
        eventElement.addAttribute(new Attribute("instance", String.valueOf(instance)));
        eventElement.addAttribute(new Attribute("jobId", jobId));
        return new Document(eventElement).toXML();
    }

    public static ExecutionRunningEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        if (!eventType.equals(ExecutionRunningEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }
        // parseInt throws NumberFormatException when the instance attribute is missing or not a
        // number.
        return new ExecutionRunningEvent(eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"),
                Integer.parseInt(eventElement.getAttributeValue("instance")),
                eventElement.getAttributeValue("jobId"));
    }

    private final int instance;
    private final String jobId;
}
