package execution.controllers;

import data.URL;
import data.module.ConditionalModule;
import data.module.DataModule;
import data.module.ViewerModule;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.NodeDAO;
import entity.dao.SessionDAO;
import entity.ram.InstanceRAM;
import entity.ram.SessionRAM;

import execution.ExecutionBridge;
import execution.ExecutionGraph;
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
import execution.event.TransferListener;
import execution.node.ExecutableNode;
import execution.node.ExecutionNode;
import execution.node.FileTransferNode;
import execution.node.PostProcessingNode;
import execution.postAction.ExtractDataAction;
import execution.postAction.GenerateMetadataAction;
import execution.postAction.GenerateProvenanceAction;
import execution.postAction.PostActionCollection;
import execution.postAction.PostActionThread;
import execution.status.ExecutionError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import server.ServerManager;

import translation.ParameterArgument;
import translation.Translator;
import translation.UnableToTranslateException;

/**
 * Runs the whole execution graph of one session on this server. It translates the graph, starts
 * each node once all its parents are done, records every event of the engines in the database
 * (SESSIONS, NODES, INSTANCES_*), hands the outputs of a finished node to the nodes connected to
 * it, and ends when no node is left.
 */
public class ExecutionGraphController extends AbstractExecutionController
{
    private static final Logger logger = Logger.getLogger(ExecutionGraphController.class.getName());

    /** Maximum length of an error stream kept as the error of a failed instance. */
    private static final int MAX_ERROR_LENGTH = 8000;

    private final ExecutionGraph executionGraph;
    private final Translator translator = new Translator();
    private final PostActionThread postActionThread;
    private volatile boolean isRunning;
    private volatile boolean silentPostRun;
    private final Object completionLock = new Object();

    /**
     * Names of the nodes not yet done; RestartController puts nodes back.
     */
    final Set<String> incompleteNodes = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Names of the nodes started and not yet done.
     */
    final Set<String> runningNodes = Collections.synchronizedSet(new HashSet<String>());

    /**
     * @param executionManager the manager that owns this controller
     * @param executionBridge the engines to run the nodes on; its listener is set to this
     * controller
     * @param session the session; its base path must be set
     * @param executionGraph the flattened workflow
     * @param cacheDir directory under which session directories are made
     * @param usePrivelegeEscalation make directories and run jobs as the session's user
     */
    public ExecutionGraphController(ExecutionManager executionManager, ExecutionBridge executionBridge, SessionRAM session,
            ExecutionGraph executionGraph, String cacheDir, boolean usePrivelegeEscalation)
    {
        super(executionManager, executionBridge, session, cacheDir, usePrivelegeEscalation);
        if (executionGraph == null)
        {
            throw new IllegalArgumentException("ExecutionGraph can not be null");
        }
        this.executionGraph = executionGraph;
        executionBridge.setExecutionListener(this);
        postActionThread = new PostActionThread(this, session);
        isRunning = true;
        setName("ExecutionGraphController:" + session.getId());
    }

    public ExecutionGraph getExecutionGraph()
    {
        return executionGraph;
    }

    public SessionRAM getSession()
    {
        return session;
    }

    @Override
    protected void preRun()
    {
        super.preRun();
        postActionThread.start();
        beginExecution();
    }

    /**
     * Translates the graph, records its nodes and starts the nodes that have no parents. Nodes
     * already done in an earlier run of the session (resume) are passed over.
     */
    private void beginExecution()
    {
        for (ExecutionNode node : executionGraph.getNodes())
        {
            node.setUsername(getUsername());
            node.setBasePath(session.getBasepath());
        }
        try
        {
            translator.translate(executionGraph);
        } catch (UnableToTranslateException ex)
        {
            logger.log(Level.WARNING, "Unable to translate session " + session.getId(), ex);
            failWorkflow("Unable to translate the workflow", ex.getCause() != null ? ex.getCause() : ex);
            executionManager.sendUnableToTranslate(session.getId());
            return;
        }
        linkConnectedNodes();

        for (ExecutionNode node : executionGraph.breadthFirstSort())
        {
            NodeDAO.insert(node, null);
            incompleteNodes.add(node.getName());
        }
        session.setNumNodes(incompleteNodes.size());

        List<ExecutionNode> roots = new LinkedList<>();
        for (ExecutionNode node : executionGraph.breadthFirstSort())
        {
            if (node.getParents().isEmpty())
            {
                roots.add(node);
            }
        }
        if (roots.isEmpty())
        {
            workflowComplete();
            return;
        }
        submitNodes(roots);
        executionManager.sendStatusUpdate(session.getId());
    }

