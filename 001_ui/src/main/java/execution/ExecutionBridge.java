package execution;

import cloud.CloudStorage;

import data.Variable;
import data.module.CloudStorageModule;
import data.module.WebServiceModule;

import execution.command.RuntimeExecuteNodeCommand;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionListener;
import execution.event.ExecutionRunningEvent;
import execution.fileTransfer.FileTransferEngine;
import execution.grid.GridEngine;
import execution.grid.GridShutdownHook;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.runtime.RuntimeEngine;
import execution.webservice.WebServiceEngine;

import java.io.File;
import java.util.List;

import translation.ParameterArgument;

/**
 * The link between a workflow controller and the engines that run its nodes: local processes
 * (RuntimeEngine), the grid plug-in (GridEngine), web services (WebServiceEngine) and file
 * transfers (FileTransferEngine). The engines are made the first time a node needs one and are
 * stopped together with the controller.
 */
public class ExecutionBridge {

    private ExecutionListener executionListener;
    private final boolean useGrid;
    private final boolean usePrivilegeEscalation;
    private final String nativeSpecification;
    private final RuntimeEngine runtimeEngine = new RuntimeEngine();
    private GridEngine gridEngine;
    private WebServiceEngine webServiceEngine;
    private FileTransferEngine fileTransferEngine;

    /**
     * The listener is set later by the controller that owns the bridge, once it exists.
     * @param useGrid run executable nodes on the grid plug-in instead of local processes
     * @param usePrivilegeEscalation run jobs as the session's (mapped) user
     * @param nativeSpecification native grid options, "" for none
     */
    public ExecutionBridge(boolean useGrid, boolean usePrivilegeEscalation, String nativeSpecification) {
        this.useGrid = useGrid;
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        this.nativeSpecification = (nativeSpecification == null) ? "" : nativeSpecification;
    }

    public synchronized void setExecutionListener(ExecutionListener executionListener) {
        if (executionListener == null) {
            throw new IllegalArgumentException("ExecutionListener can not be null");
        }
        this.executionListener = executionListener;
    }

    public synchronized GridEngine getGridEngine() {
        if (gridEngine == null) {
            gridEngine = new GridEngine(executionListener, usePrivilegeEscalation, nativeSpecification);
            GridShutdownHook.registerGridEngine(gridEngine);
            gridEngine.start();
        }
        return gridEngine;
    }

    public synchronized WebServiceEngine getWebServiceEngine() {
        if (webServiceEngine == null) {
            webServiceEngine = new WebServiceEngine(executionListener, usePrivilegeEscalation);
            webServiceEngine.start();
        }
        return webServiceEngine;
    }

    public synchronized FileTransferEngine getFileTransferEngine() {
        if (fileTransferEngine == null) {
            fileTransferEngine = new FileTransferEngine(executionListener, ExecutionManager.getExecutionManager(), usePrivilegeEscalation);
            fileTransferEngine.start();
        }
        return fileTransferEngine;
    }

    /**
     * The command that runs all instances of the executable node on the engine it belongs to.
     */
    public SchedulerCommand createCommand(final ExecutableNode node, final ExecutionListener listener) {
        if (node.getModule() instanceof CloudStorageModule) {
            return new SchedulerCommand() {
                @Override
                public void execute() {
                    transferCloudFiles(node, listener);
                }
            };
        }
        if (node.getModule() instanceof WebServiceModule) {
            return new SchedulerCommand() {
                @Override
                public void execute() {
                    getWebServiceEngine().execute(node);
                }
            };
        }
        if (useGrid) {
            return new SchedulerCommand() {
                @Override
                public void execute() {
                    getGridEngine().execute(node, -1);
                }
            };
        }
        return new RuntimeExecuteNodeCommand(node, runtimeEngine, listener, usePrivilegeEscalation, -1);
    }

    /**
     * Runs a cloud source (instance i downloads the i-th listed file into its output) or a cloud
     * sink (uploads each file that reaches it into each listed folder) with the linked accounts
     * of the session's user.
     */
    private static void transferCloudFiles(ExecutableNode node, ExecutionListener listener) {
        CloudStorageModule cm = (CloudStorageModule) node.getModule();
        List<Variable> values = cm.getValues();
        List<ParameterArgument> args = node.getParameterArguments(cm.getParameters().get(0).getID());
        for (int i = 1; i <= node.getCardinality(); i++) {
            String ref = "";
            try {
                listener.executionRunning(new ExecutionRunningEvent(node.getName(), node.getNodeType(), node.getSessionId(), i, ""));
                if (cm.isSource()) {
                    ref = values.get(i - 1).getInterpretedValue();
                    File file = new File(args.get(i - 1).getURL().getPath());
                    file.getParentFile().mkdirs();
                    CloudStorage.download(node.getUsername(), ref, file);
                } else {
                    for (Variable v : values) {
                        ref = v.getInterpretedValue();
                        for (ParameterArgument pa : args) {
                            CloudStorage.upload(node.getUsername(), new File(pa.getURL().getPath()), ref);
                        }
                    }
                }
                ExecutionCompleteEvent evt = new ExecutionCompleteEvent(node.getName(), node.getNodeType(), node.getSessionId(), i, 0);
                evt.setExitedNormally(true);
                listener.executionComplete(evt);
            } catch (Exception ex) {
                ExecutionErrorEvent evt = new ExecutionErrorEvent(node.getName(), node.getNodeType(), node.getSessionId());
                evt.setError((cm.isSource() ? "Unable to download " : "Unable to upload to ") + ref + ": " + ex.getMessage());
                evt.setInstance(i);
                listener.executionError(evt);
            }
        }
    }

    /**
     * The command that copies the files of a post-processing or file transfer node.
     */
    public SchedulerCommand createTransferCommand(final ExecutionNode node) {
        return new SchedulerCommand() {
            @Override
            public void execute() {
                getFileTransferEngine().execute(node);
            }
        };
    }

    /**
     * Stops all engines. On a pause the grid jobs are left to run (they are taken up again on
     * resume); otherwise they are killed. Local processes are killed in both cases.
     */
    public synchronized void stop(boolean isPause) {
        runtimeEngine.stop();
        if (gridEngine != null) {
            gridEngine.shutdown(isPause);
        }
        if (webServiceEngine != null) {
            webServiceEngine.shutdown(isPause);
        }
        if (fileTransferEngine != null) {
            fileTransferEngine.shutdown();
        }
    }

    /**
     * Kills one job: a grid job id, or "node#instance" for a local process.
     */
    public synchronized void stopJob(String jobId) {
        if (jobId == null || jobId.isEmpty()) {
            return;
        }
        runtimeEngine.stopJob(jobId);
        if (gridEngine != null) {
            gridEngine.terminateJob(jobId);
        }
    }

    /**
     * Kills every running instance of the node.
     */
    public synchronized void stopNode(String nodeName) {
        runtimeEngine.stopNode(nodeName);
        if (gridEngine != null) {
            gridEngine.terminateJobsByNode(nodeName);
        }
        if (webServiceEngine != null) {
            webServiceEngine.removeJobsByNode(nodeName);
        }
    }
}
