// Stand-in for the job-running event of the outside grid plug-in API (plgrid).
package plgrid.event;

/**
 * The job has started to run on a host of the grid.
 */
public class EventRunning extends GridEvent {

    public EventRunning(String jobId, String taskId) {
        super(jobId, taskId, null);
    }
}
