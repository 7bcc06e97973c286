/*
 * Declares the contract for a workflow controller: it listens for execution events, queues
 * scheduler commands and submitted nodes, and starts, pauses, stops, resets or shuts down
 * execution.
 */
package execution.controllers;

import execution.SchedulerCommand;
import execution.event.ExecutionListener;
import execution.node.ExecutionNode;

public interface ExecutionController extends ExecutionListener
{
    public String getUsername();

    /**
     * Can throw InterruptedException; AbstractExecutionController.submitNodeCommand catches it and
     * reports an execution error for the node.
     */
    public void putCommand(SchedulerCommand sc) throws InterruptedException;

    public void shutdownController();

    public void start();

    public void resetWorkflow();

    public void stopWorkflow();

    public void pauseWorkflow();

    public void submitNodeCommand(ExecutionNode executionNode);

    public void setSilentPostRun(boolean silentPostRun);
}
