package execution.message;

import messaging.AbstractMessage;

/** This message is sent by a manager to indicate he's interested in
 * getting workflow updates for the session.
 */
public class RegisterWorkflowForStatusUpdateMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionId;
	private final String requestor;

	/**
	 * @param source
	 * @param sink
	 * @param sessionId
	 * @param requestor
	 */
	public RegisterWorkflowForStatusUpdateMessage(final String source,
			final String sink, final String sessionId, final String requestor) {
		super(source, sink, "registerWorkflowForStatusUpdates");
		// Both the session and the requestor must be non-empty. ExecutionStatusUpdateMessage, the
		// update this registration asks for, performs no such check on its session id.
		if (sessionId == null || sessionId.equals("")) {
			throw new IllegalArgumentException("SessionID can not be null or empty");
		}
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("Requestor can not be null or empty");
		}
		this.sessionId = sessionId;
		this.requestor = requestor;
	}
	
	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * @return the requestor
	 */
	public String getRequestor() {
		return requestor;
	}

}
