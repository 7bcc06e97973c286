// Stand-in for the event base class of the outside grid plug-in API (plgrid).
package plgrid.event;

/**
 * Something that happened to a grid job (or one task of an array job). An event whose error is
 * set reports a failure; the error "PLGridServiceRestart" tells that the plug-in service was
 * restarted and its jobs should be checked again.
 */
public class GridEvent {

    private final String jobId;
    private final String taskId;
    private final String error;

    public GridEvent(String jobId, String taskId, String error) {
        this.jobId = jobId;
        this.taskId = taskId;
        this.error = error;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * The task of an array job, or null for a single job.
     */
    public String getTaskId() {
        return taskId;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[job=" + jobId + (taskId == null ? "" : "." + taskId)
                + (error == null ? "" : " error=" + error) + "]";
    }
}
