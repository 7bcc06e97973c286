/*
 * Carries a request for output images of one workflow session, holding the session ID, the module
 * instance volumes to include and the requestor. The constructor rejects a null or empty session
 * ID or requestor, and the getters return the stored values unchanged.
 */
package execution.message;

import data.ModuleInstanceVolume;

import java.util.List;

import messaging.AbstractMessage;

public class OutputImageMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionID;
	private final List<ModuleInstanceVolume> moduleinstances;
	private final String requestor;
	
	/**
	 * @param sessionID
	 * @param requestor
	 */
	public OutputImageMessage(final String source, final String sink,
			final String sessionID, final List<ModuleInstanceVolume> moduleinstances, final String requestor) {
		super(source, sink,"outputImage");
		// An empty string is refused just like null.
		if (sessionID == null || sessionID.equals("")) {
			throw new IllegalArgumentException("sessionID can not be null or empty");
		}
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		this.sessionID = sessionID;
		// The list is stored as passed, without a null check, so sender and message share the same
		// list.
		this.moduleinstances = moduleinstances;
		this.requestor = requestor;
	}
	
	/**
	 * @return the sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Get a list of all included module instances
	 * @return
	 */
	public List<ModuleInstanceVolume> getModuleInstances() {
		return moduleinstances;
	}

	/**
	 * @return the requester
	 */
	public String getRequestor() {
		return requestor;
	}

}
