/*
 * Reports one server's load, tagged "serverStat". Job counts and the slot total are fixed at
 * construction, alongside an optional list of per-queue usage entries. Memory figures are added
 * afterwards through setMemory. The usage helpers add up used or limit values across that list,
 * either for all queues or for one. Messages sort by their sender string, and the communicator ID
 * is parsed from that same sender.
 */
package execution.message;

import execution.status.ExecutionUsageStatus;

import java.util.List;

import messaging.AbstractMessage;

import network.NetworkSourceStruct;

public class ServerStatMessage extends AbstractMessage implements Comparable<ServerStatMessage>{
	static final long serialVersionUID = 1;

	private final int backloggedJobCount;
	private final int queuedJobCount;
	private final int runningJobCount;

	private final int totalSlotCount;

	//Node resources
	private double totalMemory;
	private double freeMemory;
	private double totalVirtualMemory;
	private double freeVirtualMemory;

	private final List<ExecutionUsageStatus> usageStatusList;

	public ServerStatMessage(String from, String to, List<ExecutionUsageStatus> usageStatusList,
								int backloggedJobCount, int queuedJobCount, int runningJobCount, int totalSlotCount){
		super(from, to, "serverStat");

		this.usageStatusList = usageStatusList;
		this.backloggedJobCount = backloggedJobCount;
		this.queuedJobCount = queuedJobCount;
		this.runningJobCount = runningJobCount;
		this.totalSlotCount = totalSlotCount;
	}

	/**
	 * The memory fields are not final and stay 0.0 until this is called, so a message built
	 * without it reports zero for all four.
	 */
	public void setMemory(double totalMemory, double freeMemory, double totalVirtualMemory, double freeVirtualMemory){
		this.totalMemory = totalMemory;
		this.freeMemory = freeMemory;
		this.totalVirtualMemory = totalVirtualMemory;
		this.freeVirtualMemory = freeVirtualMemory;
	}

	public int getUsedByCurrentUser(){
		return getUsedByCurrentUser(null);
	}

	/**
	 * Adds getUsed over the list, skipping entries whose queue differs when a queue is given; a
	 * null queue counts every entry. Example: entries (A, used 2) and (B, used 3) give 5 for null
	 * and 2 for "A". A queue with no matching entry gives 0, while a null list gives -1.
	 */
	public int getUsedByCurrentUser(String queue){
		if(usageStatusList == null) return -1;

		int ret = 0;
		for(ExecutionUsageStatus usageStatus : usageStatusList){
			if(queue != null && !queue.equals(usageStatus.getQueue())) continue;
			ret += usageStatus.getUsed();
		}
		return ret;
	}

	public int getLimitPerUser(){
		return getLimitPerUser(null);
	}

	/**
	 * Uses the same filtering as getUsedByCurrentUser but adds limits, so several matching entries
	 * give the sum of their limits; -1 means there is no usage list.
	 */
	public int getLimitPerUser(String queue){
		if(usageStatusList == null) return -1;

		int ret = 0;
		for(ExecutionUsageStatus usageStatus : usageStatusList){
			if(queue != null && !queue.equals(usageStatus.getQueue())) continue;
			ret += usageStatus.getLimit();
		}
		return ret;
	}

	public List<ExecutionUsageStatus> getUsageStatusList(){
		return usageStatusList;
	}

	public int getBackloggedJobCount(){
		return backloggedJobCount;
	}

	public int getQueuedJobCount(){
		return queuedJobCount;
	}

	public int getRunningJobCount(){
		return runningJobCount;
	}

	public int getTotalSlotCount(){
		return totalSlotCount;
	}

	public double getTotalMemory(){
		return totalMemory;
	}

	public double getFreeMemory(){
		return freeMemory;
	}

	public double getTotalVirtualMemory(){
		return totalVirtualMemory;
	}

	public double getFreeVirtualMemory(){
		return freeVirtualMemory;
	}

	/**
	 * @return The communicator ID parsed from 'from'; if 'from' is 'null', returns null
	 */
	public String getCommunicatorID(){
		// Checked before parsing because NetworkSourceStruct is built from the sender string.
		if(getFrom() == null) return null;
		NetworkSourceStruct nss = new NetworkSourceStruct(getFrom());
		return nss.communicatorID;
	}

	@Override
	public int compareTo(ServerStatMessage ssm){
		// Orders messages alphabetically by sender string.
		return getFrom().compareTo(ssm.getFrom());
	}
}
