/*
 * Submits one grid job, either a single instance or a job array, through the plugin on its own
 * thread and reports the outcome to the node's execution listener. run skips submission when the
 * engine is stopped or the node was restarted after this object was built. Otherwise it registers
 * a GridJob with the manager for each submitted task, then emits a queued event for the tasks
 * still wanted and terminates the rest. When nothing was queued, it emits error events where the
 * conditions allow and releases submit locks for the jobs that were not terminated. The manager is
 * told through jobSubmitComplete, which receives the plugin's reply or an empty id.
 */
package execution.grid;

import execution.SubmitLock;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionListener;
import execution.event.ExecutionQueuedEvent;
import execution.event.ExecutionSubmittingEvent;
import execution.node.ExecutableNode;
import execution.userManagement.UserManagement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import plgrid.GridJobSubmitInfo;
import plgrid.PipelineGridPlugin;

/**
 * Thread that submits a job to the grid through the plugin and reports
 * the outcome to the execution listener.
 *
 */
public class GridJobSubmit extends Thread
{
	private GridJobTemplate gridJobTemplate = null;
	private GridManager gridManager = null;
	private PipelineGridPlugin plugin = null;
	/**
	 * Set at construction; isCancelled compares it with the node's restart time.
	 */
	private long startTime;
	/**
	 * -1 means unset. The bounds are used only to emit per-instance error events for a failed
	 * array submission, and unless both are set no instance of the array gets one.
	 */
	private int firstInstance = -1;
	private int lastInstance = -1;
	private final UserManagement userManagement;

    private final static Logger logger = Logger.getLogger(GridJobSubmit.class.getName());
	
	public GridJobSubmit(GridManager gridManager, PipelineGridPlugin plugin, GridJobTemplate gjt)
	{
		super();
		setName("GridJobSubmit");
		this.gridManager = gridManager;
		this.plugin = plugin;
		gridJobTemplate = gjt;
		startTime = System.currentTimeMillis();
		userManagement = UserManagement.getUserManagement();
	}

	public GridJobTemplate getGridJobTemplate()
	{
		return gridJobTemplate;
	}

	public boolean isCancelled()
	{
		// A node restart recorded after this submitter was created counts as a cancellation, so
		// the rest of this submission is skipped or its jobs are terminated.
		return gridJobTemplate.getGridEngine().getNodeRestartTime(gridJobTemplate.getExecutableNode().getName()) > startTime;
	}

        public void setFirstInstance(int i) {
          firstInstance = i;
        }

        public void setLastInstance(int i) {
          lastInstance = i;
        }

