package execution.controllers;

import entity.ram.SessionRAM;

import execution.ExecutionBridge;
import execution.ExecutionManager;
import execution.event.ExecutionBackloggedEvent;
import execution.event.ExecutionCancelledEvent;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionInitializingEvent;
import execution.event.ExecutionPauseEvent;
import execution.event.ExecutionQueuedEvent;
import execution.event.ExecutionRunningEvent;
import execution.event.ExecutionSubmittingEvent;
import execution.event.ExecutionTransferEvent;
import execution.event.ExecutionTranslatedEvent;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.PostProcessingNode;
import execution.postAction.ExtractDataAction;
import execution.postAction.GenerateMetadataAction;
import execution.postAction.PostActionCollection;
import execution.postAction.PostActionThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of a node controller. It runs single nodes and reports their
 * execution events back to the server that spawned it.
 *
 */
public class ExecutionNodeController extends AbstractExecutionController
{
    private boolean isRunning;
    private String homeServerName;
    private int homeServerPort;
    private PostActionThread postActionThread;
    private volatile boolean acceptNodes; 

    /**
     * Initialize with the node to run, the session, and the server to report
     * back to. The session's base path is used as the local data directory.
     *
     * @param executionManager The 'Parent' Execution Manager.
     * @param executionBridge the bridge between this class and the cluster job
     * submitter
     * @param executionNode the node to run
     * @param session The session data.
     * @param homeServerName The name of the server that spawned this controller
     * @param homeServerPort The port of the server that spawned this
     * controller.
     */
    public ExecutionNodeController(ExecutionManager executionManager, ExecutionBridge executionBridge, ExecutionNode executionNode, SessionRAM session, String homeServerName, int homeServerPort, String username)
    {
        // The session is dereferenced here before the superclass null check runs, so a null
        // session fails with NullPointerException. Privilege escalation is always off, so
        // generateBasePath uses plain mkdirs under the session base path.
        super(executionManager, executionBridge, session, session.getBasepath(), false);

        if (executionNode == null)
        {
            throw new IllegalArgumentException("ExecutionNode can not be null");
        } else if (homeServerName == null)
        {
            throw new IllegalArgumentException("Server name can not be null");
        } else if (homeServerPort < 0)
        {
            // Port 0 passes; only negative ports are rejected.
            throw new IllegalArgumentException("Invalid home server port provided: " + homeServerPort);
        }

        this.homeServerName = homeServerName;
        this.homeServerPort = homeServerPort;

        // The post-action thread is created here but started only in preRun.
        postActionThread = new PostActionThread(this, session);

        super.setName("ExecutionNodeController:" + executionNode.getSessionId());

        //add a command that represents this node.
        //the scheduler will call the node's execute method.
        isRunning = true;
        // Both flags must be set before executeNode. With isRunning false the node would be
        // ignored, and with acceptNodes false it would be refused.
        acceptNodes = true; 
        executeNode(executionNode); 
    }

    /**
     * Adds a single node to the execution controller. This is a single entity.
     * The node's children are not considered for execution.
     * @param execNode The node to run
     * @return True if accepted, false if closed.
     */
    final public boolean executeNode(ExecutionNode execNode)
    {
        // A true result only means the controller was not closed. When isRunning is false, the
        // node is ignored and true is still returned.
        if (isRunning)
        {
            // Checking acceptNodes and adding under this lock pairs with executionComplete_Stage2,
            // which empties the map and closes acceptNodes under the same lock. A node therefore
            // cannot be added after shutdown has begun.
            synchronized (incompleteNodeNames)
            {
                if(acceptNodes == false)
                    return false;
                
                // Nodes are keyed by name, so a second node with the same name replaces the first.
                incompleteNodeNames.put(execNode.getName(), execNode);
            }
            submitNodeCommand(execNode);
        }
        return true; 
    }

    /**
     * When the execution of a node is complete, this method is called. This
     * method will send an event to the (parent) execution manager which will
     * update the workflow.
     *
     * @param evt The event to send.
     */
    @Override
    public void executionComplete(ExecutionCompleteEvent evt)
    {
        if (isRunning)
        {
            // Success requires all three: not aborted, a normal exit, and exit code 0.
            boolean successfulExecution = (!evt.isAborted() && evt.isExitedNormally() && evt.getExitCode() == 0);

            ExecutionNode execNode;
            synchronized (incompleteNodeNames)
            {
                execNode = incompleteNodeNames.get(evt.getNodeName());
            }
            // Only ExecutableNodes get post actions. Any other node, including an unknown name
            // that yields null, goes straight to stage 2.
            if (execNode instanceof ExecutableNode)
            {
                ExecutableNode executableNode = (ExecutableNode) execNode;

                PostActionCollection pac = new PostActionCollection(evt, executableNode);

                //Module is required to run locally, if execNode is not local, then don't do the post-process actions,
                if (!executableNode.isLocal())
                {
                    // Non-local executable nodes skip post actions and go straight to stage 2.
                    executionComplete_Stage2(evt);
                    return;
                }

                if (successfulExecution)
                {
                    //If metadata is required, we will generate metadata, and if extractData is also
                    //required we don't need to extract data (it will be done automatically).
                    if (executableNode.needsMetadata())
                    {
                        pac.addAction(new GenerateMetadataAction());
                    } else if (executableNode.needsDataExtract())
                    {
                        pac.addAction(new ExtractDataAction());
                    }                   
                }                
                postActionThread.add(pac);
            }
            else
            {
                executionComplete_Stage2(evt);
            }
        }
    }    
    
