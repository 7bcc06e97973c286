// Stand-in for the plug-in base class of the outside grid plug-in API (plgrid).
package plgrid;

import java.util.LinkedList;
import java.util.List;

import plgrid.event.GridEvent;

/**
 * A grid engine as the server sees it: jobs are submitted, looked up, listed and killed, and
 * their events are pushed to the registered listener. A plug-in has a public no-argument
 * constructor so the server can load it by class name.
 */
public abstract class PipelineGridPlugin {

    private volatile GridEventListener listener;

    /**
     * Submits the job. Returns the job id ("id.first-last:step" for an array submission), or a
     * text starting with "ERROR" when the grid refused it.
     */
    public abstract String submitJob(GridJobSubmitInfo submitInfo);

    /**
     * The job's state, or null when the plug-in can't tell.
     */
    public abstract GridJobInfo getJobInfo(String jobId);

    /**
     * The states of the given jobs; a job the grid doesn't know has state 4 (not found).
     */
    public List<GridJobInfo> getBulkJobInfo(List<String> jobIds) {
        List<GridJobInfo> ret = new LinkedList<GridJobInfo>();
        for (String jobId : jobIds) {
            GridJobInfo info = getJobInfo(jobId);
            ret.add(info != null ? info : new GridJobInfo(jobId, GridJobInfo.STATE_NOT_FOUND, 0, 0, 0));
        }
        return ret;
    }

    /**
     * The jobs on the grid whose resource attributes match the given "name=value" text.
     */
    public abstract List<GridJobInfo> getJobList(String complexResourceAttributes);

    /**
     * Kills the job, as the given user; force kills it even if the grid would wait.
     */
    public abstract void killJob(String jobId, String username, boolean force);

    public void setGridEventListener(GridEventListener listener) {
        this.listener = listener;
    }

    /**
     * Hands the events to the listener, if one is set; events are delivered one batch at a time.
     */
    protected synchronized void fireEvents(List<GridEvent> events) {
        GridEventListener l = listener;
        if (l != null && !events.isEmpty()) {
            l.eventOccurred(events);
        }
    }
}