    /**
     * Adds an edge for every recorded connection between nodes, so a node never starts before the
     * nodes it takes its inputs from.
     */
    private void linkConnectedNodes()
    {
        for (ExecutionNode node : executionGraph.getNodes())
        {
            if (!(node instanceof ExecutableNode))
            {
                continue;
            }
            for (Parameter p : ((ExecutableNode) node).getParameters())
            {
                if (p.isInput())
                {
                    continue;
                }
                for (String[] mapping : executionGraph.getConnectionMappings(p.getID()))
                {
                    ExecutionNode child = executionGraph.getNode(mapping[0]);
                    if (child != null && child != node)
                    {
                        executionGraph.addEdge(node, child);
                    }
                }
            }
        }
    }

    /**
     * Starts the given nodes that are still to run, are not running, and whose parents are all
     * done. A node all of whose parents failed or were cancelled is cancelled instead.
     */
    public void submitNodes(List<ExecutionNode> nodes)
    {
        for (ExecutionNode node : nodes)
        {
            if (!isRunning || !incompleteNodes.contains(node.getName()) || !node.isAllParentsDone())
            {
                continue;
            }
            if (!runningNodes.add(node.getName()))
            {
                continue;
            }
            if (node.shouldNodeBeCancelled())
            {
                cancelNode(node);
                continue;
            }
            try
            {
                startNode(node);
            } catch (Exception ex)
            {
                logger.log(Level.SEVERE, "Unable to start node " + node.getName() + " of session " + session.getId(), ex);
                ExecutionErrorEvent evt = new ExecutionErrorEvent(node.getName(), node.getNodeType(), session.getId());
                evt.setError("Unable to start " + node.getName(), ex);
                executionError(evt);
            }
        }
    }

    private void startNode(ExecutionNode node) throws UnableToTranslateException
    {
        node.setUsername(getUsername());
        if (node.getBasePath() == null)
        {
            node.setBasePath(session.getBasepath());
        }
        node.setStarted(true);
        if (node instanceof PostProcessingNode)
        {
            submitNodeCommand(node);
            return;
        }
        ExecutableNode execNode = (ExecutableNode) node;
        if (execNode.getModule() instanceof DataModule && !((DataModule) execNode.getModule()).needsStaging())
        {
            // A data source has nothing to run: its values went to the nodes it feeds when they
            // were translated. Those on the client are first copied here.
            if (!stageClientFiles(execNode))
            {
                nodeDone(execNode);
            }
            return;
        }
        // A viewer on the client ("$client") is run there, on copies of its files sent first.
        FileTransferNode viewerCopy = (execNode.getModule() instanceof ViewerModule
                && URL.CLIENT.equals(execNode.getHostName())) ? copyToClient(execNode) : null;

        translator.translate(execNode);
        EntityRequest eReq = execNode.createEntityRequest();
        NodeDAO.setCardinality(eReq, execNode.getCardinality());

        if (execNode.getModule() instanceof ConditionalModule)
        {
            // translateConditional records each instance's result in the instance rows made here
            if (InstanceDAO.getNumInstances(eReq) == 0)
            {
                InstanceDAO.insertInstances(eReq, execNode.getCommands());
                session.setNumInstances(session.getNumInstances() + execNode.getCardinality());
                SessionDAO.setNumInstances(session.getId(), session.getNumInstances());
            }
            translator.translateConditional(execNode, this);
            return;
        }

        // Instances recorded by an earlier run of the session are kept (resume).
        if (InstanceDAO.getNumInstances(eReq) == 0)
        {
            InstanceDAO.insertInstances(eReq, execNode.getCommands());
            session.setNumInstances(session.getNumInstances() + execNode.getCardinality());
            SessionDAO.setNumInstances(session.getId(), session.getNumInstances());
            // The files each instance will write, for output queries of clients.
            for (Map.Entry<String, List<ParameterArgument>> e : execNode.getOutputArguments().entrySet())
            {
                List<URL> urls = new LinkedList<>();
                for (ParameterArgument pa : e.getValue())
                {
                    if (pa.isURL())
                    {
                        urls.add(pa.getURL());
                    }
                }
                if (!urls.isEmpty() && urls.size() == e.getValue().size())
                {
                    NodeDAO.setOutputURLs(execNode, e.getKey(), urls);
                }
            }
        } else
        {
            // A resumed node whose instances all finished before is not run again.
            EntityRequest finishedReq = execNode.createEntityRequest();
            finishedReq.state = 50;
            List<InstanceRAM> finished = InstanceDAO.getInstances(finishedReq, false);
            for (InstanceRAM instance : finished)
            {
                execNode.setInstanceDone(instance.getNumber());
            }
            if (!finished.isEmpty() && execNode.isComplete())
            {
                nodeDone(execNode);
                return;
            }
        }
        executionTranslated(new ExecutionTranslatedEvent(execNode, execNode.getBasePath()));
        if (execNode.isCancelled())
        {
            cancelNode(execNode);
            return;
        }
        submitNodeCommand(viewerCopy != null ? viewerCopy : execNode);
    }

