/*
 * Tracks how one Module is running, so the state can be shown as text. It holds a state code,
 * per-instance records with their timings, job counts delegated to an ExecutionStatus, and
 * progress for staging and post-processing transfers. Updates come in through setters and
 * setInstance, and setInstance also folds each instance's start and end times into module-level
 * times. add merges a child's status into an aggregate. Running times are reported on the local
 * clock: a local reading is paired with a reference timestamp whenever the start time is set.
 */
package ui.common;

import data.module.ConcreteModule;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;

import entity.ExecutionStatus;
import entity.ram.InstanceRAM;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.TimeCalculator;
import util.TransferProgressCalculator;

public class ModuleExecutionStatus {

	/**
	 * State codes held in state; getElapsedTimeString treats success, error, incomplete, cancelled
	 * and stopped as finished, and setState treats restarting specially.
	 */
	public static final int MODULE_ERROR = -1;
	public static final int MODULE_VALIDATING = 0;
	public static final int MODULE_VALIDATIONPASSED = 1;
	public static final int MODULE_WAITING = 2;
	public static final int MODULE_INITIALIZING = 3;
	public static final int MODULE_SUBMITTING = 4;
	public static final int MODULE_WAITINGTOVALIDATE = 5;
	public static final int MODULE_RUNNING = 6;
	public static final int MODULE_PAUSED = 7;
	public static final int MODULE_SUCCESS = 8;
	public static final int MODULE_STOPPED = 9;
	public static final int MODULE_PRESTAGING = 10;
	public static final int MODULE_POSTPROCESSING = 11;
	public static final int MODULE_QUEUED = 12;
	public static final int MODULE_INCOMPLETE = 13;
	public static final int MODULE_BACKLOGGED = 14;
	public static final int MODULE_CANCELLED = 15;
	public static final int MODULE_RESTARTING = 16;
	
	private final Module module;

	private int state;

	/**
	 * Number of jobs, summed from concrete children in add and rendered by getJobsString.
	 */
	private int cardinality;
	private int numValidated;
	private int numStaging;
	private int numCancelledNodes;
	private long estJobRuntime;
	private boolean isStaging;
	private boolean isCancelled;
	
	private long transferredBytes;
	private long transferTotalBytes;
	/**
	 * Local time of the first estimate call that saw transferred bytes; 0 means not yet taken.
	 */
	private long staging_start_time;
	/**
	 * Local and reference clock readings captured together in setModuleTiming; their difference
	 * converts the reference start time to local time.
	 */
	private long localSyncTime = 0;
	private long serverSyncTime = 0;

	private int ppNumFiles;
	private long ppTotalBytes;
	private long ppSentBytes;

	private String host;
	private int port;
	
	private ExecutionStatus nodeExecStatus;

	private Map<Integer, InstanceRAM> instancesMap;

	/**
	 * Keyed by instance number, like instancesMap; each Timing keeps its own sync pair, separate
	 * from the module's fields of the same names.
	 */
	private Map<Integer, Timing> instanceTimings;
	private Set<String> nodeErrors;

	private boolean isVisible;
	private boolean isWorkflowBacklogged;

	public ModuleExecutionStatus(Module module) {
		this.module = module;
		// Calling clear here sets the initial state to MODULE_WAITING and port to -1, and creates
		// the maps. clear is final, so a subclass cannot change what the constructor runs.
		clear();
	}

	/**
	 * Sync times, post-processing counters, the estimated runtime's source data and the workflow
	 * backlog flag are not touched here and survive a clear.
	 */
	public final void clear(){
		staging_start_time = 0;
		state = MODULE_WAITING;
		host = "";
		port = -1;
		instancesMap = new HashMap<Integer, InstanceRAM>();
		instanceTimings = new HashMap<Integer, Timing>();
		nodeErrors = new HashSet<String>();
		cardinality = 0;
		nodeExecStatus = new ExecutionStatus();
		numValidated = 0;
		numStaging = 0;
		numCancelledNodes = 0;
		isStaging = false;
		isCancelled = false;
		transferredBytes = 0;
		transferTotalBytes = 0;
		estJobRuntime = 0;
		isVisible = true;
	}

	/**
	 * Only ConcreteModule children add job counts. A cancelled child adds exactly one to
	 * numCancelledNodes and none of its counts. Transfer bytes are summed for every child.
	 * isStaging is not combined: it takes the value of the most recently added child.
	 */
	public void add(ModuleExecutionStatus mes) {
		if (mes.module instanceof ConcreteModule) {
			if (!mes.isCancelled) {
				nodeExecStatus.add(mes.nodeExecStatus);
				cardinality += mes.cardinality;
				numCancelledNodes += mes.getNumCancelledNodes();
			} else {
				numCancelledNodes += 1;
			}
		}
		
		transferredBytes += mes.transferredBytes;
		transferTotalBytes += mes.transferTotalBytes;

		isStaging = mes.isStaging;
	}

