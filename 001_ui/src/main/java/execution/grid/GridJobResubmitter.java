/*
 * Retries grid jobs whose instances failed at runtime, with one background worker per user.
 * resubmitJob first prepares a job: it terminates the job, then either reports an error once the
 * stored resubmission count reaches the configured limit, or resets the instance, raises the count
 * and fires initializing and backlogged events. Jobs wait in the worker's map, and its run loop
 * takes them one at a time and executes each as a GridExecuteNodeCommand built from the stored
 * template. The isLive flag, guarded by the object's lock, decides whether a worker can still take
 * jobs or a new worker must be started.
 */
package execution.grid;

import data.PreferencesConstants;

import entity.EntityRequest;
import entity.dao.InstanceDAO;

import execution.command.GridExecuteNodeCommand;
import execution.event.ExecutionBackloggedEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionInitializingEvent;
import execution.node.ExecutableNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Preferences;

import plgrid.GridJobSubmitInfo;

/**
 * Class responsible for handling situations when an executable node's instances
 * submitted to the Grid fail at runtime. It ensures that the node's status in 
 * the database is correctly set and handles the resubmission of failed instances 
 * to the Grid automatically. 
 * A single GridJobResubmitter object per user is maintained, all instances 
 * that need to be resubmitted are added to a single thread.
 * 
 */
public class GridJobResubmitter implements Runnable {
    
    /**
     * Maps each username to its current worker; an entry is replaced only when a new worker is
     * started, so a finished worker stays in the map until then.
     */
    private static final Map<String, GridJobResubmitter> resubmitterMap = new ConcurrentHashMap<String, GridJobResubmitter>();
    private final Map<String, GridJobTemplate> resubmitJobs;
    /**
     * Becomes false, under the object's lock, once run finds the queue empty and returns; a worker
     * never goes live again, so callers must create a new one.
     */
    private boolean isLive = true;
    
    private final static Logger logger = Logger.getLogger(GridJobResubmitter.class.getName());
    
    private GridJobResubmitter(String jobId, GridJobTemplate gjt) {
        resubmitJobs = new ConcurrentHashMap<String, GridJobTemplate>();
        // The first job is queued before any thread exists, so run never starts on an empty map.
        addJob(jobId, gjt);
    }

    private boolean jobExists(String jobId) {
        return resubmitJobs.containsKey(jobId);
    }
    
    private void addJob(String jobId, GridJobTemplate gjt) {
        resubmitJobs.put(jobId, gjt);
    }

    /**
     * Synchronized with the empty check in run: either the job lands in the map before the worker
     * decides to stop, or false is returned and the caller must start a new worker for it.
     */
    private synchronized boolean addIfLive(String jobId, GridJobTemplate gjt) {
        if(!isLive) {
            return false;
        }
        addJob(jobId, gjt);
        return true;
    }
    
    @Override
    public void run() {
        do {
            Set<String> resubmitJobIds = resubmitJobs.keySet();
            Iterator<String> it;
            synchronized(this) {
                // Takes whichever key the iterator yields first, so the order between queued jobs
                // is not defined.
                it = resubmitJobIds.iterator();
                if(!it.hasNext()) {
                    isLive = false;
                    return;
                }
            }
            String jobId = it.next();
            // Removing before executing means jobExists is false for this id while its command
            // runs, so it can be queued again.
            GridJobTemplate gjt = resubmitJobs.remove(jobId);
            Thread.currentThread().setName("GridJobResubmitter " + jobId);
            GridJobSubmitInfo gjsi = gjt.getSubmitInfo();
            GridExecuteNodeCommand genc = new GridExecuteNodeCommand(gjt.getExecutableNode(), gjt.getGridEngine(), 
            		gjt.getExecutionListener(), gjsi.getPrivilegeEscalation(), gjsi.getNativeSpecification(), gjt.getInstance());
            genc.execute();
        } while(true);
    }
    
    private boolean isLive() {
        return isLive;
    }
    