    /**
     * Points the viewer's inputs at copies on the client (under viewer_SESSION in the folder the
     * client runs in) and returns the FileTransferNode, of the viewer's name, that sends them;
     * once they are there, each instance of the viewer is complete, and the client starts its
     * command (the viewer program and the files).
     */
    private FileTransferNode copyToClient(final ExecutableNode viewer)
    {
        List<ParameterArgument> sources = new LinkedList<>();
        List<ParameterArgument> destinations = new LinkedList<>();
        for (Parameter p : viewer.getParameters())
        {
            List<ParameterArgument> args = p.isInput() ? viewer.getParameterArguments(p.getID()) : null;
            for (ParameterArgument pa : (args == null) ? new LinkedList<ParameterArgument>() : args)
            {
                if (pa.isURL() && !URL.CLIENT.equals(pa.getURL().getHost()))
                {
                    URL copy = pa.getURL().clone();
                    copy.setHost(URL.CLIENT);
                    copy.setPath("viewer_" + viewer.getSessionId() + pa.getURL().getPath());
                    sources.add(new ParameterArgument(pa.getURL(), pa.getParameterId(), pa.getParameterType()));
                    destinations.add(new ParameterArgument(copy, pa.getParameterId(), pa.getParameterType()));
                    pa.setURL(copy.clone());
                }
            }
        }
        if (sources.isEmpty())
        {
            return null;
        }
        FileTransferNode copy = new FileTransferNode(viewer.getName(), executionGraph, sources, destinations,
                new TransferListener()
                {
                    public void transferCompleted()
                    {
                        for (int i = 1; i <= viewer.getCardinality(); i++)
                        {
                            ExecutionCompleteEvent evt = new ExecutionCompleteEvent(viewer.getName(), viewer.getNodeType(),
                                    viewer.getSessionId(), i, 0);
                            evt.setAborted(false);
                            evt.setExitedNormally(true);
                            evt.setCustomStartTime(System.currentTimeMillis());
                            executionComplete(evt);
                        }
                    }
                }, false, true);
        copy.setNodeType(viewer.getNodeType());
        return copy;
    }

