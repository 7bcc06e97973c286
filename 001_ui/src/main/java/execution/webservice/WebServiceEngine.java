/*
 * Turns a web-service node into queued work: execute looks up the node's instances by state,
 * reports any already finished, announces the rest as initializing through the listener, and
 * queues a single WebServiceExecuteNodeCommand for the whole node. The continueToRun flag, cleared
 * by shutdown and read by isRunning, stops new instances from being announced or queued once it is
 * false.
 */
package execution.webservice;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.ram.InstanceRAM;

import execution.AbstractScheduler;
import execution.command.WebServiceExecuteNodeCommand;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionInitializingEvent;
import execution.event.ExecutionListener;
import execution.node.ExecutableNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WebServiceEngine acts as the execution of web service node types (SOAP
 * or RESTful).
 */
public class WebServiceEngine extends AbstractScheduler  {

	private boolean continueToRun;
	private ExecutionListener executionListener;
	
	public WebServiceEngine(ExecutionListener executionListener, boolean privilegeEscalation) {
		if (executionListener == null) {
            throw new IllegalArgumentException("ExecutionListener can not be null");
        }

        this.continueToRun = true;
        this.executionListener = executionListener;
        this.setName("WebServiceEngine");
	}

	/**
	 * Listener calls come in this order: nodeComplete when the lookup yields null, otherwise
	 * executionComplete for finished instances, then executionInitializing, and then the command
	 * is put on the scheduler queue.
	 */
	public void execute(ExecutableNode node) {
        try {
            boolean executeNeeded = false;
            EntityRequest eReq = node.createEntityRequest();
            // not completed instances
            eReq.state = 51;
            List<InstanceRAM> instances = InstanceDAO.getInstances(eReq, false);
            
            // no more work to be done
            if (instances == null) {
                executionListener.nodeComplete(node);
                return;
            }
            
            // in case some instances have already completed
            int cardinality = node.getCardinality();
            int notCompletedSize = instances.size();
            // Fewer open instances than the node's cardinality means some may already be finished;
            // cardinality 5 with 3 open looks up the completed ones, and finding instances 1 and 2
            // reports both in one executionComplete event.
            if (cardinality > notCompletedSize) {
                // completed instances
                eReq.state = 50;
                List<InstanceRAM> completedInstances = InstanceDAO.getInstances(eReq, false);
                
                List<Integer> completedInstanceNumbers = new LinkedList<Integer>();
                for(InstanceRAM instance:completedInstances) completedInstanceNumbers.add(instance.getNumber());
                
                if(!completedInstanceNumbers.isEmpty()) {
                    ExecutionCompleteEvent evt = new ExecutionCompleteEvent(node.getName(), node.getNodeType(), node.getSessionId(), completedInstanceNumbers);
                    executionListener.executionComplete(evt);
                }
                else{
                    // When neither lookup found anything, the request is repeated with no state
                    // filter so the loop below still has instances to announce, whatever state
                    // they are in.
                    if (completedInstances.isEmpty() && instances.isEmpty()) {
                        // neither completed nor not completed instances found, so fetch instances in any state
                        eReq.state = null;
                        instances = InstanceDAO.getInstances(eReq, false);
                                         
                    }
                }
            }
            
            List<Integer> initializingInstances = new ArrayList<Integer>();

            String nodeName = node.getName();
            String sessionId = node.getSessionId();

            for (InstanceRAM instance : instances) {
                // A shutdown during the loop cancels queuing, but numbers already collected are
                // still sent in the initializing event below.
                if (!continueToRun) {
                    executeNeeded = false;
                    break;
                }

                initializingInstances.add(instance.getNumber());
                executeNeeded = true;
            }
            
            if (!initializingInstances.isEmpty()) {
                ExecutionInitializingEvent evt = new ExecutionInitializingEvent(nodeName, node.getNodeType(), sessionId, initializingInstances);
                executionListener.executionInitializing(evt);
            }
            
            if (executeNeeded) {
                // One command covers all instances of the node; -1 is passed through unchanged as
                // the command's last argument.
                putCommand(new WebServiceExecuteNodeCommand(node, this, executionListener, -1));
            }
        } catch(InterruptedException ex) {
            // putCommand may throw InterruptedException; the node is then reported as failed to
            // the listener and logged, and nothing is queued.
            ExecutionErrorEvent event = new ExecutionErrorEvent(node.getName(), node.getNodeType(), node.getSessionId());
            event.setError("Interrupted while trying to put WebServiceExecuteNodeCommand for " + node.getName(), ex);
            this.executionListener.executionError(event);
            logger.log(Level.SEVERE, "Interrupted while trying to put WebServiceExecuteNodeCommand for " + node.getName(), ex);
        }
	}

    public void removeJobsByNode(String nodeName) {
        // TODO: implement this
    }

	/**
	 * Clears the flag whether or not isPause is set, so a pause and a stop behave alike here.
	 */
	public void shutdown(boolean isPause) {
        this.continueToRun = false;
	}

    @Override
	public boolean isRunning() {
        return this.continueToRun;
	}

	private static final Logger logger = Logger.getLogger(WebServiceEngine.class.getName());
}
