package execution.message;

import messaging.AbstractMessage;

/** Send this message when you want to reset a workflow session */
public class ResetWorkflowMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionId;

	public ResetWorkflowMessage(final String source, final String sink,
			final String sessionId) {
		super(source, sink, "resetWorkflow");
		// Null and empty are both rejected, matching PauseWorkflowMessage.
		if (sessionId == null || sessionId.equals("")) {
			throw new IllegalArgumentException("SessionID can not be null or empty");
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