    /**
     * Points the inputs the data source gave its children at the client ("$client") to copies in
     * an upload directory of this server, and copies the files there with a FileTransferNode of
     * the source's name (its progress and errors are the source's); the source is done when they
     * have all arrived.
     *
     * @return false when the source gave no file on the client
     */
    private boolean stageClientFiles(final ExecutableNode source)
    {
        List<ParameterArgument> sources = new LinkedList<>();
        List<ParameterArgument> destinations = new LinkedList<>();
        Map<URL, URL> copies = new HashMap<>();
        String uploadDir = null;
        for (ExecutionNode child : source.getChildren())
        {
            if (!(child instanceof ExecutableNode))
            {
                continue;
            }
            ExecutableNode c = (ExecutableNode) child;
            for (Parameter p : c.getParameters())
            {
                List<ParameterArgument> args = p.isInput() ? c.getParameterArguments(p.getID()) : null;
                for (ParameterArgument pa : (args == null) ? new LinkedList<ParameterArgument>() : args)
                {
                    if (!pa.isURL() || !URL.CLIENT.equals(pa.getURL().getHost()))
                    {
                        continue;
                    }
                    URL copy = copies.get(pa.getURL());
                    if (copy == null)
                    {
                        if (uploadDir == null)
                        {
                            uploadDir = ServerManager.getServerManager().getLocalUploadDir(getUsername(), source.getName());
                        }
                        copy = pa.getURL().clone();
                        copy.setHost(c.getHostName());
                        copy.setPort(c.getPort());
                        copy.setPath(uploadDir + pa.getURL().getPath());
                        copies.put(pa.getURL(), copy);
                        sources.add(new ParameterArgument(pa.getURL(), pa.getParameterId(), pa.getParameterType()));
                        destinations.add(new ParameterArgument(copy, pa.getParameterId(), pa.getParameterType()));
                    }
                    pa.setURL(copy.clone());
                }
            }
        }
        if (sources.isEmpty())
        {
            return false;
        }
        FileTransferNode upload = new FileTransferNode(source.getName(), executionGraph, sources, destinations,
                new TransferListener()
                {
                    public void transferCompleted()
                    {
                        nodeComplete(source);
                    }
                }, false, false);
        upload.setNodeType(source.getNodeType());
        submitNodeCommand(upload);
        return true;
    }

    /**
     * Marks the node and all its instances not yet finished as cancelled, then treats it as done
     * so that its children are considered (and cancelled in turn).
     */
    private void cancelNode(ExecutionNode node)
    {
        node.setCancelled(true);
        EntityRequest eReq = node.createEntityRequest();
        NodeDAO.setCancelled(eReq, true);
        if (node instanceof ExecutableNode)
        {
            List<Integer> instances = new LinkedList<>();
            for (int i = 1; i <= ((ExecutableNode) node).getCardinality(); i++)
            {
                instances.add(i);
            }
            if (InstanceDAO.getNumInstances(eReq) > 0)
            {
                InstanceDAO.setCancelled(eReq, instances, System.currentTimeMillis());
            }
        }
        executionManager.sendStatusUpdate(eReq);
        nodeDone(node);
    }

    /**
     * The node has finished: its outputs go to the nodes connected to it, its children learn that
     * it is done, and those ready are started. The workflow ends with its last node.
     */
    private void nodeDone(ExecutionNode node)
    {
        if (!incompleteNodes.remove(node.getName()))
        {
            return;
        }
        runningNodes.remove(node.getName());

        if (node instanceof ExecutableNode)
        {
            passOutputs((ExecutableNode) node);
        }
        List<ExecutionNode> children = node.getChildren();
        for (ExecutionNode child : children)
        {
            child.setParentAsDone(node.getName());
        }
        executionManager.sendStatusUpdate(node.createEntityRequest());
        submitNodes(children);

        if (incompleteNodes.isEmpty())
        {
            workflowComplete();
        }
    }

