/*
 * Reports an error during a node's execution. It carries an ExecutionError built from a message
 * and a stack trace string, plus the instance, iteration and a flag saying whether to keep
 * running. One of the setError methods must run before toString. toXML writes the error as a child
 * element that fromXML reads back. Iteration is not serialized.
 */
package execution.event;

import execution.status.ExecutionError;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;

import util.xml.XOMUtils;

public class ExecutionErrorEvent extends AbstractExecutionEvent {

    public ExecutionErrorEvent(String nodeName, byte nodeType, String sessionId) {
        super(nodeName, nodeType, sessionId);
    }

    public ExecutionError getExecutionError() {
        return executionError;
    }

    /**
     * The stack trace is printed into a StringWriter and used as text. The message comes from
     * throwable.getMessage(), which may be null.
     */
    public void setError(Throwable throwable) {
        if (throwable == null) {
            throw new IllegalArgumentException("Throwable can't be null");
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(new BufferedWriter(sw));
        throwable.printStackTrace(pw);
        pw.flush();
        pw.close();

        executionError = new ExecutionError(throwable.getMessage(), sw.toString());

    }

    /**
     * The given message replaces the throwable's own message, and the throwable's stack trace is
     * still captured.
     */
    public void setError(String msg, Throwable throwable) {
        if (msg == null) {
            throw new IllegalArgumentException("Message can't be null");
        }
        if (throwable == null) {
            throw new IllegalArgumentException("Throwable can't be null");
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(new BufferedWriter(sw));
        throwable.printStackTrace(pw);
        pw.flush();
        pw.close();

        executionError = new ExecutionError(msg, sw.toString());

    }

    /**
     * Nothing is printed to the writer, so the stack trace text is empty.
     */
    public void setError(String msg) {
        if (msg == null) {
            throw new IllegalArgumentException("Message can't be null");
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(new BufferedWriter(sw));
        pw.flush();
        pw.close();

        executionError = new ExecutionError(msg, sw.toString());
    }

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public int getIteration() {
        return iteration;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public boolean getContinueToRun() {
        return continueToRun;
    }

    public void setContinueToRun(boolean continueToRun) {
        this.continueToRun = continueToRun;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ExecutionErrorEvent other = (ExecutionErrorEvent) obj;
        // Node name, session, iteration and continueToRun are not compared. Only the instance and
        // the error take part.
        if (this.instance != other.instance) {
            return false;
        }
        // Two null errors, or the same object, match. Otherwise the error's own equals decides.
        if (this.executionError != other.executionError && (this.executionError == null || !this.executionError.equals(other.executionError))) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // This hashes the same two fields that equals compares.
        hash = 23 * hash + this.instance;
        hash = 23 * hash + (this.executionError != null ? this.executionError.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // The error is dereferenced without a check, so setError must have been called first.
        sb.append(nodeName).append(":").append(instance).append('\n');
        sb.append("\tmsg: ").append(executionError.getMessage());
        sb.append("\tstacktrace: ").append(executionError.getStackTrace());

        return sb.toString();
    }

    @Override
    public String toXML() {
        Element eventElement = new Element("executionevent");
        eventElement.addAttribute(new Attribute("type", ExecutionErrorEvent.class.getName()));
        eventElement.addAttribute(new Attribute("nodeName", nodeName));
        eventElement.addAttribute(new Attribute("nodeType", Byte.toString(nodeType)));
        eventElement.addAttribute(new Attribute("sessionId", sessionId));
        eventElement.addAttribute(new Attribute("continueToRun", Boolean.toString(continueToRun)));
        // The default -1 is omitted, and fromXML leaves -1 when the attribute is absent.
        if (this.instance != -1) {
            eventElement.addAttribute(new Attribute("instance", Integer.toString(instance)));
        }
        // fromXML looks for this child under the element name "executionError".
        eventElement.appendChild(XOMUtils.toXML(executionError));
        Document d = new Document(eventElement);
        return d.toXML();
    }

    public static ExecutionErrorEvent fromXML(Element eventElement) {
        String eventType = eventElement.getAttributeValue("type");
        if (!eventType.equals(ExecutionErrorEvent.class.getName())) {
            throw new IllegalArgumentException("Incorrect ExecutionEvent XML. Found " + eventType);
        }
        ExecutionErrorEvent evt = new ExecutionErrorEvent(eventElement.getAttributeValue("nodeName"),
                Byte.valueOf(eventElement.getAttributeValue("nodeType")),
                eventElement.getAttributeValue("sessionId"));
        String instance = eventElement.getAttributeValue("instance");
        if (instance != null) {
            evt.setInstance(Integer.parseInt(instance));
        }
        // An absent attribute keeps the default false.
        if (eventElement.getAttributeValue("continueToRun") != null) {
            evt.setContinueToRun(Boolean.parseBoolean(eventElement.getAttributeValue("continueToRun")));
        }

        // The child is looked up by name. Its conversion back to an ExecutionError is left to
        // XOMUtils.
        Element executionErrorElement = eventElement.getFirstChildElement("executionError");
        evt.executionError = XOMUtils.fromXMLtoExecutionError(executionErrorElement);

        return evt;
    }

    /**
     * iteration starts at 1 and never goes to XML, so an event read back always has 1.
     */
    private int iteration = 1;
    private int instance = -1;
    private boolean continueToRun = false;
    private ExecutionError executionError;
}
