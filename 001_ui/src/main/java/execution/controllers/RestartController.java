package execution.controllers;

import entity.EntityRequest;
import entity.dao.DependencyDAO;
import entity.dao.InstanceDAO;
import entity.dao.NodeDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.SessionRAM;

import execution.ExecutionGraph;
import execution.ExecutionManager;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.util.NodeInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.NativeCalls;

/**
 * This is a convenience class that cleanly recovers a module or instance.
 * Running this may have a drastic effect on the running workflow. Note: restart
 * and recover here are synonyms.
 *
 */
public class RestartController implements Runnable
{
    private final ExecutionGraphController executionGraphController;
    private final ExecutionGraph executionGraph;
    private final ExecutionManager executionManager;
    private List<Integer> instances;
    private final SessionRAM session;
    private final ExecutionNode restartingNode;
    private final String basepath;
    private final String username;
    private final String sessionId;
    private final boolean failedOnly; 
    
    /**
     * Create a restart controller.
     * 
     * @param executionGraphController The current execution graph controller for this session. 
     * @param executionGraph The corresponding execution graph. The node names must match.
     * @param nodeName The name of the node instance to stop / restart.
     * @param instances The instances to reset on this node, or null to reset the entire node.
     * @param failedOnly Restart only the failed instances of the node.
     */
    public RestartController(ExecutionGraphController executionGraphController, ExecutionGraph executionGraph, String nodeName, List<Integer> instances, boolean failedOnly)
    {
        this.executionGraphController = executionGraphController;
        
        // A null graph means the controller's current graph. A different graph takes the start()
        // branch instead of resubmitting.
        if(executionGraph == null)
        {
            this.executionGraph = executionGraphController.getExecutionGraph();
        } else
        {
            this.executionGraph = executionGraph;
        }
        this.executionManager = ExecutionManager.getExecutionManager();
        this.session = executionGraphController.getSession();
        this.restartingNode = this.executionGraph.getNode(nodeName);

        this.basepath = session.getBasepath();
        this.username = session.getUsername();
        this.sessionId = session.getId();
                
        // An empty list is treated like null, which means restarting the whole node. run()
        // overrides this when failedOnly is set.
        if(instances != null && instances.isEmpty())
        {
            this.instances = null; 
        }
        else
        {
            this.instances = instances; 
        }
        
        this.failedOnly = failedOnly; 
    }
        
    private void restartNode()
    {
        Set<String> resetNodes = new HashSet<>();
        
        //it must be:... 
        //restartingNode
        //restartingNode.children (names)
        //restartingNode.descendants (names)
        
        resetNodes.add(restartingNode.getName());
        // The node plus all descendants. As a set, each node reached through several paths is
        // reset only once.
        resetNodes.addAll(restartingNode.getChildrenNamesRecursive());
        
        // The node and its direct children have their files removed before resubmission; deeper
        // descendants are handled after.
        List<String> firstResetNodes = new LinkedList<>(); //used for removal of stream files.
        
        firstResetNodes.add(restartingNode.getName());        
        if(restartingNode.getChildrenNames() != null)
            firstResetNodes.addAll(restartingNode.getChildrenNames());
        
        for(String resetNodeName: resetNodes)
        {
            ExecutionNode enode = executionGraph.getNode(resetNodeName);

            //stop job and remove heartbeat entries.
            enode.stop();

            //reset child parent relationship.
            if(enode instanceof ExecutableNode)
            {
                ExecutableNode executableNode = (ExecutableNode)enode;
                
                for(ExecutionNode child: executableNode.getChildren())
                {                    
                    // Children must stop counting this parent as done, so they wait for the rerun.
                    child.unsetParentAsDone(executableNode.getName());
                }
                
                //set restarting, won't count 
                //failed modules for complete
                //calculations here.
                executableNode.setRestarting(true);    
                executableNode.resetInstanceDone();
                executableNode.resetRemoteInputParameterArguments();
            }
            
            executionGraphController.stopNode(resetNodeName);                  
            // Per node, the order is: stop the node, clear parent flags, reset in memory, stop
            // through the controller, then reset the stored node.
            NodeDAO.reset(enode.createEntityRequest());
        }

        //delete streams and output
        //only delete streams and output from parents that are completed. (won't be getting new ones)
        //delete children stream files.
        
        //also update UI (child modules).
        for(String nodeName: firstResetNodes)
        {
            removeFilesNodeRestart(nodeName);
            // Removing these leaves only deeper descendants for the second pass. With A→B→C
            // restarting A, A and B are cleaned before resubmission and C after.
            resetNodes.remove(nodeName);
        }
       
        //is the controller already running this graph?
        if(executionGraph.equals(executionGraphController.getExecutionGraph()))
        {
            //-> these modules are now ready to run again.
            //   any modules listening to the outputs of these modules
            //   should receive this event and regenerate listening ports/threads
            //   and wait for restart again.
            List<ExecutionNode> nlist = new LinkedList<>();
            nlist.add(restartingNode);

            //submit will check parents for completion, and only start if they are done.
            //this node will probably be complete, (or at least some of its inputs), 
            //so it the node needs to restart. 
            //Other nodes may be ready too. (since only this nodes completes were counted)
            executionGraphController.submitNodes(nlist);

            // A status update for the whole session is sent only on the resubmit branch.
            executionManager.sendStatusUpdate(session.getId());
        }
        else
        {
            //-> submit nodes automatically.
            executionGraphController.start();
        }
        
        // Files of deeper descendants are deleted after the node has been resubmitted or the
        // controller started.
        for(String resetNodeName: resetNodes)
        {
            removeFilesNodeRestart(resetNodeName);
        }        
    }
    