    /**
     * Gives the arguments of each output parameter of the node to the parameters connected to it.
     */
    private void passOutputs(ExecutableNode node)
    {
        for (Map.Entry<String, List<ParameterArgument>> e : node.getOutputArguments().entrySet())
        {
            List<ParameterArgument> outputs = e.getValue();
            for (String[] mapping : executionGraph.getConnectionMappings(e.getKey()))
            {
                ExecutionNode target = executionGraph.getNode(mapping[0]);
                if (target instanceof PostProcessingNode)
                {
                    ((PostProcessingNode) target).addParameterArguments(outputs);
                } else if (target instanceof ExecutableNode && mapping[1] != null && mapping[1].length() > 0)
                {
                    ExecutableNode child = (ExecutableNode) target;
                    int index = 0;
                    for (ParameterArgument output : outputs)
                    {
                        index++;
                        ParameterArgument input = output.isURL()
                                ? new ParameterArgument(output.getURL().clone(), mapping[1], output.getParameterType())
                                : new ParameterArgument(output.getString(), mapping[1], output.getParameterType());
                        input.setFiletype(output.getFiletype());
                        if (output.getMetadataURL() != null)
                        {
                            input.setMetadataURL(output.getMetadataURL().clone());
                        }
                        // Output i of a node with cardinality n comes from instance ((i-1) mod n)+1.
                        input.setPredecessor(node.getName(), ((index - 1) % Math.max(1, node.getCardinality())) + 1);
                        child.addInputArgument(input);
                    }
                }
            }
        }
    }

    private void workflowComplete()
    {
        synchronized (completionLock)
        {
            if (!isRunning)
            {
                return;
            }
            isRunning = false;
        }
        long now = System.currentTimeMillis();
        session.setTime_completed(now);
        SessionDAO.event_completed(session.getId());
        logger.log(Level.INFO, "Session {0} completed", session.getId());
        executionManager.sendStatusUpdate(session.getId());
        executionManager.workflowFinished(session.getId());
        shutdownController();
    }

    /**
     * The workflow can't run at all: the error is recorded on its nodes and the session ends.
     */
    private void failWorkflow(String message, Throwable cause)
    {
        StringBuilder trace = new StringBuilder(String.valueOf(cause));
        for (StackTraceElement el : cause.getStackTrace())
        {
            trace.append("\n\tat ").append(el);
        }
        ExecutionError error = new ExecutionError(message + ": " + cause.getMessage(), trace.toString());
        for (ExecutionNode node : executionGraph.getNodes())
        {
            NodeDAO.insert(node, null);
            NodeDAO.addError(node.createEntityRequest(), error);
        }
        workflowComplete();
    }

    private ExecutionNode getNode(String name)
    {
        return executionGraph.getNode(name);
    }

    /**
     * Instance i of the node has finished (well or not); the node is done with its last instance.
     */
    private void instanceFinished(ExecutionNode node, int instance)
    {
        if (node instanceof ExecutableNode)
        {
            if (((ExecutableNode) node).setInstanceDone(instance))
            {
                nodeDone(node);
            } else
            {
                executionManager.sendStatusUpdate(node.createEntityRequest(instance, 1));
            }
        } else if (node != null)
        {
            nodeDone(node);
        }
    }

