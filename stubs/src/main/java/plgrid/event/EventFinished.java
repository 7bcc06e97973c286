// Stand-in for the job-finished event of the outside grid plug-in API (plgrid).
package plgrid.event;

/**
 * The job has ended, with its exit status and the times (epoch milliseconds) it started and
 * finished.
 */
public class EventFinished extends GridEvent {

    private final int exitStatus;
    private final long startTime;
    private final long finishTime;

    public EventFinished(String jobId, String taskId, int exitStatus, long startTime, long finishTime) {
        super(jobId, taskId, null);
        this.exitStatus = exitStatus;
        this.startTime = startTime;
        this.finishTime = finishTime;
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
