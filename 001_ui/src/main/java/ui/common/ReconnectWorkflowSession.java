/*
 * Wraps a stored session record together with the server address, port and communicator ID it
 * belongs to, so the UI can list sessions and reopen them. Most getters read straight through to
 * the wrapped SessionRAM, while the connection details and the read-only and open flags live on
 * this object. Equality, the natural order and six static comparators each fall back through
 * several fields, so a sorted list keeps a repeatable order for any pair of entries that differ in
 * the compared fields.
 */
package ui.common;

import entity.ram.SessionRAM;

import java.util.Comparator;

public class ReconnectWorkflowSession 
	implements Comparable<ReconnectWorkflowSession> {
	
	/**
	 * The session is kept by reference, so later changes to it show through every delegating
	 * getter; isOpen is not set here and starts false.
	 */
	public ReconnectWorkflowSession(SessionRAM session, String serverAddress, 
			int port, String communicatorID, boolean isreadonly) {
		
		this.session = session;
		this.serverAddress = serverAddress;
		this.serverPort = port;
		this.communicatorID = communicatorID;
		this.isReadOnly = isreadonly;
	}
	
	public String getSessionKey() {
		return session.getId();
	}

	public String getUser() {
		return session.getUsername();
	}
	
	public String getFilename() {
		return session.getFilename();
	}

	public long getStartTime() {
		return session.getTime_started();
	}
	
	public long getEndTime() {
		return session.getTime_completed();
	}
	
	/**
	 * START_TIME_SORT uses this as the sort key for a session whose start time is zero.
	 */
	public long getBacklogTime() {
		return session.getTime_backlogged();
	}
	
	public String getServerAddress() {
		return serverAddress;
	}
	
	public int getServerPort() {
		return serverPort;		
	}
	
	public String getCommunicatorID() { return communicatorID; }

	public boolean isPaused() {
		return session.isPaused();
	}	
	
	public boolean isBacklogged() {
		return session.isBacklogged();
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
	/**
	 * Only this setter changes isOpen, and the flag plays no part in equals or in any ordering.
	 */
	public void setIsOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	
	public boolean isReadOnly() {
		return isReadOnly;
	}
	
	/**
	 * Two wrappers match when session ID, communicator ID, start and end times, filename, server
	 * address and port all agree; username, paused and backlog state and both flags are ignored. A
	 * null string field on the other object makes this throw NullPointerException.
	 */
	@Override
	public boolean equals(Object anotherObject) {
		
		if (anotherObject == this)
			return true;
		
		if (anotherObject instanceof ReconnectWorkflowSession) { 
			
			ReconnectWorkflowSession anotherRWS = 
					(ReconnectWorkflowSession) anotherObject;
					
			if (anotherRWS.getSessionKey().equals(session.getId()) && 
				anotherRWS.getCommunicatorID().equals(communicatorID) &&
				anotherRWS.getStartTime() == session.getTime_started() && 
				anotherRWS.getEndTime() == session.getTime_completed() && 
				anotherRWS.getFilename().equals(session.getFilename()) && 
				anotherRWS.getServerAddress().equals(serverAddress) &&
				anotherRWS.getServerPort() == serverPort) {				
									
				return true; 
			}
		} 
			
		return false;
	}
	
	/**
	 * Orders by start time newest first, then by server address, filename and session key
	 * ascending; port, communicator ID and end time take no part in this order.
	 */
	@Override
	public int compareTo(ReconnectWorkflowSession rwsThat) {	
		
		if (this == rwsThat || this.equals(rwsThat)) 
			return EQUAL;
	
		int comparison;
		//Compare dates in descending order.
		Long thisLong = new Long(this.getStartTime()); 	
		// Long.compareTo yields -1, 0 or 1, so multiplying by DESCENDING just flips it: a start of
		// 200 against 100 gives 1, then -1, putting the later session first.
		comparison = DESCENDING * thisLong.compareTo(rwsThat.getStartTime());
		
		if (comparison != EQUAL)  
			return comparison;	
		
		//Compare server addresses 	
		comparison = 
			this.getServerAddress().compareTo(rwsThat.getServerAddress());
		
		if (comparison != EQUAL) 
			return comparison;			
		
		//Compare filenames		
		comparison = this.getFilename().compareTo(rwsThat.getFilename()); 
		
		if (comparison != EQUAL) 
			return comparison;	
		
		//Compare sessionIds			
		comparison = 
			this.getSessionKey().compareTo(rwsThat.getSessionKey()); 
			
		if (comparison != EQUAL) 
			return comparison;
				
		//Everything is equal.
		return EQUAL;
	}
	
	/**
	 * Sorts oldest first, then by server address, filename and session key.
	 */
	public static Comparator<ReconnectWorkflowSession> START_TIME_SORT = 
		new Comparator<ReconnectWorkflowSession>() {
	    @Override
	    public int compare(ReconnectWorkflowSession aThis, 
	    				   ReconnectWorkflowSession aThat) {
	    	
	    	// Every comparator checks identity and equals first, so a pair that equals matches
	    	// returns zero before the field chain runs.
	    	if (aThis == aThat || aThis.equals(aThat)) 
				return EQUAL;
	    	
	    	int comparison;			
			//Compare dates, falling back to the backlog time if not started
			Long thisLong = aThis.getStartTime();
			if (thisLong == 0) {
				thisLong = aThis.getBacklogTime();
			}
			
			Long thatLong = aThat.getStartTime();
			if (thatLong == 0) {
				thatLong = aThat.getBacklogTime();
			}
			
			comparison = thisLong.compareTo(thatLong);
						
			if (comparison != EQUAL)  
				return comparison;		
			
			//Compare server addresses 	
			comparison = 
				aThis.getServerAddress().compareTo(aThat.getServerAddress());
			
			if (comparison != EQUAL) 
				return comparison;			
			
			//Compare filenames		
			comparison = aThis.getFilename().compareTo(aThat.getFilename()); 
			
			if (comparison != EQUAL) 
				return comparison;	
			
			//Compare sessionIds			
			comparison = 
				aThis.getSessionKey().compareTo(aThat.getSessionKey()); 
				
			if (comparison != EQUAL) 
				return comparison;
					
			//Everything is equal.
			return EQUAL;
	    }
	};
	
	/**
	 * Sorts by end time ascending, with start time breaking ties ahead of server address, filename
	 * and session key.
	 */
	public static Comparator<ReconnectWorkflowSession> END_TIME_SORT = 
		new Comparator<ReconnectWorkflowSession>() {
	    @Override
	    public int compare(ReconnectWorkflowSession aThis, 
	    		ReconnectWorkflowSession aThat) {
	    	
	    	if (aThis == aThat || aThis.equals(aThat)) 
				return EQUAL;
			
			int comparison;	
			//Compare dates.  
			
			Long thisLong = new Long(aThis.getEndTime());
			comparison = thisLong.compareTo(aThat.getEndTime());
			
			if (comparison != EQUAL) 
				return comparison;
			
			thisLong = new Long(aThis.getStartTime());
			comparison = thisLong.compareTo(aThat.getStartTime());
			
			if (comparison != EQUAL) 
				return comparison;
			
			//Compare server addresses 	
			comparison = 
				(aThis.getServerAddress()).compareTo(aThat.getServerAddress());
			
			if (comparison != EQUAL) 
				return comparison;			
			
			//Compare filenames		
			comparison = aThis.getFilename().compareTo(aThat.getFilename()); 
			
			if (comparison != EQUAL) 
				return comparison;
			
			//Compare sessionIds			
			comparison = 
				aThis.getSessionKey().compareTo(aThat.getSessionKey()); 
				
			if (comparison != EQUAL) 
				return comparison;
					
			//Everything is equal.
			return EQUAL;
	    }
	};	

	/**
	 * String.compareTo is case-sensitive, so uppercase filenames sort before lowercase ones; ties
	 * fall back to start time, server address and session key.
	 */
	public static Comparator<ReconnectWorkflowSession> FILE_NAME_SORT = 
		new Comparator<ReconnectWorkflowSession>() {
	    @Override
	    public int compare(ReconnectWorkflowSession aThis, 
	    				   ReconnectWorkflowSession aThat) {
	    	
	    	if (aThis == aThat || aThis.equals(aThat)) 
				return EQUAL;	
	    	
			int comparison;	
			//Compare filenames		
			comparison = aThis.getFilename().compareTo(aThat.getFilename()); 
			
			if (comparison != EQUAL) 
				return comparison;
			
			//Compare dates.  
			
			Long thisLong = new Long(aThis.getStartTime());
			comparison = thisLong.compareTo(aThat.getStartTime());
			
			if (comparison != EQUAL) 
				return comparison;
			
			//Compare server addresses 	
			comparison = 
				aThis.getServerAddress().compareTo(aThat.getServerAddress());
			
			if (comparison != EQUAL) 
				return comparison;				
			
			//Compare sessionIds			
			comparison = 
				aThis.getSessionKey().compareTo(aThat.getSessionKey()); 
				
			if (comparison != EQUAL) 
				return comparison;
					
			//Everything is equal.
			return EQUAL;
	    }
	};	
	
	/**
	 * The later keys only matter when two different wrappers share a session key, such as the same
	 * session listed from two servers.
	 */
	public static Comparator<ReconnectWorkflowSession> SESSION_ID_SORT = 
		new Comparator<ReconnectWorkflowSession>() {
	    @Override
	    public int compare(ReconnectWorkflowSession aThis, 
	    				   ReconnectWorkflowSession aThat) {
	    	
	    	if (aThis == aThat || aThis.equals(aThat)) 
				return EQUAL;
	    	
	    	int comparison;
			//Compare sessionIds			
			comparison = 
				aThis.getSessionKey().compareTo(aThat.getSessionKey()); 
				
			if (comparison != EQUAL) 
				return comparison;
			
	    	//Compare dates 		
			Long thisLong = new Long(aThis.getStartTime());
			comparison = thisLong.compareTo(aThat.getStartTime());
						
			if (comparison != EQUAL)  
				return comparison;			
	
			//Compare server addresses 	
			comparison = 
				aThis.getServerAddress().compareTo(aThat.getServerAddress());
			
			if (comparison != EQUAL) 
				return comparison;			
			
			//Compare filenames		
			comparison = aThis.getFilename().compareTo(aThat.getFilename()); 
			
			if (comparison != EQUAL) 
				return comparison;				

			//Everything is equal.
			return EQUAL;
	    }
	};
	
	/**
	 * Usernames are lowered with the default locale, so "Bob" and "bob" tie and fall through to
	 * server address, start time, filename and session key.
	 */
	public static Comparator<ReconnectWorkflowSession> USERNAME_SORT = 
		new Comparator<ReconnectWorkflowSession>() {
	    @Override
	    public int compare(ReconnectWorkflowSession aThis, 
	    				   ReconnectWorkflowSession aThat) {
	    	
	    	if (aThis == aThat || aThis.equals(aThat)) 
				return EQUAL;	
	    	
			int comparison;
					
			//Compare usernames		
			comparison = aThis.getUser().toLowerCase().
							compareTo(aThat.getUser().toLowerCase());
			if (comparison != EQUAL) 
				return comparison;

			//Compare server addresses 	
			comparison = 
				aThis.getServerAddress().compareTo(aThat.getServerAddress());
			
			if (comparison != EQUAL) 
				return comparison;	
			
			//Compare dates.  			
			Long thisLong = new Long(aThis.getStartTime());
			comparison = thisLong.compareTo(aThat.getStartTime());
			
			if (comparison != EQUAL) 
				return comparison;
			
			//Compare filenames		
			comparison = aThis.getFilename().compareTo(aThat.getFilename()); 
			
			if (comparison != EQUAL) 
				return comparison;
			
			//Compare sessionIds			
			comparison = 
				aThis.getSessionKey().compareTo(aThat.getSessionKey()); 
				
			if (comparison != EQUAL) 
				return comparison;
					
			//Everything is equal.	
			return EQUAL;
	    }
	};	
	
	/**
	 * Groups entries by server address, each group ordered oldest start first, then by filename
	 * and session key.
	 */
	public static Comparator<ReconnectWorkflowSession> SERVER_SORT = 
		new Comparator<ReconnectWorkflowSession>() {
	    @Override
	    public int compare(ReconnectWorkflowSession aThis, 
	    				   ReconnectWorkflowSession aThat) {
	    	
	    	if (aThis == aThat || aThis.equals(aThat)) 
				return EQUAL;	
	    	
			int comparison;
					
			//Compare server addresses 	
			comparison = 
				aThis.getServerAddress().compareTo(aThat.getServerAddress());
			
			if (comparison != EQUAL) 
				return comparison;	
			
			//Compare dates.  			
			Long thisLong = new Long(aThis.getStartTime());
			comparison = thisLong.compareTo(aThat.getStartTime());
			
			if (comparison != EQUAL) 
				return comparison;
			
			//Compare filenames		
			comparison = aThis.getFilename().compareTo(aThat.getFilename()); 
			
			if (comparison != EQUAL) 
				return comparison;
			
			//Compare sessionIds			
			comparison = 
				aThis.getSessionKey().compareTo(aThat.getSessionKey()); 
				
			if (comparison != EQUAL) 
				return comparison;
					
			//Everything is equal. 	
			return EQUAL;
	    }
	};
		
	//Real workflow session
	private SessionRAM session;
	/**
	 * The address takes part in equals and in every ordering, while port and communicator ID are
	 * compared only in equals.
	 */
	private String serverAddress;
	private int serverPort;
	private String communicatorID;
	
	private boolean isOpen;	
	/**
	 * Set once by the constructor; no method changes it afterwards.
	 */
	private boolean isReadOnly;

	/**
	 * Zero result every comparison step is checked against; DESCENDING reverses the sign of the
	 * start-time comparison.
	 */
	private static final int EQUAL = 0;
	private static final int DESCENDING = -1;
}
