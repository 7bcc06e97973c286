/*
 * Worker thread that blocks on the listener's shared queue and applies each grid event to
 * GridManager and to the listeners of the jobs it concerns. A PLGridServiceRestart error triggers
 * re-verification of monitored jobs. Finished events go to GridManager.jobFinished, while running
 * and queued events are matched to GridJob entries by job id and forwarded as
 * ExecutionRunningEvent or ExecutionQueuedEvent. Several handlers may run at once, as sized by
 * GridJobEventListener, and each removes itself from the listener's list when its loop ends.
 */
package execution.grid;

import data.PreferencesConstants;

import entity.dao.InstanceDAO;

import execution.event.ExecutionQueuedEvent;
import execution.event.ExecutionRunningEvent;
import execution.node.ExecutableNode;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Preferences;

import plgrid.event.EventFinished;
import plgrid.event.EventQueued;
import plgrid.event.EventRunning;
import plgrid.event.GridEvent;

/**
 * Waits for and then processes the job events produced by the grid.
 * An event can be one of the plgrid.event.* objects.
 * 
 */
public class GridJobEventHandler extends Thread {

    private static final Logger logger = Logger.getLogger(GridJobEventHandler.class.getName());
    private final boolean usingSGEArrayJobs;
    /**
     * volatile because shutdown is called from the listener thread while run reads the flag on
     * this thread.
     */
    private volatile boolean continueToRun;
    private final GridManager gridManager = GridManager.getManager();
    private final GridJobEventListener eventListener;

    public GridJobEventHandler(GridJobEventListener eventListener) {
        this.eventListener = eventListener;
        // Read once at construction, so a change to the preference affects only handlers created
        // later.
        usingSGEArrayJobs =
                Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_GridUseArrayJobs));
        continueToRun = true;
        setName("GridJobEventHandler");
    }

    @Override
    public void run() {
        // The flag is checked only after an event has been taken and handled, so a handler told to
        // stop keeps blocking in takeEvent until one more event arrives.
        do {
            GridEvent evt = eventListener.takeEvent();
            logger.log(Level.INFO, "GridJobEventListener: Processing event {0}", evt.toString());
            // This error names no job to update, so the sync thread re-checks every monitored job
            // instead.
            if (evt.hasError() && evt.getError().equals("PLGridServiceRestart")) {
                gridManager.getGridJobSyncThread().verifyMonitoredJobs();
            } else {
                try {
                    String jobId = evt.getJobId();
                    // With array jobs a positive task id is appended, e.g. job 42 with task 3
                    // becomes "42.3"; a task id of 0 or null leaves "42". A non-numeric task id
                    // throws NumberFormatException and ends in the catch below.
                    if (usingSGEArrayJobs) {
                        String taskId = evt.getTaskId();
                        if (taskId != null && Integer.valueOf(taskId) > 0) {
                            jobId += "." + taskId;
                        }
                    }
                    if (evt instanceof EventFinished) {
                        EventFinished ef = (EventFinished) evt;
                        gridManager.jobFinished(jobId, ef.getExitStatus(),
                                ef.getStartTime(), ef.getFinishTime(), true);
                    } else {
                        Set<GridJob> gridJobs = gridManager.getJobs(jobId);
                        if (gridJobs.isEmpty()) {
                            logger.log(Level.INFO, "There are no active jobs found for event {0}", evt.toString());
                        } else {
                            if (evt instanceof EventRunning) {
                                jobRunning(gridJobs);
                            } else if (evt instanceof EventQueued) {
                                jobQueued(gridJobs, evt.getError());
                            } else {
                                // This should never happen
                                System.err.println("Unknown type of event" + evt.getClass().toString());
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures are caught per event, so the handler thread survives and moves on
                    // to the next event.
                    String taskId = "";
                    if (usingSGEArrayJobs) {
                        taskId = "." + evt.getTaskId();
                    }
                    System.err.println("GridJobEventListener: Failed to handle event " + evt.toString() + " JobId = " + evt.getJobId() + taskId);
                    ex.printStackTrace();
                }
            }
        } while (continueToRun);
        eventListener.removeActiveHandler(this);
    }

    private void jobQueued(Set<GridJob> gridJobs, String error) {
        for (GridJob gj : gridJobs) {
            String jobId = gj.getJobID();
            // A non-null error sends the job back through GridJobResubmitter with its template
            // instead of reporting it queued.
            if (error == null) {
                logger.log(Level.INFO, "Job {0} queued ", new Object[]{jobId});
            }
            GridJobTemplate gjt = gj.getGridJobTemplate();
            ExecutableNode execNode = gjt.getExecutableNode();
            int instance = gjt.getInstance();
            if (error != null) {
                logger.log(Level.SEVERE, "ERROR: Job {0} got an error \"{1}\" after submission.", new Object[]{jobId, error});
                GridJobResubmitter.resubmitJob(jobId, gjt);
            } else {
                // Instances that fail the restart check are neither reported queued nor recorded
                // in GridManager's queued set.
                if (this.checkForInstanceRestartRaceCondition(execNode, instance)) {
                    ExecutionQueuedEvent event = new ExecutionQueuedEvent(
                            execNode.getName(),
                            execNode.getNodeType(),
                            execNode.getSessionId(),
                            instance,
                            jobId);
                    // The event is dropped once the engine has stopped, but the job is still
                    // recorded as queued.
                    if (gjt.getGridEngine().isRunning()) {
                        gjt.getExecutionListener().executionQueued(event);
                    }
                    gridManager.addQueuedJob(String.valueOf(jobId));
                }
            }
        }
    }

    private void jobRunning(Set<GridJob> gridJobs) {
        for (GridJob gj : gridJobs) {
            String jobId = gj.getJobID();
            logger.log(Level.INFO, "Job {0} started to run", jobId);
            // Removed from the queued set before the restart check, so even skipped instances
            // leave it.
            gridManager.removeQueuedJob(jobId);
            GridJobTemplate gjt = gj.getGridJobTemplate();
            ExecutableNode execNode = gjt.getExecutableNode();
            if (!this.checkForInstanceRestartRaceCondition(execNode, gjt.getInstance())) {
                continue;
            }
            ExecutionRunningEvent event = new ExecutionRunningEvent(
                    execNode.getName(),
                    execNode.getNodeType(),
                    execNode.getSessionId(),
                    gjt.getInstance(),
                    jobId);
            if (gjt.getGridEngine().isRunning()) {
                gjt.getExecutionListener().executionRunning(event);
            }
        }
    }


    /**
     * @param execNode
     * @param instance
     * @return true if the instance shouldn't be skipped, i.e. is still alive
     */
    private boolean checkForInstanceRestartRaceCondition(ExecutableNode execNode, int instance) {
        // Returns true when the node is neither restarting nor restarted, or when the instance has
        // a nonzero submit time; only a restarting or restarted node whose instance has submit
        // time 0 yields false, and events for that instance are dropped.
        if (!(execNode.isRestarting() || execNode.isRestarted())
                || InstanceDAO.getTime_submitted(execNode.createEntityRequest(instance, 1)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public void shutdown() {
        // Takes effect only after the handler's next event, as the loop in run shows.
        continueToRun = false;
    }
}
