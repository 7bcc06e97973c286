/*
 * Schedules grid execution of a node's instances and tracks the jobs it has running. execute loads
 * the node's instances from InstanceDAO and reports instances in state 50 or 8 to the
 * ExecutionListener. It reattaches instances that already have a job id through
 * GridManager.restoreJob, and queues one GridExecuteNodeCommand when some instance still lacks a
 * job id. Jobs enter and leave activeJobs through addActiveJob and removeActiveJob, and
 * terminateJobsByNode and shutdown read that map to kill jobs. A JVM shutdown hook registered in
 * the constructor calls shutdown(true), while an explicit shutdown(false) also terminates jobs and
 * removes the hook.
 */
package execution.grid;

import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.UserUsageDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;

import execution.AbstractScheduler;
import execution.command.GridExecuteNodeCommand;
import execution.event.ExecutionCancelledEvent;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionInitializingEvent;
import execution.event.ExecutionListener;
import execution.node.ExecutableNode;
import execution.userManagement.UserManagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

import plgrid.GridJobSubmitInfo;

public class GridEngine extends AbstractScheduler {

    /**
     * Jobs started by this engine, keyed by grid job id; a ConcurrentHashMap so event threads can
     * add and remove entries while the terminate loops iterate over it.
     */
    private final ConcurrentHashMap<String, GridJob> activeJobs =
            new ConcurrentHashMap<String, GridJob>();


    /* node name -> time (as long) */
    private final Map<String, Long> nodeRestartTimes =
            Collections.synchronizedMap(new HashMap<String, Long>());

    private ExecutionListener executionListener;

    private boolean privilegeEscalation;

    /**
     * Passed unchanged into every GridJobSubmitInfo and GridExecuteNodeCommand; it may be empty
     * but never null, as the constructor enforces.
     */
    private String nativeSpecification;

    private static final Logger logger = Logger.getLogger(GridEngine.class.getName());

    private Thread shutdownHook;


    public GridEngine(ExecutionListener executionListener, boolean privilegeEscalation,
            String nativeSpecification) {
        if (executionListener == null) {
            throw new IllegalArgumentException("ExecutionListener can not be null");
        }
        if (nativeSpecification == null) {
            throw new IllegalArgumentException(
                    "Native spec was null. (Empty string is permissible)");
        }
        this.executionListener = executionListener;
        this.privilegeEscalation = privilegeEscalation;
        this.nativeSpecification = nativeSpecification;
        // The hook runs at JVM exit with pipelineShutdown set to true, so on that path shutdown
        // neither terminates jobs nor removes the hook.
        shutdownHook = new Thread() {
            @Override
            public void run() {
                GridEngine.this.shutdown(true);
            }
        };
        // Stays registered until shutdown(false) removes it, so an engine that is never shut down
        // explicitly is still shut down at JVM exit.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        setName("GridEngine");
    }

    @Override
    protected void preRun() {
    }

    @Override
    protected void postRun() {
    }

