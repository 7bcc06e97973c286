/*
 * Models and serializes one progress report of a node's file transfer. All values are fixed at
 * construction. toXML writes them as attributes and leaves out src and dst when they are null;
 * fromXML reads an absent src or dst back as null, so whether each URL is null survives a round
 * trip.
 */
package execution.event;

import data.URL;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

/**
 * Progress of a file transfer of a node: bytes transferred so far out of the total, the retry
 * count, and whether the transfer is done.
 */
public class ExecutionTransferEvent extends AbstractExecutionEvent {

    /**
     * Either URL may be null, and no check ties transferredSize to totalSize or keeps either of
     * them non-negative.
     */
    public ExecutionTransferEvent(String nodeName, byte nodeType, String sessionId, URL srcURL, URL dstURL,
            long transferredSize, long totalSize, int retryCount, boolean done) {
        super(nodeName, nodeType, sessionId);
        this.srcURL = srcURL;
        this.dstURL = dstURL;
        this.transferredSize = transferredSize;
        this.totalSize = totalSize;
        this.retryCount = retryCount;
        this.done = done;
    }

    public long getTransferredSize() {
        return transferredSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public String toString() {
        // Progress shows as transferred/total, for example 3072/10240.
        return "ExecutionTransferEvent [nodeName=" + nodeName + " " + transferredSize + "/" + totalSize + "]";
    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionTransferEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", String.valueOf(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
        // A null URL is marked by leaving its attribute out, and fromXML checks for that absence.
        if (srcURL != null) {
            eventElement.addAttribute(new Attribute("src", srcURL.toString()));
        }
        if (dstURL != null) {
            eventElement.addAttribute(new Attribute("dst", dstURL.toString()));
        }
        eventElement.addAttribute(new Attribute("transferred", String.valueOf(transferredSize)));
        eventElement.addAttribute(new Attribute("total", String.valueOf(totalSize)));
        eventElement.addAttribute(new Attribute("retry", String.valueOf(retryCount)));
        eventElement.addAttribute(new Attribute("done", String.valueOf(done)));
        return new Document(eventElement).toXML();
    }

    public static ExecutionTransferEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        if (!eventType.equals(ExecutionTransferEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }
        // getAttributeValue gives null for an absent attribute; only present values go through
        // URL.makeURL.
        String src = eventElement.getAttributeValue("src");
        String dst = eventElement.getAttributeValue("dst");
        // transferred, total and retry must be present and numeric, or parseLong and parseInt
        // throw NumberFormatException. parseBoolean gives true only for "true" in any letter case,
        // so a missing or other done value reads as false.
        return new ExecutionTransferEvent(eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"),
                src == null ? null : URL.makeURL(src), dst == null ? null : URL.makeURL(dst),
                Long.parseLong(eventElement.getAttributeValue("transferred")),
                Long.parseLong(eventElement.getAttributeValue("total")),
                Integer.parseInt(eventElement.getAttributeValue("retry")),
                Boolean.parseBoolean(eventElement.getAttributeValue("done")));
    }

    private final URL srcURL;
    private final URL dstURL;
    /**
     * The sizes are longs, so values above Integer.MAX_VALUE fit.
     */
    private final long transferredSize;
    private final long totalSize;
    private final int retryCount;
    private final boolean done;
}
