/*
 * Builds and reads the event that says instances were handed to their engine, with each instance
 * paired to a job id. Both constructors fill the inherited instances list and the jobIds list in
 * step. toXML writes one job child per index, and fromXML rebuilds both lists from those children
 * in document order, so a round trip gives an equal event.
 */
package execution.event;

import java.util.ArrayList;
import java.util.List;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

/**
 * Event sent when instances have been handed to their engine: a local process was started or a
 * grid job was queued. Each instance carries the job id it got, "" when there is none.
 */
public class ExecutionQueuedEvent extends AbstractExecutionEvent {

    public ExecutionQueuedEvent(String nodeName, byte nodeType, String sessionId, int instance, String jobId) {
        super(nodeName, nodeType, sessionId);
        // Each list gets exactly one entry, so index 0 of each holds the pair.
        instances.add(instance);
        jobIds.add(jobId == null ? "" : jobId);
    }

    /**
     * instances and jobIds are parallel lists: the job id at index i belongs to the instance at
     * index i.
     */
    public ExecutionQueuedEvent(String nodeName, byte nodeType, String sessionId, List<Integer> instances, List<String> jobIds) {
        super(nodeName, nodeType, sessionId);
        // Elements are appended as given: a null entry in jobIds stays null here, unlike in the
        // single-instance constructor.
        this.instances.addAll(instances);
        this.jobIds.addAll(jobIds);
    }

    /**
     * Returns a copy, in the order of getInstances.
     */
    public List<String> getJobIds() {
        return new ArrayList<String>(jobIds);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ExecutionQueuedEvent other = (ExecutionQueuedEvent) obj;
        // Only the two lists are compared, element by element and in order; nodeName, nodeType and
        // sessionId play no part.
        return this.instances.equals(other.getInstances()) && this.jobIds.equals(other.jobIds);
    }

    @Override
    public int hashCode() {
        // A constant keeps hashCode consistent with equals whatever the lists hold.
        return 11;
    }

    @Override
    public String toString() {
        return "ExecutionQueuedEvent [nodeName=" + nodeName + " instances=" + instancesToString() + "]";
    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionQueuedEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
        // The loop runs over instances and indexes jobIds with the same i, so jobIds must be at
        // least as long. For instances [0, 1] and ids ["12", "13"] it writes the job elements (0,
        // 12) and (1, 13).
        for (int i = 0; i < instances.size(); i++) {
            Element job = new Element("job");
            job.addAttribute(new Attribute("instance", String.valueOf(instances.get(i))));
            job.addAttribute(new Attribute("id", jobIds.get(i)));
            eventElement.appendChild(job);
        }
        return new Document(eventElement).toXML();
    }

    public static ExecutionQueuedEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        // A missing type attribute gives null, and this call then throws NullPointerException
        // rather than IllegalArgumentException.
        if (!eventType.equals(ExecutionQueuedEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }
        List<Integer> instances = new ArrayList<Integer>();
        List<String> jobIds = new ArrayList<String>();
        nu.xom.Elements jobs = eventElement.getChildElements("job");
        for (int i = 0; i < jobs.size(); i++) {
            // A missing or non-numeric instance attribute makes Integer.valueOf throw
            // NumberFormatException.
            instances.add(Integer.valueOf(jobs.get(i).getAttributeValue("instance")));
            jobIds.add(jobs.get(i).getAttributeValue("id"));
        }
        return new ExecutionQueuedEvent(eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"), instances, jobIds);
    }

    /**
     * Field initializers run after the super call and before the rest of each constructor body, so
     * the adds in the constructors always find a list.
     */
    private final List<String> jobIds = new ArrayList<String>();
}