	/**
	 * Submits job
	 */
	public void run()
	{
		List<Integer> terminatedInstances = new LinkedList<Integer>();
		boolean success = false;
		boolean locksHandled = false;
		ExecutableNode execNode = gridJobTemplate.getExecutableNode();
		ExecutionListener executionListener = gridJobTemplate.getExecutionListener();
		ExecutionSubmittingEvent event;
		ExecutionQueuedEvent queuedEvent;
		GridEngine ge = gridJobTemplate.getGridEngine();
		// With the engine stopped, the manager is told at once with an empty job id and no locks
		// are released here.
		if(!ge.isRunning())
		{
			gridManager.jobSubmitComplete(this, ""); 
			return;
		}
        // Declared outside the try so the final jobSubmitComplete call gets whatever the plugin
        // returned, even after an exception.
        String jobId = "";
		try
		{
                        if (!isCancelled())
			{
				GridJobSubmitInfo submitInfo = gridJobTemplate.getSubmitInfo();

				// Array submissions get no per-instance submitting event; their instances are
				// announced together in one queued event.
				if (submitInfo.getSubmissionType() != GridJobSubmitInfo.SUBMISSION_ARRAY) {
					event = new ExecutionSubmittingEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId(), gridJobTemplate.getInstance());
					executionListener.executionSubmitting(event);
				}

				jobId = plugin.submitJob(submitInfo);

                                logger.log(Level.INFO,"Job ID Returned {0}",jobId);

                                //re-adjust jobId if it was job array submission...

				if(jobId.length() > 0 && !jobId.startsWith("ERROR")) {
					if (submitInfo.getSubmissionType() == GridJobSubmitInfo.SUBMISSION_ARRAY) {
						// The reply is read as id.first-last:rest, in that order; for example
						// 123.1-4:1 gives tasks 1 to 4 and base id 123, and each task is tracked
						// as 123.1, 123.2 and so on. A reply without these separators can make
						// substring throw, which lands in the catch block.
						String first_task_id = jobId.substring(jobId.indexOf(".")+1,jobId.indexOf("-"));
						String last_task_id = jobId.substring(jobId.indexOf("-")+1,jobId.indexOf(":"));
						jobId = jobId.substring(0,jobId.indexOf("."));
						List<String> jobIds = new ArrayList<String>();
						List<Integer> instances = new ArrayList<Integer>();
						logger.log(Level.INFO,"Job Array {0}[{1}-{2}] submitted", new Object[]{jobId,first_task_id,last_task_id});
		                                for (int i = Integer.valueOf(first_task_id);i<=Integer.valueOf(last_task_id);i++) {
                                                        GridJobTemplate gjt = new GridJobTemplate();
                                                        gjt.setExecutableNode(execNode);
                                                        gjt.setExecutionListener(executionListener);
                                                        gjt.setGridEngine(ge);
                                                        gjt.setInstance(i);
                                                        gjt.setSubmitInfo(submitInfo);
                                                        // Each task is registered with the manager before
                                                        // the cancellation check, so a task terminated just
                                                        // after is still known to it.
                                                        gridManager.addJob(new GridJob(jobId+"."+i, gjt));   
							if(ge.isRunning() && !isCancelled()) {
								jobIds.add(jobId+"."+i);                                                      
                                                	        instances.add(Integer.valueOf(i));
							} else {
							        gridManager.terminateJob(jobId+"."+i);
							        terminatedInstances.add(Integer.valueOf(i));
							}
						}
						if(!jobIds.isEmpty()) {
							// The engine may stop between the per-task checks and here; every
							// collected task is then terminated and the list emptied, so no queued
							// event is sent.
							if(!ge.isRunning()) {
								while(!jobIds.isEmpty()) {
									String jId = jobIds.remove(0);
									gridManager.terminateJob(jId);
								}
								terminatedInstances.addAll(instances);
							}                                   
							if(!jobIds.isEmpty()) {
							success = true;
   			                                queuedEvent = new ExecutionQueuedEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId(), instances, jobIds);
       			                                executionListener.executionQueued(queuedEvent);	                                                                              
							}
						}
					} else {
						logger.log(Level.INFO,"Job {0} submitted", jobId);
						gridManager.addJob(new GridJob(jobId, gridJobTemplate));
						// Same check as for arrays: a job that comes back after a stop or restart
						// is terminated at once and counted as terminated rather than queued.
						if(ge.isRunning() && !isCancelled()) {
							success = true;
			   			        queuedEvent = new ExecutionQueuedEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId(), gridJobTemplate.getInstance(), jobId);                               
 	                     	                executionListener.executionQueued(queuedEvent);
						} else {
							gridManager.terminateJob(jobId);
							terminatedInstances.add(Integer.valueOf(gridJobTemplate.getInstance()));
						}
					}					 
				} else {
					String error = jobId;
                                        // Errors are reported only while the engine runs and the
                                        // node was not restarted; otherwise the failure leads only
                                        // to the lock release below.
                                        if(ge.isRunning() && !isCancelled()) {
                                        String errMsg = execNode.getSessionId() + " (" + execNode.getName() + "#" + gridJobTemplate.getInstance() + "):" + error;
					logger.log(Level.SEVERE, errMsg);
					System.err.println("Submit failed: " + errMsg);
                                        if (submitInfo.getSubmissionType() == GridJobSubmitInfo.SUBMISSION_ARRAY) {
					   if ((firstInstance != -1) && (lastInstance != -1)) {
                                              for (int i = firstInstance;i<=lastInstance;i++) {
                                                ExecutionErrorEvent failedEvent;
                                                failedEvent = new ExecutionErrorEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId());
                                                failedEvent.setInstance(i);
                                                failedEvent.setError("Failed to submit job\n" + stripNonValidXMLCharacters(error));
                                                executionListener.executionError(failedEvent);
                                              }
                                           }
                                        } else {
                                           ExecutionErrorEvent failedEvent;
					   failedEvent = new ExecutionErrorEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId());
					   failedEvent.setInstance(gridJobTemplate.getInstance());
					   failedEvent.setError("Failed to submit job\n" + stripNonValidXMLCharacters(error));
					   executionListener.executionError(failedEvent);
                                        }
                                        }
				}
			}
			if(!success) {
				// Set before releasing so that an exception during the release does not make the
				// catch block release the locks a second time.
				locksHandled = true;
				// Terminated instances are left out of the count: with 5 jobs and 2 terminated, 3
				// locks go back to the submit lock, while user management receives the list of the
				// 2 terminated instances.
				int numJobs = gridJobTemplate.getSubmitInfo().getNumJobs() - terminatedInstances.size();
				if(numJobs > 0) {
					SubmitLock submitLock = gridManager.getSubmitLock();
					submitLock.releaseExecutionLocks(numJobs);
					if(userManagement.isEnabled()) {
						userManagement.releaseExecutionLocks(execNode, terminatedInstances);
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Recovery runs only when the normal path had not reached its lock release, and it
			// reports the exception text for the same instances and under the same conditions as a
			// failed reply.
			if(!success && !locksHandled) {
				try {
					boolean array = gridJobTemplate.getSubmitInfo().getSubmissionType() == GridJobSubmitInfo.SUBMISSION_ARRAY;
					if(ge.isRunning() && !isCancelled() && (!array || ((firstInstance != -1) && (lastInstance != -1)))) {
						int from = array ? firstInstance : gridJobTemplate.getInstance();
						int to = array ? lastInstance : gridJobTemplate.getInstance();
						for (int i = from; i <= to; i++) {
							ExecutionErrorEvent failedEvent = new ExecutionErrorEvent(execNode.getName(), execNode.getNodeType(), execNode.getSessionId());
							failedEvent.setInstance(i);
							failedEvent.setError("Failed to submit job\n" + stripNonValidXMLCharacters(String.valueOf(ex)));
							executionListener.executionError(failedEvent);
						}
					}
					int numJobs = gridJobTemplate.getSubmitInfo().getNumJobs() - terminatedInstances.size();
					if(numJobs > 0) {
						gridManager.getSubmitLock().releaseExecutionLocks(numJobs);
						if(userManagement.isEnabled()) {
							userManagement.releaseExecutionLocks(execNode, terminatedInstances);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		// For a successful array the manager gets the base id without task numbers; after a failed
		// reply it gets the error text.
		gridManager.jobSubmitComplete(this, jobId);
	}
        
        private String stripNonValidXMLCharacters(String in) {
			if(in == null || in.length() == 0)
				return "";
            StringBuilder out = new StringBuilder();
            char ch;
            for( int i = 0 ; i < in.length() ; i++ ) {
                ch = in.charAt(i);
                // Keeps tab, newline, carriage return and characters inside the XML 1.0 allowed
                // ranges, dropping other control characters; null or empty input gives an empty
                // string.
                if ((ch == 0x9) || (ch == 0xA) || (ch == 0xD)
                        || ((ch >= 0x20) && (ch <= 0xD7FF)) 
                        || ((ch >= 0xE000) && (ch <= 0xFFFD))
                        || ((ch >= 0x10000) && (ch <= 0x10FFFF)))
                out.append(ch);
            }
            return out.toString();
        }
	
}
