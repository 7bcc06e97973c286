package execution.message;

import java.util.LinkedList;
import java.util.List;

import messaging.AbstractMessage;

/**
 * Send one of these to ExecutionManger; with details on
 *   Module
 *   instances
 *   
 *   Must supply a sessionID and moduleID.
 *   Can also supply a list of instances to be restarted.
 *   Or a boolean restartFailedOnly
 */
public class RestartModuleMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionID;
	private final String moduleID;
	private final List<Integer> instances;
	private final String requestor;
	private final boolean failedOnly;

	/**
	 * @param sessionID
	 * @param moduleID
	 * @param requestor
	 */
	public RestartModuleMessage(final String source, final String sink,
			final String sessionID, final String moduleID,final String requestor) {
		super(source, sink,"restartModule");
		// The same three non-empty checks are repeated in each constructor rather than delegated.
		// A change to one rule must be made in all three.
		if (sessionID == null || sessionID.equals("")) {
			throw new IllegalArgumentException("sessionID can not be null or empty");
		}
		if (moduleID == null || moduleID.equals("")) {
			throw new IllegalArgumentException("moduleID can not be null or empty");
		}
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		this.sessionID = sessionID;
		this.moduleID = moduleID;
		// Each constructor starts from a new empty LinkedList, so getInstances never returns null
		// and can be iterated without a check.
		this.instances = new LinkedList<Integer>();
		this.requestor = requestor;
		this.failedOnly = false;
	}
	
	/**
	 * @param sessionID
	 * @param moduleID
	 * @param instances
	 * @param requestor
	 */
	public RestartModuleMessage(final String source, final String sink, 
			final String sessionID, final String moduleID, final List<Integer> instances, final String requestor) {
		super(source, sink,"restartModule");
		if (sessionID == null || sessionID.equals("")) {
			throw new IllegalArgumentException("sessionID can not be null or empty");
		}
		if (moduleID == null || moduleID.equals("")) {
			throw new IllegalArgumentException("moduleID can not be null or empty");
		}
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		this.sessionID = sessionID;
		this.moduleID = moduleID;
		this.instances = new LinkedList<Integer>();
		// The caller's list is copied, so later changes to it do not alter this message;
		// duplicates are kept. A null list throws NullPointerException here, after the string
		// checks have passed.
		this.instances.addAll(instances);
		this.requestor = requestor;
		// Instances and failedOnly are never both set: this constructor fixes failedOnly to false,
		// and the boolean constructor leaves instances empty.
		this.failedOnly = false;
	}

	/**
	 * RestartFailedInstances only
	 * @param source
	 * @param sink
	 * @param sessionID
	 * @param moduleID
	 * @param requestor
	 * @param failedInstancesOnly whether only failed instances should be restarted
	 */
	public RestartModuleMessage(final String source, final String sink,
			final String sessionID, final String moduleID,
			final boolean failedInstancesOnly, final String requestor) {
		super(source, sink,"restartModule");
		if (sessionID == null || sessionID.equals("")) {
			throw new IllegalArgumentException("sessionID can not be null or empty");
		}
		if (moduleID == null || moduleID.equals("")) {
			throw new IllegalArgumentException("moduleID can not be null or empty");
		}
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		this.sessionID = sessionID;
		this.moduleID = moduleID;
		this.instances = new LinkedList<Integer>();
		this.requestor = requestor;
		this.failedOnly = failedInstancesOnly;
	}
	
	/**
	 * @return the sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * @return the moduleID
	 */
	public String getModuleID() {
		return moduleID;
	}

	/**
	 * @return the instances
	 */
	public List<Integer> getInstances() {
		return instances;
	}

	/**
	 * @return the requestor
	 */
	public String getRequestor() {
		return requestor;
	}

	/**
	 * @return the failedOnly
	 */
	public boolean isFailedOnly() {
		return failedOnly;
	}

}