    /**
     * A theOnlyInstance of -1 selects all instances in state 51; any other value loads just that
     * instance number, which is also handed to the command so only it is submitted.
     */
    public void execute(ExecutableNode node, int theOnlyInstance) {
        UserManagement um = UserManagement.getUserManagement();
        UserUsageDAO uudao = new UserUsageDAO();
        Thread.currentThread().setName("GridEngine " + node.getName() + " " + node.getSessionId());
        node.getModule();
        try {
            boolean executeNeeded = false;
            GridManager gridManager = GridManager.getManager();
            EntityRequest eReq = node.createEntityRequest();
            List<InstanceRAM> instances;
            if (theOnlyInstance == -1) {
                eReq.state = 51;
                instances = InstanceDAO.getInstances(eReq, true);
            } else {
                eReq.instance = theOnlyInstance;
                instances = new ArrayList<InstanceRAM>();
                instances.add(InstanceDAO.get(eReq, true));
            }
            // With nothing left to run, the node is reported complete at once and no command is
            // queued.
            if (instances.isEmpty()) {
                executionListener.nodeComplete(node);
                return;
            }
            int cardinality = node.getCardinality();
            int notCompletedSize = instances.size();
            // Example: cardinality 10 with 7 instances fetched leaves 3 in other states; those in
            // state 50 are reported through executionComplete and those in state 8 through
            // executionCancelled, so the listener hears about them too.
            if (cardinality > notCompletedSize) {
                // eReq is reused across queries, so instance must be cleared to widen the query
                // back to the whole node after a single-instance request.
                eReq.instance = null;
                eReq.state = 50;
                List<InstanceRAM> completedInstances = InstanceDAO.getInstances(eReq, false);
                List<Integer> completedInstanceNumbers = new LinkedList<Integer>();
                for (InstanceRAM instance : completedInstances) {
                    completedInstanceNumbers.add(instance.getNumber());
                }
                if (!completedInstances.isEmpty()) {
                    ExecutionCompleteEvent evt = new ExecutionCompleteEvent(node.getName(),
                            node.getNodeType(), node.getSessionId(), completedInstanceNumbers);
                    executionListener.executionComplete(evt);
                }

                eReq.instance = null;
                eReq.state = 8;
                List<InstanceRAM> cancelledInstances = InstanceDAO.getInstances(eReq, false);
                List<Integer> cancelledInstanceNumbers = new LinkedList<Integer>();
                for (InstanceRAM instance : cancelledInstances) {
                    cancelledInstanceNumbers.add(instance.getNumber());
                }
                if (!cancelledInstances.isEmpty()) {
                    ExecutionCancelledEvent evt =
                            new ExecutionCancelledEvent(node, cancelledInstanceNumbers);
                    executionListener.executionCancelled(evt);
                }
            }
            List<Integer> initializingInstanceNumbers = new ArrayList<Integer>();
            long lastUpdate = 0;
            String nodeName = node.getName();
            String sessionId = node.getSessionId();
            for (InstanceRAM instance : instances) {
                ConcreteInstanceRAM concreteInstance = (ConcreteInstanceRAM) instance;
                // keepRunning is the scheduler's run flag; once it is cleared the loop stops and
                // executeNeeded is reset, so no command is queued even for instances found
                // earlier.
                if (keepRunning == false) {
                    executeNeeded = false;
                    break;
                }
                String jobId = concreteInstance.getJobId();
                // Instances with recorded errors are neither restored nor submitted.
                if (concreteInstance.getErrors().size() > 0) {
                    continue;
                }
                // No job id means the instance was never submitted; it is batched for an
                // initializing event and left for the command to submit.
                if ((jobId == null) || (jobId.length() == 0)) {
                    initializingInstanceNumbers.add(instance.getNumber());
                    executeNeeded = true;
                } else {
                    // An existing job id means the job was already submitted; a template carrying
                    // this engine, node, listener and submit info lets GridManager reattach to it
                    // instead of submitting it again.
                    GridJobSubmitInfo gjsi = new GridJobSubmitInfo();
                    gjsi.setNativeSpecification(nativeSpecification);
                    gjsi.setPrivilegeEscalation(privilegeEscalation);
                    String username = Constants.getMappedUser(node.getUsername());
                    gjsi.setUsername(username);
                    GridJobTemplate gjt = new GridJobTemplate();
                    gjt.setInstance(instance.getNumber());
                    gjt.setGridEngine(this);
                    gjt.setExecutableNode(node);
                    gjt.setExecutionListener(executionListener);
                    gjt.setSubmitInfo(gjsi);
                    gridManager.restoreJob(jobId, gjt);
                    // Usage is recorded here only for restored jobs, and only when user management
                    // is enabled.
                    if (um.isEnabled()) {
                        uudao.insert(node, instance.getNumber());
                    }
                }

                // Initializing events are throttled: lastUpdate starts at 0, so the first pending
                // instance is sent at once, and later ones accumulate until at least 500 ms have
                // passed since the last send. For example, 300 instances found within 400 ms yield
                // one event for the first and one flush after the loop.
                if ((System.currentTimeMillis() - lastUpdate >= 500)
                        && (!initializingInstanceNumbers.isEmpty())) {
                    ExecutionInitializingEvent evt = new ExecutionInitializingEvent(nodeName,
                            node.getNodeType(), sessionId, initializingInstanceNumbers);
                    this.executionListener.executionInitializing(evt);
                    initializingInstanceNumbers.clear();
                    lastUpdate = System.currentTimeMillis();
                }
            }
            // Flushes whatever accumulated since the last timed send.
            if (!initializingInstanceNumbers.isEmpty()) {
                ExecutionInitializingEvent evt = new ExecutionInitializingEvent(nodeName,
                        node.getNodeType(), sessionId, initializingInstanceNumbers);
                this.executionListener.executionInitializing(evt);
            }
            // One command covers every instance that needs submitting, or only the requested one.
            if (executeNeeded) {
                this.putCommand(new GridExecuteNodeCommand(node, this, executionListener,
                        this.privilegeEscalation, this.nativeSpecification, theOnlyInstance));
            }
        } catch (InterruptedException ex) {
            // putCommand can block and be interrupted; the node is then reported to the listener
            // as errored instead of being left waiting.
            ExecutionErrorEvent event = new ExecutionErrorEvent(node.getName(), node.getNodeType(),
                    node.getSessionId());
            event.setError("Interrupted while trying to put Grid Execution Node Command for "
                    + node.getName(), ex);
            this.executionListener.executionError(event);
            logger.log(Level.SEVERE, "Interrupted while trying to put Grid Execution Node Command for "
                    + node.getName(), ex);
        }
    }


