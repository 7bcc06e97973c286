package execution;

import data.module.WebServiceModule;

import execution.command.RuntimeExecuteNodeCommand;
import execution.event.ExecutionListener;
import execution.fileTransfer.FileTransferEngine;
import execution.grid.GridEngine;
import execution.grid.GridShutdownHook;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.runtime.RuntimeEngine;
import execution.webservice.WebServiceEngine;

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
    public SchedulerCommand createCommand(final ExecutableNode node, ExecutionListener listener) {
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
