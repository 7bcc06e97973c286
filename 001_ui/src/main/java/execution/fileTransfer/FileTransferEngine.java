package execution.fileTransfer;

import execution.AbstractScheduler;
import execution.ExecutionManager;
import execution.command.FileTransferExecuteNodeCommand;
import execution.event.ExecutionCancelledEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionListener;
import execution.node.ExecutionNode;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FileTransferEngine extends AbstractScheduler and represents a thread for passing FileTransferNodes to
 * FileTransferExecuteNodeCommands
 *
 * When done it passes control back to the FileTransferExecuteNodeCommand which throws control back to the
 * execution planner via the ExecutionListener object
 *
 */
public class FileTransferEngine extends AbstractScheduler {

    private ExecutionListener executionListener;

    private ExecutionManager executionManager;

    private final boolean usePrivilegeEscalation;

    /**
     * FileTransferEngine constructor initializes the ExecutionListener object which is in turn passed along to
     * the FileTransferExecuteNodeCommands objects
     *
     * @param executionListener the ExecutionListener object that holds information about the execution of a command on a specific machine
     */
    public FileTransferEngine(ExecutionListener executionListener,
            ExecutionManager executionManager, boolean usePrivilegeEscalation) {
        // Both collaborators are handed on to every command built in execute, so a null is
        // rejected here rather than surfacing later inside a queued command.
        if (executionListener == null) {
            throw new IllegalArgumentException("ExecutionListener can't be null");
        }
        if (executionManager == null) {
            throw new IllegalArgumentException("ExecutionManager can't be null");
        }
        this.executionListener = executionListener;
        this.executionManager = executionManager;
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        setName("FileTransferEngine");
    }

    /**
     * This method creates a FileTransferExecuteNodeCommand object to handle the execution of the
     * FileTrasferNode, which is then placed into the queue for execution. If there is a problem or the node needs to be
     * cancelled, an ExecutionEvent is thrown
     *
     * @param node
     *            the node to execute on a specific machine
     */
    public void execute(ExecutionNode node) {
        // A node flagged for cancellation is marked cancelled and reported to the listener, and no
        // command is ever queued for it.
        if (node.shouldNodeBeCancelled()) {
            node.setCancelled(true);
            ExecutionCancelledEvent cancelEvent = new ExecutionCancelledEvent(node.getName(),
                    node.getNodeType(), node.getSessionId());
            executionListener.executionCancelled(cancelEvent);
            return;
        }
        try {
            FileTransferExecuteNodeCommand ftec = new FileTransferExecuteNodeCommand(node, this,
                    executionListener, executionManager, usePrivilegeEscalation);
            putCommand(ftec);
        } catch (Exception ex) {
            ExecutionErrorEvent event = new ExecutionErrorEvent(node.getName(), node.getNodeType(),
                    node.getSessionId());
            event.setError("Unable to issue FileTransferNode to the FileTransferEngine", ex);
            executionListener.executionError(event);
            logger.log(Level.SEVERE, "Unable to issue FileTransferNode to the FileTransferEngine", ex);
        }
    }

    /**
     * This methods cancels all of the currently running FileTransferExecuteNodeCommands and stops the
     * FileTransferEngine from running
     */
    public void shutdown() {
        // Shutdown is handled entirely by the scheduler. This class keeps no state of its own to
        // release.
        shutdownScheduler();
    }

    private static final Logger logger = Logger.getLogger(FileTransferEngine.class.getName());

}
