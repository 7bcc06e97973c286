package execution.controllers;

import entity.ram.SessionRAM;

import execution.AbstractScheduler;
import execution.ExecutionBridge;
import execution.ExecutionManager;
import execution.SchedulerCommand;
import execution.event.ExecutionErrorEvent;
import execution.node.ExecutionNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;

import util.NativeCalls;

/**
 * Implementation of a workflow controller. It also monitors the workflow
 * execution for signs of completion, failure, and etc.
 *
 */
public abstract class AbstractExecutionController extends AbstractScheduler implements ExecutionController
{
    /**
     * Base path and cache directory are supplied by the caller and validated non-null in the
     * constructor; generateBasePath builds per-session directories under cacheDir.
     */
    protected ExecutionManager executionManager;
    protected ExecutionBridge executionBridge;
    protected final SessionRAM session;
    protected final String cacheDir;
    protected boolean usePrivelegeEscalation; 

    /**
     * Initialize with an execution graph, session, and base local directory of the session data.
     * @param executionManager The 'Parent' Execution Manager.
     * @param executionBridge the bridge between this class and the cluster job submitter
     * @param session The session data.
     * @param cacheDir Base data directory for the session. Job scripts and streams go here.
     * @param usePrivelegeEscalation Use native calls to create the cache directories with the proper owners and permissions.
     */
    public AbstractExecutionController(ExecutionManager executionManager, ExecutionBridge executionBridge, SessionRAM session, String cacheDir, boolean usePrivelegeEscalation)
    {
        if (executionManager == null)
        {
            throw new IllegalArgumentException("ExecutionManager can not be null");
        } else if (executionBridge == null)
        {
            throw new IllegalArgumentException("ExecutionBridge can not be null");
        } else if (session == null)
        {
            throw new IllegalArgumentException("Session can not be null");
        } else if (cacheDir == null)
        {
            throw new IllegalArgumentException("Cache dir can't be null");
        }

        this.executionManager = executionManager;
        this.executionBridge = executionBridge;
        this.session = session;
        this.cacheDir = cacheDir;
        this.usePrivelegeEscalation = usePrivelegeEscalation; 
    }

    /**
     * Generate the local base path of this execution controller. This generates
     * the directory if necessary. This is required by submitted jobs for
     * storing status files and stream files, amongst other things.
     *
     * @return The generated base path.
     */
    public String generateBasePath()
    {
        // The cache is static and keyed by session id, so every controller of one session reuses
        // the first path created. Later calls return it without touching the file system.
        String sessionCachePath = sessionCachePaths.get(session.getId());
        
        if(sessionCachePath != null)
        {
            return sessionCachePath;
        }

        // Four or more M letters give the full month name. Milliseconds are included so two paths
        // generated within the same second still differ.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMMMMdd_HH'h'mm'm'ss's'SSS'ms'");
        String dateFileName = sdf.format(new Date());

        // cacheDir is joined to the user name with no separator, so it must already end with one.
        // The result always ends with a separator, so callers can append file names directly.
        sessionCachePath = cacheDir + Constants.UserName + File.separator + dateFileName + File.separator;
         
        // Native creation is used only when both escalation is requested and the manager reports a
        // secure cache dir. The parent and user directories are created only if missing, but the
        // session directory is always requested and is owned by the session's user rather than
        // Constants.UserName.
        if(usePrivelegeEscalation && executionManager.isSecureCacheDir())        
        {
            File parentDir = new File(cacheDir); 
            if(!parentDir.exists())
                NativeCalls.makeDir(cacheDir, Constants.UserName, "3777"); 
            
            File userDir = new File(cacheDir + Constants.UserName); 
            if(!userDir.exists())
                NativeCalls.makeDir(cacheDir + Constants.UserName, Constants.UserName, "3777"); 
            
            NativeCalls.makeDir(sessionCachePath, session.getUsername(), "770"); 
        }
        else
        {
            File sessionCachePathFile = new File(sessionCachePath);  
            // mkdirs also creates any missing parents, and an existing directory is not an error.
            sessionCachePathFile.mkdirs();
        }

        // The path is cached only after creation has been attempted, so a later call for this
        // session skips creation entirely.
        sessionCachePaths.put(session.getId(), sessionCachePath); 
        return sessionCachePath;        
    }
    
    /**
     * This overwrites the cached path for this session id. generateBasePath will then return the
     * given path as is, without creating it.
     */
    public void addBasePath(String sessionCachePath)
    {
        sessionCachePaths.put(session.getId(), sessionCachePath); 
    }

    /**
     * Get the name of the user that owns the session.
     * @return The session's username.
     */
    @Override
    public String getUsername()
    {
        return session.getUsername();
    }

    /**
     * Reset the execution of this workflow.
     */
    public void resetController()
    {
        // Reset does exactly what shutdown does here.
        shutdownController();
    }

    @Override
    public void shutdownController()
    {
        // The scheduler is stopped before the bridge. The only difference from
        // shutdownControllerPause is the false passed to stop.
        shutdownScheduler();
        executionBridge.stop(false);
    }

    public void shutdownControllerPause()
    {
        shutdownScheduler();
        executionBridge.stop(true); 
    }

    public void stopJob(String jobid)
    {
        executionBridge.stopJob(jobid);
    }

    public void stopNode(String nodeid)
    {
        executionBridge.stopNode(nodeid);
    }

    /**
     * Add the execution node to the execution queue.
     * @param executionNode The node to add.
     */
    @Override
    public void submitNodeCommand(ExecutionNode executionNode)
    {
        try
        {
            // A non-empty node-local base path wins. Null or empty falls back to the session base
            // path.
            if (executionNode.getLocalBasePath() != null && executionNode.getLocalBasePath().length() > 0)
            {
                executionNode.setBasePath(executionNode.getLocalBasePath());
            } else
            {
                executionNode.setBasePath(session.getBasepath());
            }

            executionNode.setUsername(getUsername());

            //create a new command that represents this node.
            //the controller will call the node's execute method.
            SchedulerCommand sc = executionNode.getControllerCommand(this, this, executionBridge);
            // putCommand may block and throw InterruptedException, which is handled below.
            this.putCommand(sc);
        } catch (InterruptedException iex)
        {
            Logger logger = Logger.getLogger(AbstractExecutionController.class.getName());
            logger.log(Level.WARNING, "Interrupted while trying to put command\n", iex);
            ExecutionErrorEvent evt = new ExecutionErrorEvent(executionNode.getName(), executionNode.getNodeType(), executionNode.getSessionId());
            evt.setError("Unable to queue node command", iex);
            executionError(evt);
        } catch (Exception ex)
        {
            Logger.getLogger(AbstractExecutionController.class.getName()).log(Level.SEVERE, "An unknown exception occurred. Please go to 'Help'->'Report a Bug' so we can address this problem. Thank you.", ex);
            ExecutionErrorEvent evt = new ExecutionErrorEvent(executionNode.getName(), executionNode.getNodeType(), executionNode.getSessionId());
            evt.setError("An unknown exception occurred. Please go to 'Help'->'Report a Bug' so we can address this problem. Thank you.", ex);
            executionError(evt);
        }
    }
    
    /**
     * One entry per session id, shared by all controller instances. Entries are never removed in
     * this class.
     */
    private static Map<String, String> sessionCachePaths = new HashMap<>(); 
}
