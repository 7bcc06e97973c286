/*
 * Describes the end of a node's execution, either for one instance with its exit code or for a
 * list of instances. It also holds outcome details, an optional start time and three flags. The
 * XML form records the single instance, exit code, outcome fields, start time and a non-default
 * type. fromXML restores these through the single-instance constructor, so the flags always come
 * back true.
 */
package execution.event;

import java.util.List;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

/**
 * This event is sent when the execution of a node is complete.
 */
public class ExecutionCompleteEvent extends AbstractExecutionEvent {

    public ExecutionCompleteEvent(String nodeName, byte nodeType, String sessionId, int instance, int exitCode) {
        super(nodeName, nodeType, sessionId);
        this.instance = instance;
        this.exitCode = exitCode;
        // New events default to the execution type, and toXML omits the type in that case.
        this.type = TYPE_EXECUTION;
        // -1 marks a custom start time that was never set.
        this.customStartTime = -1;
        // All three flags start true, and setters exist to clear them.
        needsProvenances = true;
        needsMetadata = true;
        needsDBUpdate = true;
    }

    /**
     * The list form marks instance and exitCode as -1. A null list makes addAll throw
     * NullPointerException.
     */
    public ExecutionCompleteEvent(String nodeName, byte nodeType, String sessionId, List<Integer> instancesList) {
        super(nodeName, nodeType, sessionId);
        this.type = TYPE_EXECUTION;
        this.instances.addAll(instancesList);
        this.instance = -1;
        this.exitCode = -1;
        this.customStartTime = -1;
        needsProvenances = true;
        needsMetadata = true;
        needsDBUpdate = true;
    }

    public int getInstance() {
        return instance;
    }

    public int getExitCode() {
        return exitCode;
    }

    public boolean isAborted() {
        return aborted;
    }

    public String getTerminatingSignal() {
        return terminatingSignal;
    }

    public boolean isExitedNormally() {
        return exitedNormally;
    }

    public boolean needsProvenances() {
        return needsProvenances;
    }

    public boolean needsMetadata() {
        return needsMetadata;
    }

    public boolean needsDBUpdate() {
        return needsDBUpdate;
    }

    public void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    public void setTerminatingSignal(String terminatingSignal) {
        this.terminatingSignal = terminatingSignal;
    }

    public void setCustomStartTime(long time) {
        customStartTime = time;
    }

    public long getCustomStartTime() {
        return customStartTime;
    }

    /**
     * This overwrites the base eventTime, which was set to the creation time, so getEventTime then
     * returns the given completion time.
     */
    public void setCompletionTime(long time) {
        eventTime = time;
    }