    /**
     * @param pipelineShutdown is the shutdown called from the shutdown hook
     */
    public void shutdown(boolean pipelineShutdown) {
        shutdownScheduler();
        // On the hook path the hook must not be removed, since Runtime.removeShutdownHook throws
        // IllegalStateException once the JVM is shutting down; job termination is skipped there as
        // well.
        if (!pipelineShutdown) {
            terminateActiveJobs();
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        // Unregistration runs on both paths.
        GridShutdownHook.unregisterGridEngine(this);
    }


    /**
     * Terminate the given job on the grid and remove it from active jobs.
     * @param jobId
     */
    public void terminateJob(String jobId) {
        // Kills the job through GridManager, then drops the local entry so later terminate loops
        // skip it.
        GridManager.getManager().terminateJob(jobId);
        removeActiveJob(jobId);
    }


    /**
     * Terminate all instances of the given node that are queued or running.
     *
     * @param nodeName name of the node, e.g. node0
     */
    public void terminateJobsByNode(String nodeName) {
        // The time is stored before any kill, so getNodeRestartTime already reflects this restart
        // while the node's jobs are being terminated.
        long startTime = System.currentTimeMillis();
        nodeRestartTimes.put(nodeName, startTime);

        // Iterating a ConcurrentHashMap's values while terminateJob removes entries does not throw
        // ConcurrentModificationException. Matching is by node name only, so every active instance
        // of the node is killed.
        for (GridJob job : activeJobs.values()) {
            if (job.getGridJobTemplate().getExecutableNode().getName().equals(nodeName)) {
                terminateJob(job.getJobID());
            }
        }
    }


    /**
     * Usually called when shutting down.
     */
    private void terminateActiveJobs() {
        if (activeJobs.isEmpty()) {
            return;
        }
        // With array jobs enabled, task ids such as 123.1 and 123.2 collapse to 123 and the set
        // keeps one copy, so terminateJob runs once per array instead of once per task.
        boolean useSGEArrayJobs =
                Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_GridUseArrayJobs));
        Set<String> jobIds = new HashSet<String>();
        for (String jobId : activeJobs.keySet()) {
            if (useSGEArrayJobs && jobId.contains(".")) {
                jobIds.add(jobId.substring(0, jobId.indexOf(".")));
            } else {
                jobIds.add(jobId);
            }
        }
        for (String jobId : jobIds) {
            terminateJob(jobId);
        }
    }


    /**
     * Get the time of last relaunch (kill) of jobs generated by the given node.
     * @param nodeName the name of the node (e.g 'node0'), not full ID.
     * @return the time in milliseconds since the start of the epoch; zero (0) if there's no such time.
     */
    public long getNodeRestartTime(String nodeName) {
        // Returns 0 for a node never terminated through terminateJobsByNode.
        if (nodeRestartTimes.containsKey(nodeName)) {
            return nodeRestartTimes.get(nodeName);
        } else {
            return 0;
        }
    }


    /*
     * Active jobs management
     *
     * These methods maintain the set of active jobs when they are started or ended,
     * so that GridEngine knows which jobs it has running, e.g.: when it has to
     * terminate them on shutdown. (See {@link #shutdown(boolean)})
     */

    /**
     * Add job to the active jobs maintained by this GridEngine.
     * @param job
     */
    public void addActiveJob(GridJob job) {
        // Adding a job whose id is already present replaces the earlier entry.
        activeJobs.put(job.getJobID(), job);
    }


    /**
     * Remove job from the active jobs (i.e. after its termination).
     * @param job
     */
    public void removeActiveJob(GridJob job) {
        // A null job is ignored.
        if (job != null) {
            removeActiveJob(job.getJobID());
        }
    }


    /**
     * Remove job from the active jobs given by jobID.
     * @param jobId
     */
    public void removeActiveJob(String jobId) {
        if (jobId != null) {
            activeJobs.remove(jobId);
        }
    }

}