	public String getStagingProgressString(){

		long percentage = 0;
		if(transferTotalBytes > 0) {
			// Computed in double so the division does not truncate early. For example, 250 of 1000
			// bytes gives 25, and a total of 0 gives "0% complete".
			percentage = (long) ((transferredBytes * 100.0) / transferTotalBytes);
		}

		return percentage + "% complete";

	}

	public String getStagingEstimateString(){
		String estimatedString = "";
		float txRate = 0;
		long timeleft = 0;

		// With no bytes transferred, the result is the empty string and no start time is recorded.
		if(transferredBytes > 0){
			
			if(staging_start_time == 0){
				staging_start_time = System.currentTimeMillis();
			}

			// The staging start is taken from the local clock, so the running time is measured
			// on the local clock alone. For example, a start of 1400 at local 2000 gives 600.
			long runningTime = System.currentTimeMillis() - staging_start_time;
			if(runningTime > 0){
				// Rate is bytes per millisecond of local time. For example, 500 bytes in 1000 ms
				// gives 0.5, and 1500 bytes remaining gives 3000 as the time left.
				txRate = (float) transferredBytes/runningTime;
				if(txRate > 0){
					timeleft = (long)((transferTotalBytes - transferredBytes)/txRate);
					if(timeleft > 0){
						estimatedString = "Est. time left: " + TimeCalculator.getDuration(timeleft);
					}
				}
			}
		}
		return estimatedString;
	}

	public String getElapsedTimeString() {
		// No start time yet reads as a zero duration.
		if(nodeExecStatus.getTimeStarted() == 0){
			return TimeCalculator.getDuration(0);
		}
		else if(state == MODULE_SUCCESS || state == MODULE_ERROR || state == MODULE_INCOMPLETE ||
				state == MODULE_CANCELLED || state == MODULE_STOPPED){
			return TimeCalculator.getDuration(nodeExecStatus.getTimeCompleted()-nodeExecStatus.getTimeStarted());
		}
		else{
			// Shifts the reference start time onto the local clock. For example, a start of 1000
			// with a sync of reference 1500 at local 2000 gives a diff of 500; at local 2300 that
			// is 2300 - 1500 = 800.
			long diff = localSyncTime - serverSyncTime;
			long runningTime = System.currentTimeMillis() - (nodeExecStatus.getTimeStarted() + diff);
			return TimeCalculator.getDuration(runningTime);
		}
	}

	public String getHost() {
		return host;
	}

	/**
	 * Returns null for an unknown number, and also for one that clearWaitingInstances has nulled
	 * out.
	 */
	public InstanceRAM getInstance(int instance) {
		return instancesMap.get(instance);
	}

	/**
	 * True only if every instance passes the int check; the loop stops at the first one that
	 * fails. Null or empty lists give false.
	 */
	public boolean isAllowedToRestart(List<InstanceRAM> instances) {
		if(instances == null || instances.isEmpty()) {
			return false;
		}

		boolean allowed = false;

		for (InstanceRAM is : instances) {
			allowed = isAllowedToRestart(is.getStatus());
			if (!allowed) {
				break;
			}
		}
		return allowed;
	}

	/**
	 * Same all-must-pass rule as the restart check, using the Integer overload; null or empty
	 * lists give false.
	 */
	public boolean isAllowedToCancel(List<InstanceRAM> InstanceRAMes) {
		if(InstanceRAMes == null || InstanceRAMes.isEmpty()) {
			return false;
		}
		boolean allowed = true;

		for (InstanceRAM is : InstanceRAMes) {
			allowed = isAllowedToCancel(is.getStatus());
			if (!allowed) {
				break;
			}
		}
		return allowed;
	}

	/**
	 * Only status values 1, 2 and 5 allow cancelling; null and every other value return false.
	 */
	public boolean isAllowedToCancel(Integer status) {
		if (status == null) {
			return false;
		} else {
			switch(status) {
			case 1: return true;
			case 2: return true;
			case 5: return true;
			default: return false;
			}
		}
	}

	public void setNodeExecStatus(ExecutionStatus execStatus) {
		// A null argument is replaced with an empty ExecutionStatus, so the many getters that call
		// into nodeExecStatus always have an object.
		if(execStatus==null) {
			this.nodeExecStatus = new ExecutionStatus();
		} else {
			this.nodeExecStatus = execStatus;
		}
	}

	public boolean isAllowedToRestart() {
		// Passing MODULE_ERROR means the answer always comes from nodeExecStatus.
		return isAllowedToRestart(MODULE_ERROR);
	}

