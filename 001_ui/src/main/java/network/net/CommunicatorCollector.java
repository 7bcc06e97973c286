/*
 * Keeps one registry of connected Communicators for the whole process. Each is indexed both by ID
 * and by connection key in two concurrent maps, and adding or removing updates both. On a server,
 * each add and removal is also recorded through CommunicatorDAO, and the constructor registers a
 * shutdown hook given the ID map. Removal also drops any status subscriptions held under that
 * communicator ID.
 */
package network.net;

import entity.dao.CommunicatorDAO;

import execution.StatusSubscriberManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pipeline.Constants;

public class CommunicatorCollector {
	private static CommunicatorCollector singleton = null;
	private final Map<String,Communicator> generalCommunicators = 
			new ConcurrentHashMap<String,Communicator>();
	private final Map<String, Communicator> connectionKeyToComm =
	        new ConcurrentHashMap<String, Communicator>();
	
	private CommunicatorCollector(){
		if(Constants.isServer())
			Runtime.getRuntime().addShutdownHook(
					new CommunicatorShutdown(generalCommunicators));
	}

	public static CommunicatorCollector getCommunicatorCollector(){
		// Created lazily under the class lock, so concurrent first calls build only one instance.
		synchronized (CommunicatorCollector.class) {
			if(singleton==null) singleton = new CommunicatorCollector();		
		}
		return singleton;
	}
	
	public void addGeneralCommunicator(Communicator communicator){
		if(communicator==null) throw new NullPointerException();
		// An existing entry with the same ID or connection key is replaced.
		generalCommunicators.put(communicator.getID(),communicator);
		connectionKeyToComm.put(communicator.getConnectionKey(), communicator);
		if(Constants.isServer()) CommunicatorDAO.add(communicator);
	}
	
	public void removeGeneralCommunicator(String id){
		if(id==null) throw new NullPointerException();
		// Subscriptions are cleared even when the ID is not registered; the maps and DAO change
		// only if an entry is found.
		StatusSubscriberManager ssManager = StatusSubscriberManager.getStatusSubscriberManager();
		if(ssManager!=null)
		  ssManager.removeAllByCommId(id);
		final Communicator c = generalCommunicators.remove(id);
		if(c!=null) {
			connectionKeyToComm.remove(c.getConnectionKey());
			if(Constants.isServer()) CommunicatorDAO.update_time_disconnected(c);
		}
	}
	
	public Communicator getGeneralCommunicator(String id){
		if(id==null) throw new NullPointerException();
		return generalCommunicators.get(id);
	}
	
	public boolean containsGeneralCommunicator(String address, int port, String username)
	  {
		// Linear scan over every registered communicator; all three values must match.
		for(Communicator c : generalCommunicators.values()) {
			if(c.getAddress().equals(address) && c.getUserName().equals(username) &&
					c.getPort()==port) {
				return true;
			}
		}
		return false;
	  	}
	
	public boolean containsGeneralCommunicator(String id){
		if(id==null) throw new NullPointerException();
		return generalCommunicators.containsKey(id);
	}
	
	public Set<String> generalCommunicatorKeySet(){
		// Live key view of the concurrent map, not a copy.
		return generalCommunicators.keySet();
	}
	
	public Communicator getCommunicatorByConnectionKey(String connectionKey){
		if(connectionKey==null) throw new NullPointerException();
		return connectionKeyToComm.get(connectionKey);
	}
	
	public String communicatorType(){
		return "FileTransferCommunicator";
	}
	
}