    @Override
    public void executionComplete_Stage2(ExecutionCompleteEvent evt)
    {
        boolean successfulExecution = (!evt.isAborted() && evt.isExitedNormally() && evt.getExitCode() == 0);

        int instance = evt.getInstance();

        if (isRunning)
        {
            // The event is forwarded before bookkeeping and only while running. Bookkeeping below
            // still happens after pause or stop.
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
        synchronized(incompleteNodeNames)
        {
            ExecutionNode execNode = incompleteNodeNames.get(evt.getNodeName());
            // Failed runs leave the node in the map, so the controller stays up and still accepts
            // nodes.
            if (successfulExecution)
            {
                // A PostProcessingNode is finished by a single event. An ExecutableNode is removed
                // only when setInstanceDone returns true.
                if (execNode instanceof PostProcessingNode)
                {
                    //no problem, node done.
                    incompleteNodeNames.remove(execNode.getName());
                    //if no nodes are left... shutting down
                    if(incompleteNodeNames.isEmpty())
                    {
                        //tell the execution manager to give me up...
                        executionManager.unregisterNodeController(evt.getSessionId()); 
                        //tell the scheduler that no more nodes are welcome. 
                        acceptNodes = false; 
                        
                        // Under the lock, the order is: unregister, refuse new nodes, then shut
                        // down. A concurrent executeNode waits here and then sees acceptNodes
                        // false.
                        shutdownController();
                    }                   
                }
                else
                {
                    // Any node that is not a PostProcessingNode must be an ExecutableNode; another
                    // type would throw ClassCastException.
                    ExecutableNode executableNode =  (ExecutableNode)execNode;
                    boolean isComplete = executableNode.setInstanceDone(instance); 

                    if (isComplete)
                    {                                   
                        //yay! done.                
                        incompleteNodeNames.remove(evt.getNodeName());
                        if(incompleteNodeNames.isEmpty())
                        {
                            //tell the execution manager to give me up...
                            executionManager.unregisterNodeController(evt.getSessionId()); 
                            //tell the scheduler that no more nodes are welcome. 
                            acceptNodes = false; 
                            shutdownController(); 
                        }
                    }
                }
            }
        }
    }

    /**
     * This method will send an event to the (parent) execution manager which
     * will update the workflow.
     *
     * @param evt The error event.
     */
    @Override
    public void executionError(ExecutionErrorEvent evt)
    {
        // Every event forwarder below follows the same rule: after pauseWorkflow or stopWorkflow,
        // events are dropped rather than sent to the home server.
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    /**
     * This method will send an event to the (parent) execution manager which
     * will update the workflow.
     *
     * @param evt The pause event.
     */
    @Override
    public void executionPause(ExecutionPauseEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }
    
    @Override
    public void executionInitializing(ExecutionInitializingEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    @Override
    public void executionSubmitting(ExecutionSubmittingEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    @Override
    public void executionBacklogged(ExecutionBackloggedEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    @Override
    public void executionCancelled(ExecutionCancelledEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    @Override
    public void executionQueued(ExecutionQueuedEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    @Override
    public void executionRunning(ExecutionRunningEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    @Override
    public void executionTranslated(ExecutionTranslatedEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    @Override
    public void executionTransfer(ExecutionTransferEvent evt)
    {
        if (isRunning)
        {
            executionManager.sendExecutionEvent(homeServerName, homeServerPort, evt);
        }
    }

    /**
     * Once the node is complete, this method will be called
     * @param execNode The executed node.
     */
    @Override
    public void nodeComplete(ExecutionNode execNode)
    {
        //noop
    }

    @Override
    protected void postRun()
    {
        super.postRun();
    }

    @Override
    public void setSilentPostRun(boolean silentPostRun)
    {
    }

    @Override
    protected void preRun()
    {
        super.preRun();
        // Started after the scheduler's own preRun, so post actions queued before this point wait
        // in the thread until it runs.
        postActionThread.start();
    }

    /**
     * Reset the execution of this workflow.
     */
    @Override
    public void resetWorkflow()
    {
        //noop.
    }

    @Override
    public void stopWorkflow()
    {
        // Cleared first so events raised during shutdown are not forwarded.
        isRunning = false;
        shutdownController();
    }

    @Override
    public void pauseWorkflow()
    {
        // Pause only stops event forwarding and new node submission. The scheduler and the
        // post-action thread keep running.
        isRunning = false;
    }
    
    /**
     * Guarded by its own monitor for adds and removes. Keys are node names.
     */
    private final Map<String, ExecutionNode> incompleteNodeNames = new HashMap<>();    
}
