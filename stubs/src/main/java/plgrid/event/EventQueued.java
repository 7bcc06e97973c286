// Stand-in for the job-queued event of the outside grid plug-in API (plgrid).
package plgrid.event;

/**
 * The job is waiting in the grid's queue. With an error it means the job failed after it was
 * submitted.
 */
public class EventQueued extends GridEvent {

    public EventQueued(String jobId, String taskId, String error) {
        super(jobId, taskId, error);
    }
}
