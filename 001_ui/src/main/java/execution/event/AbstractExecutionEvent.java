/*
 * Base for the execution events: it holds the node name, node type, session id, a creation
 * timestamp and a list of instance numbers that subclasses fill in directly. The constructor
 * rejects a null name or session id and stamps the event with the current time in milliseconds.
 */
package execution.event;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractExecutionEvent implements ExecutionEvent {

    public AbstractExecutionEvent(String nodeName, byte nodeType, String sessionId) {

        if (nodeName == null) {
            throw new IllegalArgumentException("Node name can't be null");
        }
        if (sessionId == null) {
            throw new IllegalArgumentException("Session id can't be null");
        }

        eventTime = System.currentTimeMillis();
        this.sessionId = sessionId;
        this.nodeName = nodeName;
        this.nodeType = nodeType;
    }
    @Override
    public long getEventTime() {
        return eventTime;
    }
    @Override
    public String getNodeName() {
        return nodeName;
    }

    public byte getNodeType() {
        return nodeType;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns a new list, so a caller that changes it does not change the event's own instances.
     */
    public ArrayList<Integer> getInstances() {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        ret.addAll(instances);
        return ret;
    }

    /**
     * Returns a comma separated string of instances
     */
    protected String instancesToString() {

        StringBuilder sb = new StringBuilder();
        int index = 0;
        for (Integer instance : instances) {
            sb.append(instance);
            index++;
            // A comma goes only between items. For example, [1,2,3] gives "1,2,3", [5] gives "5"
            // and an empty list gives "".
            if (index != instances.size() && instances.size() != 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    protected String nodeName;
    protected String sessionId;
    protected byte nodeType;
    protected long eventTime;
    protected final List<Integer> instances = new ArrayList<Integer>();

    static final long serialVersionUID = 1L;

}