    @Override
    public void executionError(ExecutionErrorEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node == null)
        {
            return;
        }
        ExecutionError error = evt.getExecutionError();
        if (error == null)
        {
            error = new ExecutionError("Unknown error", "");
        }
        if (evt.getInstance() > 0)
        {
            EntityRequest eReq = node.createEntityRequest(evt.getInstance(), 1);
            InstanceDAO.addError(eReq, error);
            if (evt.getContinueToRun())
            {
                return;
            }
            // The instance will not run: it ends as failed.
            InstanceDAO.setComplete(eReq, -1, System.currentTimeMillis());
            if (isRunning)
            {
                instanceFinished(node, evt.getInstance());
            }
        } else
        {
            NodeDAO.addError(node.createEntityRequest(), error);
            if (evt.getContinueToRun())
            {
                return;
            }
            if (node instanceof ExecutableNode && InstanceDAO.getNumInstances(node.createEntityRequest()) > 0)
            {
                EntityRequest eReq = node.createEntityRequest();
                eReq.state = 51;
                for (InstanceRAM instance : InstanceDAO.getInstances(eReq, false))
                {
                    InstanceDAO.setComplete(node.createEntityRequest(instance.getNumber(), 1), -1, System.currentTimeMillis());
                }
            }
            if (isRunning)
            {
                nodeDone(node);
            }
        }
    }

    @Override
    public void executionComplete(ExecutionCompleteEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        boolean successful = !evt.isAborted() && evt.isExitedNormally() && evt.getExitCode() == 0;
        if (node instanceof ExecutableNode && successful && evt.getInstance() > 0)
        {
            ExecutableNode execNode = (ExecutableNode) node;
            PostActionCollection pac = new PostActionCollection(evt, execNode);
            if (evt.needsMetadata() && execNode.needsMetadata())
            {
                pac.addAction(new GenerateMetadataAction());
            } else if (execNode.needsDataExtract())
            {
                pac.addAction(new ExtractDataAction());
            }
            if (evt.needsProvenances() && execNode.needsProvenance())
            {
                pac.addAction(new GenerateProvenanceAction());
            }
            postActionThread.add(pac);
        } else
        {
            executionComplete_Stage2(evt);
        }
    }

    @Override
    public void executionComplete_Stage2(ExecutionCompleteEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node == null)
        {
            return;
        }
        List<Integer> instances = new LinkedList<>();
        if (evt.getInstance() >= 0)
        {
            instances.add(evt.getInstance());
        }
        instances.addAll(evt.getInstances());

        for (int instance : instances)
        {
            if (node instanceof ExecutableNode && instance > 0 && evt.needsDBUpdate())
            {
                recordCompletion((ExecutableNode) node, instance, evt);
            }
            if (!isRunning)
            {
                continue;
            }
            if (node instanceof ExecutableNode)
            {
                instanceFinished(node, instance);
            } else
            {
                nodeDone(node);
            }
        }
    }

    /**
     * Writes the end of the instance to the database. A failed instance gets its error stream
     * as its error.
     */
    private void recordCompletion(ExecutableNode node, int instance, ExecutionCompleteEvent evt)
    {
        EntityRequest eReq = node.createEntityRequest(instance, 1);
        if (evt.getCustomStartTime() > 0 && InstanceDAO.getTime_started(eReq) == 0)
        {
            InstanceDAO.setTime_started(eReq, evt.getCustomStartTime());
        }
        int exitCode = evt.isAborted() ? -1 : evt.getExitCode();
        InstanceDAO.setComplete(eReq, exitCode, evt.getEventTime());
        if (exitCode != 0 && node.getModule() != null && !(node.getModule() instanceof ConditionalModule))
        {
            String message = evt.isAborted() ? node.getName() + " #" + instance + " was aborted"
                    : node.getName() + " #" + instance + " exited with code " + exitCode;
            InstanceDAO.addError(eReq, new ExecutionError(message, readErrorStream(node, instance)));
        }
    }

    private String readErrorStream(ExecutableNode node, int instance)
    {
        File errorFile = new File(node.getBasePath() + "streams" + File.separator + node.getName() + "_" + instance + ".error");
        try
        {
            if (!errorFile.isFile())
            {
                return "";
            }
            String text = new String(Files.readAllBytes(errorFile.toPath()), StandardCharsets.UTF_8);
            return (text.length() > MAX_ERROR_LENGTH) ? text.substring(text.length() - MAX_ERROR_LENGTH) : text;
        } catch (Exception ex)
        {
            return "";
        }
    }

    @Override
    public void executionPause(ExecutionPauseEvent evt)
    {
        executionManager.sendStatusUpdate(session.getId());
    }

    @Override
    public void executionInitializing(ExecutionInitializingEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node != null)
        {
            InstanceDAO.setInitialized(node.createEntityRequest(), evt.getInstances(), evt.getEventTime());
            executionManager.sendStatusUpdate(node.createEntityRequest());
        }
    }

    @Override
    public void executionSubmitting(ExecutionSubmittingEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node != null)
        {
            InstanceDAO.setSubmitted(node.createEntityRequest(), evt.getInstances(), evt.getEventTime());
            executionManager.sendStatusUpdate(node.createEntityRequest(evt.getInstance(), 1));
        }
    }

    @Override
    public void executionBacklogged(ExecutionBackloggedEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node != null)
        {
            InstanceDAO.setBacklogged(node.createEntityRequest(), evt.getEventTime());
            executionManager.sendStatusUpdate(node.createEntityRequest());
        }
    }

    @Override
    public void executionCancelled(ExecutionCancelledEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node == null)
        {
            return;
        }
        EntityRequest eReq = node.createEntityRequest();
        if (evt.getInstances().isEmpty())
        {
            cancelNode(node);
            return;
        }
        InstanceDAO.setCancelled(eReq, evt.getInstances(), evt.getEventTime());
        for (int instance : evt.getInstances())
        {
            if (isRunning)
            {
                instanceFinished(node, instance);
            }
        }
    }

    @Override
    public void executionQueued(ExecutionQueuedEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node != null)
        {
            InstanceDAO.setQueued(node.createEntityRequest(), evt.getInstances(), evt.getJobIds(), evt.getEventTime());
            executionManager.sendStatusUpdate(node.createEntityRequest());
        }
    }

    @Override
    public void executionRunning(ExecutionRunningEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node != null)
        {
            EntityRequest eReq = node.createEntityRequest(evt.getInstance(), 1);
            InstanceDAO.setTime_started(eReq, evt.getEventTime());
            executionManager.sendStatusUpdate(eReq);
        }
    }

    @Override
    public void executionTranslated(ExecutionTranslatedEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node != null)
        {
            executionManager.sendStatusUpdate(node.createEntityRequest());
        }
    }

    @Override
    public void executionTransfer(ExecutionTransferEvent evt)
    {
        ExecutionNode node = getNode(evt.getNodeName());
        if (node != null)
        {
            NodeDAO.setStaging(node.createEntityRequest(), evt.getTransferredSize(), evt.getTotalSize());
            executionManager.sendStatusUpdate(node.createEntityRequest());
        }
    }

    /**
     * An engine found nothing left to run for the node.
     */
    @Override
    public void nodeComplete(ExecutionNode execNode)
    {
        if (isRunning)
        {
            nodeDone(execNode);
        }
    }

    @Override
    public void setSilentPostRun(boolean silentPostRun)
    {
        this.silentPostRun = silentPostRun;
    }

    @Override
    protected void postRun()
    {
        super.postRun();
        postActionThread.interrupt();
        if (!silentPostRun)
        {
            logger.log(Level.FINE, "Controller of session {0} ended", session.getId());
        }
    }

    /**
     * Stops the workflow: its processes and jobs are killed and every instance not finished is
     * marked cancelled.
     */
    @Override
    public void stopWorkflow()
    {
        isRunning = false;
        shutdownController();
        long now = System.currentTimeMillis();
        for (ExecutionNode node : executionGraph.getNodes())
        {
            if (!(node instanceof ExecutableNode) || !incompleteNodes.contains(node.getName()))
            {
                continue;
            }
            EntityRequest eReq = node.createEntityRequest();
            if (InstanceDAO.getNumInstances(eReq) == 0)
            {
                continue;
            }
            List<Integer> instances = new LinkedList<>();
            for (int i = 1; i <= ((ExecutableNode) node).getCardinality(); i++)
            {
                instances.add(i);
            }
            InstanceDAO.setCancelled(eReq, instances, now);
        }
        session.setTime_completed(now);
        SessionDAO.event_completed(session.getId());
        executionManager.sendStatusUpdate(session.getId());
    }

    /**
     * Pauses the workflow: no node starts and the local processes are stopped; grid jobs go on
     * and are taken up again when the session is resumed.
     */
    @Override
    public void pauseWorkflow()
    {
        isRunning = false;
        shutdownControllerPause();
        session.setTime_paused(System.currentTimeMillis());
        SessionDAO.event_paused(session.getId());
        executionManager.sendStatusUpdate(session.getId());
    }

    /**
     * Stops the workflow and clears what it recorded, so the session can be run again from the
     * start.
     */
    @Override
    public void resetWorkflow()
    {
        isRunning = false;
        resetController();
        for (ExecutionNode node : executionGraph.getNodes())
        {
            NodeDAO.reset(node.createEntityRequest());
        }
        long now = System.currentTimeMillis();
        session.setTime_reset(now);
        // the session has ended, as a stopped one has
        session.setTime_completed(now);
        SessionDAO.event_completed(session.getId());
        executionManager.sendStatusUpdate(session.getId());
    }
}
