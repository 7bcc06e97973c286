/*
 * Read-only view common to every execution event, plus conversion to XML.
 */
package execution.event;

public interface ExecutionEvent {

    long getEventTime();

    String getNodeName();

    byte getNodeType();

    String getSessionId();

    String toXML();
}
