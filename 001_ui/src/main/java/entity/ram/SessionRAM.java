/*
 * Carries one session's stored row, its two pipeline XML texts and the counts of its instances by
 * state between the database layer and its users. The id is fixed at construction; every other
 * field starts at null, false or zero and is filled through its setter with no checks. The two
 * derived flags, isBacklogged and isPaused, read the timestamps directly, so their answers follow
 * whatever times the setters last stored.
 */
package entity.ram;

import java.io.Serializable;

/**
 * RAM copy of one SESSIONS row (with its PIPES XML): who runs which workflow where, its times and
 * the counts of its instances by state.
 */
public class SessionRAM implements Serializable {

    /**
     * Serialization version; changing it makes copies written with the old value unreadable.
     */
    static final long serialVersionUID = 1L;

    /**
     * Final and without a setter, so a record never changes which session it describes.
     */
    private final String id;
    private String username;
    private String filename;
    private String email;
    private String homeserver;
    private String basepath;
    /**
     * Set on its own; nothing here ties it to numErrorInstances or the other error counts.
     */
    private boolean hasErrors;
    /**
     * Timestamps count as set only when positive; isBacklogged and isPaused test them against
     * zero.
     */
    private long time_started;
    private long time_completed;
    private long time_backlogged;
    private long time_paused;
    private long time_reset;
    private long time_idle;
    private int numNodes;
    /**
     * The total is stored apart from the per-state counts below, and nothing here checks that they
     * add up to it, so all of them should be set together to stay consistent.
     */
    private int numInstances;
    private int numBackloggedInstances;
    private int numSubmittingInstances;
    private int numQueuedInstances;
    private int numRunningInstances;
    private int numCompletedInstances;
    private int numErrorInstances;
    private int numCancelledInstances;
    /**
     * Both XML texts are stored as given, with no parsing or comparison.
     */
    private String pipe_xml;
    private String pipe_orig_xml;

    /**
     * Only the id is set here; the counts stay zero until their setters run.
     */
    public SessionRAM(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * "host:port" of the server the session was submitted to.
     */
    public String getHomeserver() {
        return homeserver;
    }

    public void setHomeserver(String homeserver) {
        this.homeserver = homeserver;
    }

    /**
     * Directory of the session's files; it ends with a separator.
     */
    public String getBasepath() {
        return basepath;
    }

    public void setBasepath(String basepath) {
        this.basepath = basepath;
    }

    public boolean hasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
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

    public long getTime_backlogged() {
        return time_backlogged;
    }

    public void setTime_backlogged(long time_backlogged) {
        this.time_backlogged = time_backlogged;
    }

    public long getTime_paused() {
        return time_paused;
    }

    public void setTime_paused(long time_paused) {
        this.time_paused = time_paused;
    }

    public long getTime_reset() {
        return time_reset;
    }

    public void setTime_reset(long time_reset) {
        this.time_reset = time_reset;
    }

    /**
     * Total time spent paused, in milliseconds.
     */
    public long getTime_idle() {
        return time_idle;
    }

    public void setTime_idle(long time_idle) {
        this.time_idle = time_idle;
    }

    /**
     * Backlogged: waiting for a free slot of the user's active workflows, not started yet.
     */
    public boolean isBacklogged() {
        // For example, backlogged at 1000 with started at 0 gives true; once time_started is set
        // to 2000 it gives false, even though time_backlogged stays 1000.
        return time_backlogged > 0 && time_started == 0;
    }

    public boolean isPaused() {
        // Only time_paused is read, so a session with both a pause time and a completion time
        // reports paused; clearing the pause means setting time_paused back to zero.
        return time_paused > 0;
    }

    public int getNumNodes() {
        return numNodes;
    }

    public void setNumNodes(int numNodes) {
        this.numNodes = numNodes;
    }

    public int getNumInstances() {
        return numInstances;
    }

    public void setNumInstances(int numInstances) {
        this.numInstances = numInstances;
    }

    public int getNumBackloggedInstances() {
        return numBackloggedInstances;
    }

    public void setNumBackloggedInstances(int numBackloggedInstances) {
        this.numBackloggedInstances = numBackloggedInstances;
    }

    public int getNumSubmittingInstances() {
        return numSubmittingInstances;
    }

    public void setNumSubmittingInstances(int numSubmittingInstances) {
        this.numSubmittingInstances = numSubmittingInstances;
    }

    public int getNumQueuedInstances() {
        return numQueuedInstances;
    }

    public void setNumQueuedInstances(int numQueuedInstances) {
        this.numQueuedInstances = numQueuedInstances;
    }

    public int getNumRunningInstances() {
        return numRunningInstances;
    }

    public void setNumRunningInstances(int numRunningInstances) {
        this.numRunningInstances = numRunningInstances;
    }

    public int getNumCompletedInstances() {
        return numCompletedInstances;
    }

    public void setNumCompletedInstances(int numCompletedInstances) {
        this.numCompletedInstances = numCompletedInstances;
    }

    public void setNumErrorInstances(int numErrorInstances) {
        this.numErrorInstances = numErrorInstances;
    }

    public int getNumCancelledInstances() {
        return numCancelledInstances;
    }

    public void setNumCancelledInstances(int numCancelledInstances) {
        this.numCancelledInstances = numCancelledInstances;
    }

    public String getPipe_xml() {
        return pipe_xml;
    }

    public void setPipe_xml(String pipe_xml) {
        this.pipe_xml = pipe_xml;
    }

    public String getPipe_orig_xml() {
        return pipe_orig_xml;
    }

    public void setPipe_orig_xml(String pipe_orig_xml) {
        this.pipe_orig_xml = pipe_orig_xml;
    }

    @Override
    public String toString() {
        // Shows only the id, user and file name; times, counts and XML are left out.
        return "Session [id=" + id + " user=" + username + " file=" + filename + "]";
    }
}