    private void removeFilesNodeRestart(String resetNodeName)
    {
        ExecutionNode enode = executionGraph.getNode(resetNodeName);       
        if(enode instanceof ExecutableNode)
        {
            ExecutableNode execNode = (ExecutableNode)enode;
            try
            {
                //delete all output files associated with this node.
                deleteOutputFiles(resetNodeName);                            
                deleteStreamFiles(resetNodeName, null);
            }
            finally
            {
                // setRestarted runs even if a deletion throws.
                execNode.setRestarted(true);
            }
        }                        
        
        //update the ui
        List<String> nodeList = new ArrayList<>(); 
        nodeList.add(resetNodeName);
        // The UI is notified for every node, including non-executable ones whose files are not
        // touched.
        executionManager.sendRestartResponseUpdate(sessionId, nodeList);
        
        executionManager.sendStatusUpdate(enode.createEntityRequest());                    
    }
    
    private void resetInstances(Set<NodeInstance> restartNodeInstances)
    {
        List<NodeInstance> sortedNIs = new LinkedList<>(); 
        sortedNIs.addAll(restartNodeInstances); 
        
        // Instances are processed in NodeInstance's natural order.
        Collections.sort(sortedNIs);
        
        Set<String> processedNodes = new HashSet<>();
        
        for(NodeInstance ni: sortedNIs)
        {
            ExecutionNode eNode = executionGraph.getNode(ni.getNode());
            EntityRequest eReq = eNode.createEntityRequest(ni.getInstance(), 1); 

            InstanceRAM instance = InstanceDAO.get(eReq, false);

            if (instance != null && instance instanceof ConcreteInstanceRAM)
            {
                ConcreteInstanceRAM concreteInstance = (ConcreteInstanceRAM) instance;
                
                //if no time to complete, then it is either never ran, cancelled, or still running/queued.
                if (concreteInstance.getTime_completed() == 0
                        && (concreteInstance.getTime_started() > 0
                        || concreteInstance.getTime_queued() > 0))
                {                    
                    executionGraphController.stopJob(concreteInstance.getJobId());
                }

                //must reset these values to indicate a reset.
                InstanceDAO.deleteOutputFiles(eReq, session.getUsername(), instance.getId());
                InstanceDAO.reset(eReq);
            }
            
            if(eNode instanceof ExecutableNode)
            {
                //ensure instance is unset.
                ((ExecutableNode)eNode).resetInstanceDone(ni.getInstance()); 
            }
                       
            // Node-level reset happens once per node, however many of its instances are listed.
            // Instance-level reset above runs for every instance.
            if(!processedNodes.contains(ni.getNode()))
            {
                //put in incomplete if not there.
                executionGraphController.incompleteNodes.add(ni.getNode());
                executionGraphController.runningNodes.remove(ni.getNode());

                eNode.stop();

                //will make the node re-initialize its required remote ports etc..
                if(eNode instanceof ExecutableNode)
                {
                    ExecutableNode execNode = (ExecutableNode)eNode; 

                    execNode.setRestarted(true); 
                    execNode.resetInstanceDone(ni.getInstance()); 
                }

                processedNodes.add(ni.getNode());
            }

        }
    }
    
    private void mapModuleInstances(Set<NodeInstance> nodeInstances, Map<String, List<Integer>> moduleInstances)
    {
        for(NodeInstance ni: nodeInstances)
        {
            ExecutionNode enode = executionGraph.getNode(ni.getNode());

            if(enode instanceof ExecutableNode)
            {
                ExecutableNode execNode = (ExecutableNode)enode; 
                // Every node touched, whether the restarting node or a dependent, is marked
                // restarting.
                execNode.setRestarting(true); 
            }


            List<Integer> instanceList = moduleInstances.get(ni.getNode());
            if (instanceList == null)
            {
                instanceList = new LinkedList<>();
            }

            if (!instanceList.contains(ni.getInstance()))
            {
                instanceList.add(ni.getInstance());
            }

            moduleInstances.put(ni.getNode(), instanceList); 
        }
    }

