// Stand-in for the job state record of the outside grid plug-in API (plgrid).
package plgrid;

/**
 * The state of one grid job as the plug-in sees it.
 */
public class GridJobInfo {

    public static final int STATE_RUNNING = 2;
    public static final int STATE_FINISHED = 3;
    public static final int STATE_NOT_FOUND = 4;

    private final String jobId;
    private final int state;
    private final int exitStatus;
    private final long startTime;
    private final long finishTime;

    public GridJobInfo(String jobId, int state, int exitStatus, long startTime, long finishTime) {
        this.jobId = jobId;
        this.state = state;
        this.exitStatus = exitStatus;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * 1 queued, 2 running, 3 finished, 4 not found.
     */
    public int getState() {
        return state;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }
}