	public boolean isAllowedToRestart(int status) {
		if (status == MODULE_ERROR) {
			return nodeExecStatus.isAllowedToRestart();
		}
		// Any status other than MODULE_ERROR is allowed except 0.
		return status != 0;
	}

	/**
	 * Always returns a new map. A null status copies every entry; otherwise only instances whose
	 * status equals the argument are kept, keyed by their number.
	 */
	public Map<Integer, InstanceRAM> getInstances(Integer status) {
		Map<Integer, InstanceRAM> ret = new HashMap<Integer, InstanceRAM>();
		if(status == null) {
			ret.putAll(instancesMap);
		}
		else {
			for(InstanceRAM is : instancesMap.values()) {
				if(is.getStatus() == status)
					ret.put(is.getNumber(),is);
			}
		}
		return ret;
	}

	/**
	 * Keys are kept, but their values become null unless the instance is already null or has
	 * status 3 or 4. Replacing the value for an existing key does not change the key set being
	 * iterated.
	 */
	public void clearWaitingInstances() {
		InstanceRAM is;
		for(Integer instance : instancesMap.keySet()) {
			is = instancesMap.get(instance);
			if(is == null || is.getStatus() == 3 || is.getStatus() == 4)
				continue;
			instancesMap.put(instance,null);
		}
	}

	/**
	 * Zero when setInstance has never been called for this number.
	 */
	public long getInstanceRunningTime(int instance) {
		Timing timing = instanceTimings.get(instance);
		if (timing == null) {
			return 0;
		} else {
			return timing.getRunningTime();
		}
	}

	public String getJobsString(){
		String name = "job";
		if(module instanceof DataModule){
			DataModule dm = (DataModule) module;
			if(dm.needsStaging()){
				name = "transfer job";
			}
		}
		// For example, a cardinality of 3 for a DataModule that needs staging gives "3 transfer
		// jobs"; 0 gives "no jobs".
		switch (cardinality) {
		case 0:
			return "no " + name + "s";
		case 1:
			return "1 "+ name;
		default:
			return cardinality + " " + name + "s";
		}
	}

	public int getNumAll() {
		return nodeExecStatus.getNumAll();
	}

	public int getNumFinished() {
		return nodeExecStatus.getNumCompleted();
	}

	public int getNumFailed() {
		//if cancelled return 0
		if(isCancelled) return 0;
		return nodeExecStatus.getNumFailed();
	}

	public int getNumSuccess() {
		//if cancelled return 0
		if(isCancelled) return 0;
		return nodeExecStatus.getNumSuccess();
	}

	public boolean isStaging() {
		return isStaging;
	}

	public boolean isCancelled() {
		return isCancelled;
	}

	public long getTransferTotalBytes(){
		return transferTotalBytes;
	}

	public long getTransferredBytes(){
		return transferredBytes;
	}

	public int getNumPostProcessingFiles() {
		return ppNumFiles;
	}

	public int getNumRunning() {
		return nodeExecStatus.getNumRunning();

	}

	public int getNumInitialized() {
		return nodeExecStatus.getNumInitialized();

	}

	public int getNumSubmitting() {
		return nodeExecStatus.getNumSubmitting();

	}

	public int getNumBacklogged() {
		return nodeExecStatus.getNumBacklogged();

	}

	public int getNumQueued() {
		return nodeExecStatus.getNumQueued();		
	}

	public int getNumValidated() {
		return numValidated;

	}

	public int getNumStaging() {
		return numStaging;
	}

	public int getNumCancelledNodes() {
		return numCancelledNodes;
	}
	
	public int getNumCancelledInstances() {
		return nodeExecStatus.getNumCancelled();
	}

	public int getNumTrue() {
		return nodeExecStatus.getNumTrue();
	}

	public int getNumFalse() {
		return nodeExecStatus.getNumFalse();
	}

	public long getEstimateJobRuntime() {
		return estJobRuntime;
	}

	public boolean isWorkflowBacklogged() {
		return isWorkflowBacklogged;
	}

	public void setWorkflowBacklogged(boolean isBacklogged) {
		isWorkflowBacklogged = isBacklogged;
	}
	
	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public int getPort() {
		return port;
	}

	public String getPostProcessingString(){
		String s = TransferProgressCalculator.getTransferProgress(ppSentBytes, ppTotalBytes);
		return s;
	}

	public int getState() {
		return state;
	}

	public void setHost(String _host) {
		this.host = _host;
	}

