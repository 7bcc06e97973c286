/*
 * Carries the stored state of one node of a session between the database layer and its users:
 * identity, scheduling settings, status flags, transfer progress, errors and, when loaded, an
 * ExecutionStatus tally. Every field is read and written through a plain getter and setter, and
 * the only rule enforced is that the error list is never null. Because the class is Serializable,
 * any non-null ExecutionStatus or ExecutionError it holds must be serializable too, or writing the
 * object fails.
 */
package entity.ram;

import entity.ExecutionStatus;

import execution.status.ExecutionError;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * RAM copy of one NODES row: the state of a node of a session, with its errors and, when asked
 * for, the tally of its instances.
 */
public class NodeRAM implements Serializable {

    static final long serialVersionUID = 1L;

    private String sessionId;
    private String name;
    private byte type;
    private int cardinality;
    private String queue;
    private long ERT;
    private boolean staging;
    private boolean cancelled;
    private boolean linked;
    /**
     * Nothing keeps transferred_size at or below transfer_total_size, and both start at zero, so a
     * caller dividing one by the other must guard against a zero total.
     */
    private long transferred_size;
    private long transfer_total_size;
    /**
     * Starts empty, and setErrors swaps null for a new empty list, so getErrors never returns
     * null.
     */
    private List<ExecutionError> errors = new LinkedList<ExecutionError>();
    /**
     * Null until setExecStatus is called; the tally is filled only when asked for.
     */
    private ExecutionStatus execStatus;

    public NodeRAM() {
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public int getCardinality() {
        return cardinality;
    }

    public void setCardinality(int cardinality) {
        this.cardinality = cardinality;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    /**
     * Estimated run time of the node, in milliseconds.
     */
    public long getERT() {
        return ERT;
    }

    public void setERT(long ERT) {
        this.ERT = ERT;
    }

    public boolean isStaging() {
        return staging;
    }

    public void setStaging(boolean staging) {
        this.staging = staging;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isLinked() {
        return linked;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    public long getTransferred_size() {
        return transferred_size;
    }

    public void setTransferred_size(long transferred_size) {
        this.transferred_size = transferred_size;
    }

    public long getTransfer_total_size() {
        return transfer_total_size;
    }

    public void setTransfer_total_size(long transfer_total_size) {
        this.transfer_total_size = transfer_total_size;
    }

    /**
     * Returns the stored list itself, so adding to it changes this record.
     */
    public List<ExecutionError> getErrors() {
        return errors;
    }

    public void setErrors(List<ExecutionError> errors) {
        this.errors = (errors == null) ? new LinkedList<ExecutionError>() : errors;
    }

    public ExecutionStatus getExecStatus() {
        return execStatus;
    }

    public void setExecStatus(ExecutionStatus execStatus) {
        this.execStatus = execStatus;
    }

    @Override
    public String toString() {
        return "Node [session=" + sessionId + " name=" + name + " type=" + type + "]";
    }
}
