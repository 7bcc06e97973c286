package execution.message;

import messaging.AbstractMessage;

/**
 * Send this message whenever you want to stop currently executing workflow.
 */
public class ExecutionStopWorkflowMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionId;

	/**
	 * @param source
	 * @param sink
	 * @param sessionId
	 */
	public ExecutionStopWorkflowMessage(final String source, final String sink,
			final String sessionId) {
		super(source, sink, "stopExecutingWorkflow");
		// Only null is rejected; an empty session id passes, unlike PauseWorkflowMessage and
		// ResetWorkflowMessage, which also reject empty.
		if (sessionId == null) {
			throw new IllegalArgumentException("Session ID can not be null");
		}
		this.sessionId = sessionId;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

}