    public void setExitedNormally(boolean exitedNormally) {
        this.exitedNormally = exitedNormally;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setNeedsProvenances(boolean needsProvenances) {
        this.needsProvenances = needsProvenances;
    }

    public void setNeedsMetadata(boolean needsMetadata) {
        this.needsMetadata = needsMetadata;
    }

    public void setNeedsDBUpdate(boolean needsDBUpdate) {
        this.needsDBUpdate = needsDBUpdate;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExecutionCompleteEvent other = (ExecutionCompleteEvent) obj;
        // Node name and session are not compared.
        if (this.instance != other.instance) {
            return false;
        }

        if (!this.instances.equals(other.instances)) {
            return false;
        }


        if (this.exitCode != other.exitCode) {
            return false;
        }
        if (this.aborted != other.aborted) {
            return false;
        }
        // The check passes when both references are the same, including both null. Otherwise it
        // needs a non-null this.terminatingSignal equal to the other.
        if (this.terminatingSignal != other.terminatingSignal && (this.terminatingSignal == null || !this.terminatingSignal.equals(other.terminatingSignal))) {
            return false;
        }
        if (this.exitedNormally != other.exitedNormally) {
            return false;
        }
        if (this.needsProvenances != other.needsProvenances || this.needsMetadata != other.needsMetadata
                || this.needsDBUpdate != other.needsDBUpdate) {
            return false;
        }
        // This uses the same null-tolerant comparison as the terminating signal.
        if (this.type != other.type && (this.type == null || !this.type.equals(other.type))) {
            return false;
        }
        if (this.customStartTime != other.customStartTime) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash uses every field compared in equals except the instance list. Events that are
        // equal therefore still hash equally.
        int hash = 3;
        hash = 17 * hash + this.instance;
        hash = 17 * hash + this.exitCode;
        hash = 17 * hash + (this.aborted ? 1 : 0);
        hash = 17 * hash + (this.terminatingSignal != null ? this.terminatingSignal.hashCode() : 0);
        hash = 17 * hash + (this.exitedNormally ? 1 : 0);
        hash = 17 * hash + (this.needsProvenances ? 1 : 0);
        hash = 17 * hash + (this.needsMetadata ? 1 : 0);
        hash = 17 * hash + (this.needsDBUpdate ? 1 : 0);
        hash = 17 * hash + (this.type != null ? this.type.hashCode() : 0);
        // A long is folded to an int by XOR-ing its high and low 32 bits.
        hash = 17 * hash + (int) (this.customStartTime ^ (this.customStartTime >>> 32));
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ExecutionCompleteEvent ");
        sb.append("[nodeName=");
        sb.append(nodeName);
        sb.append(" instance=");
        sb.append(instance);
        sb.append(" exitCode=");
        sb.append(exitCode);
        sb.append(" customStartTime=");
        sb.append(customStartTime);
        sb.append(" isAborted=");
        sb.append(aborted);
        sb.append(" terminatingSignal=");
        sb.append(terminatingSignal);
        sb.append(" exitedNormally=");
        sb.append(exitedNormally);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionCompleteEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
        // This is written even when unset, as "-1".
        eventElement.addAttribute(new Attribute("customStartTime", String.valueOf(customStartTime)));
        // The execution type, the constructor default, is omitted and parses back as execution.
        if (!type.equals(TYPE_EXECUTION)) {
            eventElement.addAttribute(new Attribute("execType", type));
        }
        // Only the single instance is written. An event built from a list serializes instance -1,
        // and its list is lost.
        eventElement.addAttribute(new Attribute("instance", String.valueOf(instance)));
        eventElement.addAttribute(new Attribute("exitCode", String.valueOf(exitCode)));
        eventElement.addAttribute(new Attribute("aborted", String.valueOf(aborted)));
        if (terminatingSignal != null) {
            eventElement.addAttribute(new Attribute("terminatingSignal", terminatingSignal));
        }
        eventElement.addAttribute(new Attribute("exitedNormally", String.valueOf(exitedNormally)));
       Document d = new Document(eventElement);
        return d.toXML();
    }

    public static ExecutionCompleteEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        if (!eventType.equals(ExecutionCompleteEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }
        // Integer.parseInt throws NumberFormatException if instance or exitCode is missing.
        int instance = Integer.parseInt(eventElement.getAttributeValue("instance"));
        int exitCode = Integer.parseInt(eventElement.getAttributeValue("exitCode"));
        String customStartTimeStr = eventElement.getAttributeValue("customStartTime");
        // An absent attribute leaves -1.
        long customStartTime = -1;
        if (customStartTimeStr != null) {
            customStartTime = Long.parseLong(customStartTimeStr);
        }
        String type = eventElement.getAttributeValue("execType");

        ExecutionCompleteEvent evt = new ExecutionCompleteEvent(
                eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"),
                instance, exitCode);
        // Only positive values are applied, so "0" or "-1" both leave the constructor's -1.
        if (customStartTime > 0) {
            evt.setCustomStartTime(customStartTime);
        }
        // An absent execType keeps the execution type, which matches how toXML omits it.
        if (type != null) {
            evt.setType(type);
        }
        // A missing attribute gives null, which matches toXML skipping a null signal.
        evt.terminatingSignal = eventElement.getAttributeValue("terminatingSignal");
        // Boolean.parseBoolean is false for null or any text other than "true", ignoring case.
        evt.aborted = Boolean.parseBoolean(eventElement.getAttributeValue("aborted"));

        evt.exitedNormally = Boolean.parseBoolean(eventElement.getAttributeValue("exitedNormally"));
        return evt;
    }

    /**
     * instance and exitCode are fixed at construction. The list constructor sets both to -1.
     */
    private final int instance;
    private final int exitCode;

    private boolean aborted;
    private String terminatingSignal;
    private boolean exitedNormally;
    private boolean needsProvenances;
    private boolean needsMetadata;
    private boolean needsDBUpdate;

    /**
     * This is TYPE_EXECUTION unless changed through setType or by execType in the XML.
     */
    private String type;

    private long customStartTime;

    public static final String TYPE_EXECUTION = "execution";
    public static final String TYPE_PROVENANCE = "provenance";
}
