/*
 * Callback interface with one method per event class, plus nodeComplete, which takes a node, and a
 * second completion callback that receives an ExecutionCompleteEvent like executionComplete does.
 */
package execution.event;

import execution.node.ExecutionNode;

public interface ExecutionListener {

    void executionError(ExecutionErrorEvent e);

    void executionComplete(ExecutionCompleteEvent e);

    void executionPause(ExecutionPauseEvent e);

    void executionInitializing(ExecutionInitializingEvent e);

    void executionSubmitting(ExecutionSubmittingEvent e);

    void executionBacklogged(ExecutionBackloggedEvent e);

    void executionCancelled(ExecutionCancelledEvent e);

    void executionQueued(ExecutionQueuedEvent e);

    void executionRunning(ExecutionRunningEvent e);

    void executionTranslated(ExecutionTranslatedEvent e);

    void executionTransfer(ExecutionTransferEvent e);

    /**
     * This receives the node itself rather than an event.
     */
    void nodeComplete(ExecutionNode e);

    void executionComplete_Stage2(ExecutionCompleteEvent e);

}
