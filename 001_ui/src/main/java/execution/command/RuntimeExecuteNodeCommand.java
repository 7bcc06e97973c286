package execution.command;

import execution.SchedulerCommand;
import execution.SubmitLock;
import execution.event.ExecutionBackloggedEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionListener;
import execution.event.ExecutionQueuedEvent;
import execution.event.ExecutionRunningEvent;
import execution.node.ExecutableNode;
import execution.runtime.RuntimeEngine;
import execution.runtime.RuntimeJob;
import execution.runtime.RuntimeJobObserver;
import execution.runtime.RuntimeStreamReader;
import execution.util.ExecutionUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Userdata;

import server.ServerManager;

/**
 * This is a command for LONI Pipeline's scheduler. It is responsible for
 * submitting jobs to run on the current machine.
 */
public class RuntimeExecuteNodeCommand extends SchedulerCommand {
    // The instance (i.e. specific command) in a cardinality that we would like
    // to execute.
    private int instance;
    // the current node to execute
    private ExecutableNode execNode;
    // the runtime engine
    private RuntimeEngine engine;
    // the object to tell when events occur.
    private ExecutionListener executionListener;
    // should privilege escalation be used for this execution?
    private boolean usePrivilegeEscalation;
    // exposed variable to tell if the submitting of the jobs should be stopped.
    private volatile boolean continueSubmitting;

    private String streamPathSuffix;

    /**
     * Builds the command and initializes it.
     * 
     * @param execNode
     *            the node to execute
     * @param engine
     *            the engine to use during execution
     * @param executionListener
     *            the listener that should be alerted when execution
     *            events occur.
     * @param usePrivilegeEscalation
     *            use privilege escalation?
     * @param instance
     *            the instance to execute, or -1 for all instances
     */
    public RuntimeExecuteNodeCommand(ExecutableNode execNode,
            RuntimeEngine engine, ExecutionListener executionListener,
            boolean usePrivilegeEscalation, int instance) {
        // validate parameters
        if (execNode == null) {
            throw new IllegalArgumentException(
                    "ExecutionNode can not be null");
        } else if (engine == null) {
            throw new IllegalArgumentException(
                    "RuntimeEngine can not be null");
        } else if (executionListener == null) {
            throw new IllegalArgumentException(
                    "ExecutionListener can not be null");
        }
        // assign variable
        this.execNode = execNode;
        this.engine = engine;
        this.executionListener = executionListener;
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        this.instance = instance; // -1 means all
        this.continueSubmitting = true;
        // make sure the directory for the output/error streams exists
        String streamsDir = execNode.getBasePath() + "streams";
        ExecutionUtil.createStreamsDir(streamsDir, execNode.getUsername());
        streamPathSuffix = execNode.getBasePath() + "streams"
                + File.separator + execNode.getName() + "_";
    }

