/*
 * Tallies the states of a list of InstanceRAM objects into one counter per state and records the
 * span from the earliest start to the latest completion. The list constructor sorts each
 * instance's status code into a bucket; terminal states also add to numCompleted. add() merges
 * another summary into this one, so several lists can be rolled up into a single total. The
 * session, node name and node type are read through the stored EntityRequest.
 */
package entity;

import entity.ram.InstanceRAM;

import java.util.List;

/**
 * The class of status summary object
 * NodeStatus and instance status are encapsulated as this class
 */
public class ExecutionStatus {

    /**
     * Every instance seen counts here, including those whose status matches no case, so numAll can
     * be larger than the sum of the state counters.
     */
    private int numAll;
    private int numInitialized;
    private int numBacklogged;
    private int numSubmitting;
    private int numQueued;
    private int numRunning;
    private int numSuccess;
    private int numFailed;
    /**
     * Overlaps other counters: success, failed, cancelled, true and false each also add here, so 2
     * successes and 1 failure give numCompleted 3.
     */
    private int numCompleted;
    private int numCancelled;
    private int numTrue;
    private int numFalse;

    private EntityRequest eReq; // metadata

    private long timeStarted;
    /**
     * The list constructor never sets this; only setTimePaused or add() changes it.
     */
    private long timePaused;
    private long timeCompleted;

    public ExecutionStatus() {
    }

    public ExecutionStatus(EntityRequest eReq) {
        this.eReq = eReq;
    }

    /**
     * The list must not be null; an empty list leaves every counter and time at zero.
     */
    public ExecutionStatus(EntityRequest eReq, List<InstanceRAM> instances) {
        this(eReq);
        for (InstanceRAM instance : instances) {
            // status codes: 1-8 are instance states, 100/101 are condition results
            switch (instance.getStatus()) {
                case 1:
                    numQueued++;
                    break;
                case 2:
                    numRunning++;
                    break;
                case 3:
                    numSuccess++;
                    numCompleted++;
                    break;
                case 4:
                    numFailed++;
                    numCompleted++;
                    break;
                case 5:
                    numBacklogged++;
                    break;
                case 6:
                    numInitialized++;
                    break;
                case 7:
                    numSubmitting++;
                    break;
                case 8:
                    numCancelled++;
                    numCompleted++;
                    break;
                case 100:
                    numTrue++;
                    numCompleted++;
                    break;
                case 101:
                    numFalse++;
                    numCompleted++;
            }
            // Keeps the earliest nonzero start, treating 0 as unset. For starts 0, 50, 30 it goes
            // 0, then 50, then 30; a later 0 is ignored once a value is held.
            if ((timeStarted == 0) || ((instance.getTime_started() != 0) && (instance.getTime_started() < timeStarted)))
                timeStarted = instance.getTime_started();
            // Keeps the latest completion: for 70, 0, 90 it ends at 90, because the 0 fails the
            // greater-than test.
            if ((timeCompleted == 0) || ((instance.getTime_completed() != 0) && (instance.getTime_completed() > timeCompleted)))
                timeCompleted = instance.getTime_completed();
            numAll++;
        }
    }

    /**
     * es must not be null; only its counters and times are merged, and this object's eReq is kept.
     */
    public void add(ExecutionStatus es) {
        numAll += es.numAll;
        numBacklogged += es.numBacklogged;
        numCancelled += es.numCancelled;
        numCompleted += es.numCompleted;
        numFailed += es.numFailed;
        numFalse += es.numFalse;
        numInitialized += es.numInitialized;
        numQueued += es.numQueued;
        numRunning += es.numRunning;
        numSubmitting += es.numSubmitting;
        numSuccess += es.numSuccess;
        numTrue += es.numTrue;
        // Start merges as the minimum of nonzero values. Completed and paused take the maximum, so
        // a zero in es never lowers them.
        if ((es.timeStarted != 0) && ((es.timeStarted < timeStarted) || (timeStarted == 0))) timeStarted = es.timeStarted;
        if (es.timeCompleted > timeCompleted) timeCompleted = es.timeCompleted;
        if (es.timePaused > timePaused) timePaused = es.timePaused;
    }

    public int getNumAll() {
        return numAll;
    }

    public void setNumAll(int numAll) {
        this.numAll = numAll;
    }

    public int getNumInitialized() {
        return numInitialized;
    }

    public void setNumInitialized(int numInitialized) {
        this.numInitialized = numInitialized;
    }

    public int getNumBacklogged() {
        return numBacklogged;
    }

    public void setNumBacklogged(int numBacklogged) {
        this.numBacklogged = numBacklogged;
    }

    public int getNumSubmitting() {
        return numSubmitting;
    }

    public void setNumSubmitting(int numSubmitting) {
        this.numSubmitting = numSubmitting;
    }

    public int getNumQueued() {
        return numQueued;
    }

    public void setNumQueued(int numQueued) {
        this.numQueued = numQueued;
    }

    public int getNumRunning() {
        return numRunning;
    }

    public void setNumRunning(int numRunning) {
        this.numRunning = numRunning;
    }

    public int getNumSuccess() {
        return numSuccess;
    }

    public void setNumSuccess(int numSuccess) {
        this.numSuccess = numSuccess;
    }

    public int getNumFailed() {
        return numFailed;
    }

    public void setNumFailed(int numFailed) {
        this.numFailed = numFailed;
    }

    public int getNumCompleted() {
        return numCompleted;
    }

    public void setNumCompleted(int numCompleted) {
        this.numCompleted = numCompleted;
    }

    public int getNumCancelled() {
        return numCancelled;
    }

    public void setNumCancelled(int numCancelled) {
        this.numCancelled = numCancelled;
    }

    public int getNumTrue() {
        return numTrue;
    }

    public void setNumTrue(int numTrue) {
        this.numTrue = numTrue;
    }

    public int getNumFalse() {
        return numFalse;
    }

    public void setNumFalse(int numFalse) {
        this.numFalse = numFalse;
    }

    /**
     * These getters read eReq directly, so an object built with the no-arg constructor has no
     * source for them; getNodeType also unboxes nodeType, which must be set.
     */
    public String getNodeName() {
        return eReq.nodeName;
    }

    public byte getNodeType() {
        return eReq.nodeType;
    }

    public String getSessionId() {
        return eReq.sessionId;
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    public void setTimeStarted(long timeStarted) {
        this.timeStarted = timeStarted;
    }

    public long getTimePaused() {
        return timePaused;
    }

    public void setTimePaused(long timePaused) {
        this.timePaused = timePaused;
    }

    public long getTimeCompleted() {
        return timeCompleted;
    }

    public void setTimeCompleted(long timeCompleted) {
        this.timeCompleted = timeCompleted;
    }

    /**
     * True once any state counter is positive. numAll is excluded, so a summary holding only
     * unrecognised status codes, or an empty one, returns false.
     */
    public boolean isAllowedToRestart() {
        return (numBacklogged + numCancelled + numCompleted + numFailed + numFalse + numInitialized + numQueued + numRunning + numSubmitting + numSuccess + numTrue > 0);
    }
}