    public static boolean resubmitJob(String jobId, GridJobTemplate gjt) {
        String username = gjt.getExecutableNode().getUsername();
        GridJobResubmitter resubmitter = resubmitterMap.get(username);
        boolean alreadyExists = false;
        Thread t = null;
        // A missing or stopped worker is replaced; the new worker already holds this job from its
        // constructor, and a non-null t marks that its thread still needs starting.
        if(resubmitter == null || !resubmitter.isLive()) {
            resubmitter = new GridJobResubmitter(jobId, gjt);
            t = new Thread(resubmitter);
            t.setName("GridJobResubmitter " + jobId);
        } else {
            alreadyExists = resubmitter.jobExists(jobId);
        }
        // prepare runs only for jobs not already waiting on a live worker; when it returns false,
        // the new thread is never started and the map keeps its old entry.
        if(!alreadyExists && prepare(jobId, gjt)) {
            // The existing worker may have stopped since isLive was read; addIfLive then refuses,
            // and a fresh worker is created for the job.
            if(t == null && !resubmitter.addIfLive(jobId, gjt)) {
                resubmitter = new GridJobResubmitter(jobId, gjt);
                t = new Thread(resubmitter);
                t.setName("GridJobResubmitter " + jobId);
            }
            if(t != null) {
                // Registered before start so the next call for this user finds the new worker.
                resubmitterMap.put(username, resubmitter);
                t.start();
            }
        }
        // True means the job was already waiting and nothing was done; false covers both newly
        // queued jobs and jobs rejected by prepare.
        return alreadyExists;
    }
    
    /**
     * Terminates the job and, unless the resubmission limit has been reached,
     * resets the instance and marks it as backlogged. Otherwise reports an error
     * for the instance.
     * 
     * @param jobId
     * @param gjt
     * @return true if the job is ready to be resubmitted
     */
    private static boolean prepare(String jobId, GridJobTemplate gjt) {
        ExecutableNode execNode = gjt.getExecutableNode();
        int instance = gjt.getInstance();
        GridManager gridManager = GridManager.getManager();
        gridManager.terminateJob(jobId);
        logger.log(Level.INFO, "Preparing to resubmit job {0}: Instance {1} of node {2} sessionId: {3}", new Object[]{jobId, gjt.getInstance(), execNode.getName(), execNode.getSessionId()});
        EntityRequest eReq = execNode.createEntityRequest(instance, 1);
        byte numResubmissions = InstanceDAO.getNumResubmissions(eReq);
        // Byte.parseByte throws NumberFormatException unless the preference is a whole number from
        // -128 to 127. With a limit of 3, a stored count of 3 stops here with an error, while a
        // count of 1 is reset and stored as 2.
        byte resubmissionsLimit = Byte.parseByte(Preferences.getPreferences().getPref(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions));
        if(numResubmissions >= resubmissionsLimit) {
            ExecutionErrorEvent errEvt = new ExecutionErrorEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId());
            errEvt.setInstance(instance);
            StringBuilder errMsg = new StringBuilder("This job had a problem and could not be executed on the grid.\n");
            // A count of zero can reach only a limit of zero or less, and then the message leaves
            // out the retry sentence.
            if(numResubmissions > 0) {
                errMsg.append("Pipeline tried to resubmit this instance ");
                errMsg.append(numResubmissions);
                errMsg.append(" times, but all retries failed.\n");
            }
            errMsg.append("If you don't know the reason of failure, do not reset this workflow and contact your system administrator by providing this error message and the following job number: ");
            errMsg.append(jobId);
            errEvt.setError(errMsg.toString());
            gjt.getExecutionListener().executionError(errEvt);
            logger.log(Level.INFO, "Num resubmissions reached the limit for job {0}. Marking the instance as \"Errored\".", jobId);
            return false;
        }
        // The instance is reset before the raised count is written, and the listener then sees it
        // as initializing and then backlogged until the worker resubmits it.
        InstanceDAO.reset(eReq);
        ++numResubmissions;
        InstanceDAO.setNumResubmissions(eReq, numResubmissions);
        ExecutionInitializingEvent initEvt = new ExecutionInitializingEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId(), instance);
        gjt.getExecutionListener().executionInitializing(initEvt);
        ExecutionBackloggedEvent evt = new ExecutionBackloggedEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId());
        gjt.getExecutionListener().executionBacklogged(evt);
        logger.log(Level.INFO, "Job {0} successfully prepared for resubmission", jobId);
        return true;
    }
}
