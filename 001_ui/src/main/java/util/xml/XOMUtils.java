package util.xml;

import execution.status.ExecutionError;

import nu.xom.Element;
import nu.xom.Node;

/**
 * Writes objects as XOM elements and reads them back.
 */
public class XOMUtils {

    /**
     * Writes an execution error as
     * &lt;executionError&gt;&lt;message&gt;...&lt;/message&gt;&lt;stackTrace&gt;...&lt;/stackTrace&gt;&lt;/executionError&gt;.
     * A null error gives an empty executionError element.
     */
    public static Node toXML(ExecutionError error) {
        Element e = new Element("executionError");
        if (error != null) {
            Element message = new Element("message");
            message.appendChild(error.getMessage() == null ? "" : error.getMessage());
            e.appendChild(message);
            Element stackTrace = new Element("stackTrace");
            stackTrace.appendChild(error.getStackTrace() == null ? "" : error.getStackTrace());
            e.appendChild(stackTrace);
        }
        return e;
    }

    /**
     * Reads an execution error written by toXML.
     * @return the error, or null when the element is null or empty
     */
    public static ExecutionError fromXMLtoExecutionError(Element e) {
        if (e == null) {
            return null;
        }
        Element message = e.getFirstChildElement("message");
        Element stackTrace = e.getFirstChildElement("stackTrace");
        if (message == null && stackTrace == null) {
            return null;
        }
        return new ExecutionError(message == null ? "" : message.getValue(),
                stackTrace == null ? "" : stackTrace.getValue());
    }
}