    /**
     * The logic for running the job. This method gets run by the scheduler.
     */
    @Override
    public void execute() {
        // this is the real Runtime that should be used when executing
        // locally.
        Runtime runtime = Runtime.getRuntime();
        // how many instances should we be executing of this job?
        int cardinality = execNode.getCardinality();
        // get the environment variables for running these commands
        String[] environment = generateEnvironmentArray(execNode
                .getEnvironmentProperties());

        /*
         * Loop over all of the instances of this job (depending on cardinality)
         * starting the instances i = 1 to cardinality
         */
        int i = 1;
        // If instance is a positive integer, then start at that instance;
        // otherwise start at the first instance.
        if (instance > 0) {
            i = instance;
        }
        for (; i <= cardinality; i++) {
            if (!this.continueSubmitting) {
                // If this is set to false, then the program does not continue
                // submitting.
                return;
            }
            String stdoutPath = streamPathSuffix + i + ".out";
            String stderrPath = streamPathSuffix + i + ".error";
            // the process that will be created in the start process of the job.
            Process process = null;
            // current command for error reporting
            String command = null;
            // get the permit/lock for submitting a job
            SubmitLock submitLock = SubmitLock.getSubmitLock();
            // has the submit lock been acquired?
            boolean executionLockAcquired = false;
            // did the execution work?
            boolean success = false;
            try {
                // get the current command to run (not broken into args)
                command = execNode.getCommand(i - 1); // 0 indexed
                // if there are no more permits available, notify the
                // listener that this job is backlogged.
                if (submitLock.getAvailablePermits() == 0) {
                    ExecutionBackloggedEvent evt = new ExecutionBackloggedEvent(
                            execNode.getName(), execNode.getNodeType(),
                            execNode.getSessionId());
                    executionListener.executionBacklogged(evt);
                }

                if (Constants.isServer()) {
                    // under server conditions, we need to make sure the user
                    // can run the given module (executable).
                    ServerManager sm = ServerManager.getServerManager();
                    String username = Constants.getMappedUser(execNode
                            .getUsername());
                    String execLocation = execNode.getCLProcess(i - 1)
                            .getExecutable();
                    String execDirPath = execLocation.substring(0,
                            execLocation.lastIndexOf(File.separator));
                    if (sm.isRestricted(username, execDirPath)) {
                        ExecutionErrorEvent evt = new ExecutionErrorEvent(
                                execNode.getName(), execNode.getNodeType(),
                                execNode.getSessionId());
                        evt.setError("User "
                                + username
                                + " is not allowed to run executables from\n"
                                + "directory " + execDirPath);
                        // notify the scheduler listener
                        evt.setInstance(i);
                        executionListener.executionError(evt);
                        continue;
                    }
                }

                // choke, waiting for the PERMIT to run the command.
                // this is important because, though the scheduler will ensure
                // that no new jobs are "pulled out of the queue", the scheduler
                // could already have reached this point in its logic when a
                // boolean was set to tell it to stop... however it can just get
                // a permit.
                submitLock.acquireExecutionLock();// blocking method
                executionLockAcquired = true;
                // Stop submitting either this client has suspended/isolated
                // (scheduler check) and/or the global scheduler has halted for
                // some other reason (check whether the access is allowed).
                if (!this.continueSubmitting
                        || engine.notAllowedToRunJob(execNode)) {
                    // returns out of the loop, and in addition, the outer
                    // try/catch finally block will notice that a permit was
                    // accquired and release the permit.
                    return;
                }
                // start the node here, based on the parameters of the engine
                // and what is available.

                // need to convert string list into string array. do this here
                // since it is starting to be more dependent on the type of job
                // that needs to be run and not the particular engine that is
                // being used.
                LinkedList<String> cmdParts = new LinkedList<String>();
                LinkedList<String> cmdList = execNode.getCLProcess(i - 1)
                        .getCommandAsList();
                if (Constants.isServer() && usePrivilegeEscalation) {
                    // run the command as the mapped user, so that it only
                    // runs if that user's account has the permission to run
                    // the executable.
                    String username = Constants.getMappedUser(execNode
                            .getUsername());
                    cmdParts.add("sudo");
                    cmdParts.add("-u");
                    cmdParts.add(username);
                    // add all the rest of the command.
                    cmdParts.addAll(cmdList);
                } else if (Constants.isWindows || Constants.isServer()) {
                    // do nothing, just use the cmdList as the string list.
                    cmdParts.addAll(cmdList);
                } else {
                    // we want to use the /bin/sh to run jobs on a
                    // local machine. This allows ~, etc. to be used.
                    cmdParts.add("/bin/sh");
                    cmdParts.add("-c");
                    // join the command parts into a single string
                    String localCommand = "";
                    for (String cmdComponent : cmdList) {
                        localCommand += (cmdComponent + " ");
                    }
                    cmdParts.add(localCommand.trim());
                }

                if (Constants.isWindows) {
                    // On Windows, run the command with the generated
                    // environment array instead of the ProcessBuilder.
                    process = runtime.exec(
                            cmdParts.toArray(new String[cmdParts.size()]),
                            environment);
                } else {
                    ProcessBuilder pb = new ProcessBuilder(cmdParts);
                    // adds the environment properties to the current
                    // environment.
                    Map<String, String> env = pb.environment();
                    Properties envProp = execNode.getEnvironmentProperties();
                    if (envProp != null) {
                        for (String name : envProp.stringPropertyNames()) {
                            env.put(name, envProp.getProperty(name));
                        }
                    }
                    // add the environment variables of the module's package
                    // from the user data.
                    if (execNode.getModule() != null) {
                        String packageName = execNode.getModule()
                                .getPackageName().trim();
                        String packageVersion = execNode.getModule()
                                .getVersion().trim();

                        Userdata.getUserdata()
                                .setEnvironmentVariablesForPackage(env,
                                        packageName, packageVersion,
                                        "localhost");
                    }
                    process = pb.start();
                }

                // Check if it took some time to access the process, and check
                // to verify that it is allowed.
                if (engine.notAllowedToRunJob(execNode)) {
                    process.destroy();
                    return;
                }
                // notify the scheduler listener
                ExecutionQueuedEvent event = new ExecutionQueuedEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId(), i, "");
                executionListener.executionQueued(event);
                success = true;
            } catch (IOException ex) {
                Logger.getLogger(RuntimeExecuteNodeCommand.class.getName())
                        .log(Level.SEVERE,
                                "Unable to start job '" + command + "' instance "
                                        + i, ex);
                ExecutionErrorEvent evt = new ExecutionErrorEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId());
                // notify the scheduler listener
                evt.setError(
                        "Error encountered while trying to execute " + command
                                + " instance " + i, ex);
                evt.setInstance(i);
                executionListener.executionError(evt);
                continue;
            } catch (SecurityException ex) {
                Logger.getLogger(RuntimeExecuteNodeCommand.class.getName())
                        .log(Level.INFO,
                                "No permissions to execute command for "
                                        + execNode.getName(),
                                ex);
                ExecutionErrorEvent evt = new ExecutionErrorEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId());
                // notify the scheduler listener
                evt.setInstance(i);
                evt.setError(
                        "You don't have permission to execute the"
                                + "command '" + command + "'. Check that the "
                                + "executable bit is set and try again.",
                        ex);
                executionListener.executionError(evt);
                continue;
            } catch (Exception ex) {
                Logger.getLogger(RuntimeExecuteNodeCommand.class.getName())
                        .log(Level.SEVERE,
                                "An unknown exception occurred. "
                                        + "Please go to 'Help'->'Report a Bug' so we can "
                                        + "address this problem. Thank you.",
                                ex);
                ExecutionErrorEvent evt = new ExecutionErrorEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId());
                // notify the scheduler listener
                evt.setInstance(i);
                evt.setError(
                        "An unknown exception occurred. "
                                + "Please go to 'Help'->'Report a Bug' so we can "
                                + "address this problem. Thank you.",
                        ex);
                executionListener.executionError(evt);
                continue;
            } finally {
                if (executionLockAcquired && !success) {
                    // if the process crashed regardless of why, need to release
                    // the "lock".
                    // if this does not happen, or part of it is missed, then
                    // the number of running jobs will have a net increase --
                    // given the additional job that will not complete and
                    // should have been counted as complete.
                    submitLock.releaseExecutionLock();
                }
            }

            // create a runtime job, start the process and
            // start new threads to read from the output and error streams of
            // the process.
            RuntimeJob runtimeJob = new RuntimeJob(execNode, process, i);
            try {
                if (!execNode.getCommand(i - 1).contains("LONIViewer.jar")) {
                    engine.addActiveJob(runtimeJob);
                }
            } catch (Exception ex) {
            }

            // notify the scheduler listener
            ExecutionRunningEvent evt = new ExecutionRunningEvent(
                    execNode.getName(), execNode.getNodeType(),
                    execNode.getSessionId(), i, "");
            executionListener.executionRunning(evt);

            try {
                // run the job and start the output/error readers
                RuntimeJobObserver rjo = new RuntimeJobObserver(runtimeJob,
                        executionListener, engine, submitLock);
                rjo.start();

                // the default for the run is to use the same name
                // of the node appended by the output stream "streamname".
                RuntimeStreamReader outReader = new RuntimeStreamReader(
                        runtimeJob, RuntimeStreamReader.Stream.STDOUT,
                        stdoutPath, engine, executionListener);
                outReader.start();

                RuntimeStreamReader errReader = new RuntimeStreamReader(
                        runtimeJob, RuntimeStreamReader.Stream.STDERR,
                        stderrPath, engine, executionListener);
                errReader.start();
            } catch (Exception ex) {
                Logger.getLogger(RuntimeExecuteNodeCommand.class.getName()).log(
                        Level.SEVERE, "Unknown exception occurred", ex);
                ExecutionErrorEvent errorEvt = new ExecutionErrorEvent(
                        execNode.getName(), execNode.getNodeType(),
                        execNode.getSessionId());
                // notify the scheduler listener
                errorEvt.setError(
                        "Unknown error occurred while trying to start()"
                                + " observer and reader threads.", ex);
                errorEvt.setInstance(i);
                executionListener.executionError(errorEvt);
                // since the observer thread could not be started, if
                // anything happened at all...then it is necessary to release
                // the lock here.
                submitLock.releaseExecutionLock();
            }
            if (instance != -1) {
                return;
            }
        }
    }

    protected String[] generateEnvironmentArray(Properties nodeEnvironment) {
        // start from the system's variables, these will be used along with
        // the user's variables.
        Map<String, String> systemEnvironment = new HashMap<String, String>(
                System.getenv());
        // the user's variables override the system's variables.
        systemEnvironment.putAll(Userdata.getUserdata()
                .getEnvironmentVariables());
        // then add the node's environment variables too.
        if (nodeEnvironment != null) {
            for (String varName : nodeEnvironment.stringPropertyNames()) {
                systemEnvironment.put(varName,
                        nodeEnvironment.getProperty(varName));
            }
        }
        // create the String[] to return for the actual process execution
        String[] environmentArray = new String[systemEnvironment.size()];
        // Convert the map to string array entries
        Set<String> varNames = systemEnvironment.keySet();
        int i = 0;
        for (String varName : varNames) {
            environmentArray[i++] = varName + "=" + systemEnvironment.get(varName);
        }
        return environmentArray;
    }

    public void stopSubmitting() {
        continueSubmitting = false;
    }
}