    private void restartInstances()
    {
        Set<NodeInstance> currentNodeInstances = new HashSet<>();
        Set<NodeInstance> dependentInstances = new HashSet<>();
        Map<String, List<Integer>> moduleInstances = new HashMap<>();

        List<Integer> list = new LinkedList<>();
        // instances is non-null here, because run() calls this only when it is set.
        list.addAll(instances);

        moduleInstances.put(restartingNode.getName(), list);

        EntityRequest eReq = restartingNode.createEntityRequest();

        for (int instance : instances)
        {
            // One request is reused, and its instance field is overwritten before each dependency
            // lookup.
            eReq.instance = instance;
            dependentInstances.addAll(DependencyDAO.getInstanceDependents(eReq, 1));
            currentNodeInstances.add(new NodeInstance(restartingNode.getName(), restartingNode.getNodeType(), instance, 0));
        }

        mapModuleInstances(currentNodeInstances, moduleInstances); 
        mapModuleInstances(dependentInstances, moduleInstances);
        
        // The restarting node's own instances are reset before their dependents.
        resetInstances(currentNodeInstances);
        resetInstances(dependentInstances); 

        //Delete streams
        removeFilesInstanceRestart(currentNodeInstances);         
                
        executionManager.sendRestartInstanceResponseUpdate(session.getId(), moduleInstances);

        //is the controller already running this graph?
        if (executionGraph.equals(executionGraphController.getExecutionGraph()))
        {
            //-> these modules are now ready to run again.
            //   any modules listening to the outputs of these modules
            //   should receive this event and regenerate listening ports/threads
            //   and wait for restart again.
            List<ExecutionNode> nlist = new LinkedList<>();
            nlist.add(restartingNode);

            //submit will check parents for completion, and only start if they are done.
            //this node will probably be complete, (or at least some of its inputs), 
            //so it the node needs to restart. 
            //Other nodes may be ready too. (since only this nodes completes were counted)
            executionGraphController.submitNodes(nlist);

            executionManager.sendStatusUpdate(session.getId());
        } else
        {
            //-> submit nodes automatically.
            executionGraphController.start();
        }
        
        //delete remaining streams
        removeFilesInstanceRestart(dependentInstances);
        
    }
    
    private void removeFilesInstanceRestart(Set<NodeInstance> nodeInstances)
    {
        for(NodeInstance ni: nodeInstances)
        {            
            deleteStreamFiles(ni.getNode(), ni.getInstance());
            
            ExecutionNode enode = executionGraph.getNode(ni.getNode());
            
            if(enode instanceof ExecutableNode)
            {
                ExecutableNode execNode = (ExecutableNode)enode;                 
                execNode.setRestarted(true); 
            }
        }        
    }
    
    @Override
    public void run()
    {   
        if(failedOnly) // restart all failed instances of this module
        {
            // failedOnly replaces any list passed in. If no instance matches, instances stays
            // empty rather than null, so restartInstances resets nothing but still resubmits the
            // node.
            instances = new LinkedList<>(); 
            EntityRequest eReq = restartingNode.createEntityRequest(); 
            eReq.state = 4; 
            
            for(InstanceRAM ins: InstanceDAO.getInstances(eReq, false))
            {
               instances.add(ins.getNumber()); 
            }                
        }
        
        
        // Null means every instance, so the whole node and its descendants are restarted.
        if (this.instances == null)
        {
            restartNode();
        } else
        {
            restartInstances();
        }
    }
    
    private void deleteStreamFiles(String nodeId, Integer instance)
    {
        // Without a base path, nothing is deleted.
        if (basepath == null)
        {
            return;
        }

        StringBuilder delSB = new StringBuilder();
        String instanceStr = "*"; 
        
        if(instance != null)
        {
            instanceStr = String.valueOf(instance) + ".*"; 
        }

        // With basepath "/s/", node "N" and instance 3, the pattern is "/s/streams/N_3.*". A null
        // instance gives "/s/streams/N_*".
        String streampath = basepath + "streams" + File.separator + nodeId + "_" + instanceStr;
        delSB.append(streampath).append(" ");        
        NativeCalls.deleteFileSync(delSB.toString(), username);
    }
    
    private void deleteOutputFiles(String nodeId)
    {
        if (basepath == null)
        {
            return;
        }

        StringBuilder delSB = new StringBuilder();
        
        // With basepath "/s/" and node "N", the pattern is "/s/N.*". basepath must end with a
        // separator.
        String streampath = basepath + nodeId + ".*";
        delSB.append(streampath).append(" ");
        NativeCalls.deleteFileSync(delSB.toString(), username);
    }
}
