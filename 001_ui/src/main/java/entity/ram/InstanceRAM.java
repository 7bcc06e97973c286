package entity.ram;

import java.io.Serializable;

/**
 * RAM copy of one instance row of a node. The subclasses add the columns of their own table
 * (concrete, conditional or web service).
 */
public abstract class InstanceRAM implements Serializable {

    static final long serialVersionUID = 1L;

    protected int id;
    protected String sessionId;
    protected String nodeName;
    protected int number;
    protected int iteration = 1;
    protected String command;
    protected long time_started;
    protected long time_completed;
    protected long time_cancelled;

    /**
     * The node type whose instance table this record belongs to.
     */
    public abstract byte getNodeType();

    /**
     * The state code of this instance, with the same meaning as the state codes of InstanceDAO:
     * 1 queued, 2 running, 3 completed with exit code 0, 4 failed, 5 backlogged, 6 initialized,
     * 7 submitted, 8 cancelled; 100 and 101 are true and false results of a condition. 0 means
     * nothing has happened yet.
     */
    public abstract int getStatus();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getIteration() {
        return iteration;
    }

    public void setIteration(int iteration) {
        this.iteration = iteration;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public long getTime_started() {
        return time_started;
    }

    public void setTime_started(long time_started) {
        this.time_started = time_started;
    }

    public long getTime_completed() {
        return time_completed;
    }

    public void setTime_completed(long time_completed) {
        this.time_completed = time_completed;
    }

    public long getTime_cancelled() {
        return time_cancelled;
    }

    public void setTime_cancelled(long time_cancelled) {
        this.time_cancelled = time_cancelled;
    }

    @Override
    public String toString() {
        return "Instance [session=" + sessionId + " node=" + nodeName + " number=" + number
                + " status=" + getStatus() + "]";
    }
}
