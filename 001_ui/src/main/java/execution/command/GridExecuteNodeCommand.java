/*
 * Submits the instances of one executable node to the grid manager, one separate job per instance.
 * When no grid manager exists, it sends one error event and stops. Otherwise it builds the
 * settings all jobs share once: the streams directory, the submission queue and the environment.
 * For each instance chosen by instancesToSubmit, it takes a per-user slot when user management is
 * enabled, then a server-wide slot from the grid manager's SubmitLock, which may block. The stop
 * flag and the engine's running state are checked before and after that wait. Each instance is
 * then described by a GridJobSubmitInfo, wrapped in a GridJobTemplate and handed to submitJob.
 */
package execution.command;

import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;

import execution.SchedulerCommand;
import execution.SubmitLock;
import execution.event.ExecutionBackloggedEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionListener;
import execution.grid.GridEngine;
import execution.grid.GridJobTemplate;
import execution.grid.GridManager;
import execution.node.ExecutableNode;
import execution.userManagement.UserManagement;
import execution.util.ExecutionUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pipeline.Constants;
import pipeline.Preferences;

import plgrid.GridJobSubmitInfo;

/**
 * This is a command for the grid scheduler (GridEngine). It submits the instances of a node to the
 * grid plug-in, one job per instance, each holding a job slot until it ends.
 */
public class GridExecuteNodeCommand extends SchedulerCommand {

    private final ExecutableNode execNode;
    private final GridEngine engine;
    private final ExecutionListener executionListener;
    private final boolean usePrivilegeEscalation;
    private final String nativeSpecification;
    // the instance to submit, or -1 for every instance that has no job yet
    private final int instance;

    public GridExecuteNodeCommand(ExecutableNode execNode, GridEngine engine, ExecutionListener executionListener,
            boolean usePrivilegeEscalation, String nativeSpecification, int instance) {
        // A null node, engine or listener is rejected here, checked in that order; a null native
        // specification is stored as an empty string.
        if (execNode == null) {
            throw new IllegalArgumentException("ExecutionNode can not be null");
        } else if (engine == null) {
            throw new IllegalArgumentException("GridEngine can not be null");
        } else if (executionListener == null) {
            throw new IllegalArgumentException("ExecutionListener can not be null");
        }
        this.execNode = execNode;
        this.engine = engine;
        this.executionListener = executionListener;
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        this.nativeSpecification = (nativeSpecification == null) ? "" : nativeSpecification;
        this.instance = instance;
    }

    /**
     * The instances still to submit: not finished, no job id and no error.
     */
    private List<Integer> instancesToSubmit() {
        List<Integer> ret = new LinkedList<Integer>();
        // Any positive number selects just that instance and skips the job-id and error checks
        // below; 0 and all negatives take the query path, so 0 behaves like -1.
        if (instance > 0) {
            ret.add(instance);
            return ret;
        }
        EntityRequest eReq = execNode.createEntityRequest();
        eReq.state = 51;
        for (InstanceRAM i : InstanceDAO.getInstances(eReq, true)) {
            ConcreteInstanceRAM ci = (ConcreteInstanceRAM) i;
            // Of the queried instances, only those with a null or empty job id and no errors are
            // kept, so instances already submitted or failed are skipped.
            if ((ci.getJobId() == null || ci.getJobId().isEmpty()) && ci.getErrors().isEmpty()) {
                ret.add(ci.getNumber());
            }
        }
        return ret;
    }

    @Override
    public void execute() {
        GridManager gridManager = GridManager.getManager();
        // Without a grid plug-in the node gets one error event and no instance is submitted.
        if (gridManager == null) {
            ExecutionErrorEvent evt = new ExecutionErrorEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId());
            evt.setError("No grid plug-in is available on this server");
            executionListener.executionError(evt);
            return;
        }
        Preferences prefs = Preferences.getPreferences();
        String streamsDir = execNode.getBasePath() + "streams";
        ExecutionUtil.createStreamsDir(streamsDir, execNode.getUsername());
        // Stream files are named per instance: for node align and instance 2, they are align_2.out
        // and align_2.error in the streams directory under the base path.
        String streamPathPrefix = streamsDir + File.separator + execNode.getName() + "_";
        String queue = execNode.getSubmissionQueue();
        // The node's own queue wins; a null or empty one falls back to the server preference.
        if (queue == null || queue.isEmpty()) {
            queue = prefs.getPref(PreferencesConstants.KEY_GridSubmissionQueue);
        }
        // The environment is read once, and the same map object is passed to every job submitted
        // below.
        Map<String, String> environment = new HashMap<String, String>();
        Properties envProps = execNode.getEnvironmentProperties();
        for (String name : envProps.stringPropertyNames()) {
            environment.put(name, envProps.getProperty(name));
        }
        SubmitLock submitLock = gridManager.getSubmitLock();
        UserManagement um = UserManagement.getUserManagement();

        for (int i : instancesToSubmit()) {
            // Checked before any slot is taken in this iteration, so a stop ends the loop; jobs
            // submitted in earlier iterations are left as they are.
            if (isStopped() || !engine.isRunning()) {
                return;
            }
            // the user's share first, so a user over his share holds no slot of the others
            boolean userSlot = um.isEnabled();
            // If the user slot cannot be had, the command returns and the remaining instances are
            // not submitted; no slot was taken in this iteration, so none is given back.
            if (userSlot && !um.acquireExecutionLock(execNode, i)) {
                return;
            }
            if (submitLock.getAvailablePermits() == 0) {
                // The event only reports that no permit is free at this moment; the acquire below
                // still waits, and the count can change between this check and the wait.
                executionListener.executionBacklogged(new ExecutionBackloggedEvent(execNode.getName(),
                        execNode.getNodeType(), execNode.getSessionId()));
            }
            // blocks until a job slot is free; the slot is given back when the job ends
            submitLock.acquireExecutionLock();
            // Checked again because the wait may be long; a stop during it gives back both the
            // server slot and this instance's user slot before returning.
            if (isStopped() || !engine.isRunning()) {
                submitLock.releaseExecutionLock();
                if (userSlot) {
                    um.releaseExecutionLocks(execNode, java.util.Collections.singletonList(i));
                }
                return;
            }
            GridJobSubmitInfo gjsi = new GridJobSubmitInfo();
            // Commands are indexed from zero while instances count from one, so instance 1 runs
            // command 0.
            gjsi.setCommand(execNode.getCommand(i - 1));
            gjsi.setOutputStream(streamPathPrefix + i + ".out");
            gjsi.setErrorStream(streamPathPrefix + i + ".error");
            gjsi.setWorkingDirectory(execNode.getBasePath());
            // For node align and instance 2, the job name is the configured prefix followed by
            // align_2.
            gjsi.setJobName(prefs.getPref(PreferencesConstants.KEY_GridJobNamePrefix) + execNode.getName() + "_" + i);
            gjsi.setQueue(queue);
            gjsi.setNativeSpecification(nativeSpecification);
            gjsi.setPrivilegeEscalation(usePrivilegeEscalation);
            gjsi.setUsername(Constants.getMappedUser(execNode.getUsername()));
            gjsi.setEnvironment(environment);

            GridJobTemplate gjt = new GridJobTemplate();
            gjt.setInstance(i);
            gjt.setExecutableNode(execNode);
            gjt.setExecutionListener(executionListener);
            gjt.setGridEngine(engine);
            gjt.setSubmitInfo(gjsi);
            // Neither slot taken for this instance is released in this method after the job is
            // handed over.
            gridManager.submitJob(gjt);
        }
    }
}