	/**
	 * timestamp serves as the reference clock reading paired with the local clock. A non-zero
	 * cancel time takes the place of the completion time as the end, and the Timing is reused
	 * across calls for the same instance number.
	 */
	public void setInstance(InstanceRAM instance, long timestamp) {
		instancesMap.put(instance.getNumber(),instance);
		Timing timing = instanceTimings.get(instance.getNumber());
		if (timing == null) {
			timing = new Timing();
		}

		long cancelTime = instance.getTime_cancelled();
		long startTime = instance.getTime_started();
		long completeTime = instance.getTime_completed();

		if (cancelTime != 0) {
			timing.setInstanceTimes(startTime, timestamp, cancelTime);
			setModuleTiming(startTime, timestamp, cancelTime);
		} else {
			timing.setInstanceTimes(startTime, timestamp, completeTime);
			setModuleTiming(startTime, timestamp, completeTime);
		}
		instanceTimings.put(instance.getNumber(), timing);
	}

	public void setState(int _state) {
		this.state = _state;
		// Zeroing the module times lets the next setInstance set a fresh start time and re-capture
		// the sync pair.
		if (_state == MODULE_RESTARTING) {
			resetModuleTiming();
		}
	}

	private void setModuleTiming(long startTime, long currentTime, long endTime) {
		// Outside module groups the earliest non-zero start wins. A group keeps only the first
		// start it sees, even if a later instance started earlier.
		if (startTime != 0 && (nodeExecStatus.getTimeStarted() == 0 || startTime < nodeExecStatus.getTimeStarted())) {
			//for module groups the start time is only taken while none is set yet
			if(module instanceof ModuleGroup){
				if(nodeExecStatus.getTimeStarted() == 0){
					nodeExecStatus.setTimeStarted(startTime);
					localSyncTime = System.currentTimeMillis();
					serverSyncTime = currentTime;
				}
			} else {
				nodeExecStatus.setTimeStarted(startTime); 
				localSyncTime = System.currentTimeMillis();
				serverSyncTime = currentTime;
			}
		}
		// Keeps the latest end time seen across instances.
		if (endTime > nodeExecStatus.getTimeCompleted()) {
			nodeExecStatus.setTimeCompleted(endTime);
		}
	}

	private void resetModuleTiming() {
		nodeExecStatus.setTimeStarted(0);
		nodeExecStatus.setTimeCompleted(0);
	}

	public int getCardinality() {
		return cardinality;
	}

	public void setCardinality(int cardinality) {
		this.cardinality = cardinality;
	}

	public void setNumValidated(int numValidated) {
		this.numValidated = numValidated;
	}

	public void setNumStaging(int numStaging) {
		this.numStaging = numStaging;
	}

	public void setNumCancelledNodes(int numCancelledNodes) {
		this.numCancelledNodes = numCancelledNodes;
	}

	public void setEstimateJobRuntime(long estJobRuntime) {
		this.estJobRuntime = estJobRuntime;
	}

	public void setStaging(boolean staging) {
		this.isStaging = staging;
	}

	public void setCancelled(boolean cancelled) {
		this.isCancelled = cancelled;
	}

	public void setTransferTotalBytes(long size) {
		transferTotalBytes = size;		
	}

	public void setTransferredBytes(long size) {
		transferredBytes = size;		
	}

	public void setPort(int _port) {
		this.port = _port;
	}

	public void setPostProcessing(int numFiles, long bytesSent,long totalBytes) {
		this.ppNumFiles = numFiles;
		this.ppSentBytes = bytesSent;
		this.ppTotalBytes = totalBytes;
	}

	public class Timing {
		private long sTime = -1;
		private long eTime = -1;

		private long serverSyncTime = 0;
		private long localSyncTime = 0;

		private long runningTime = 0;

		public long getRunningTime() {
			// Both -1 and 0 count as unset. With start and end both set the result is their
			// difference; with only the start, it is measured on the local clock using the sync
			// offset, as in getElapsedTimeString.
			if (sTime != -1 && sTime != 0) {
				if (eTime != -1 && eTime != 0) {
					return eTime - sTime;
				}
				long diff = localSyncTime - serverSyncTime;
				runningTime = System.currentTimeMillis() - (sTime + diff);
				return runningTime;
			}
			return 0;
		}

		public void setInstanceTimes(long startTime, long currentServerTime, long endTime) {
			sTime = startTime;
			eTime = endTime;

			// The sync pair is captured only on the first call, unlike the module-level pair,
			// which setModuleTiming refreshes whenever it sets a start time.
			if(localSyncTime == 0){
				localSyncTime = System.currentTimeMillis();
				serverSyncTime = currentServerTime;
			}			
		}
	}

	public void setNodeErrors(Set<String> errors) {
		// Replaces the contents of the existing set, so a set obtained earlier from getNodeErrors
		// sees the new errors.
		this.nodeErrors.clear();
		this.nodeErrors.addAll(errors);
	}

	public Set<String> getNodeErrors(){
		return this.nodeErrors;
	}
	
	public String getModuleName(){
		return module.getName();
	}
}
