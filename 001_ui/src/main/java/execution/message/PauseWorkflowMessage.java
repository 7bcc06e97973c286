package execution.message;

import messaging.AbstractMessage;

public class PauseWorkflowMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionID;
	
	/**
	 * Pause the workflow attached to the given sessionID
	 * @param source
	 * @param sink
	 * @param sessionID Attached to the workflow to pause
	 */
	public PauseWorkflowMessage(final String source, final String sink,
			final String sessionID) {
		super(source, sink, "pauseWorkflow");
		// Null and empty are both rejected here, whereas ExecutionStopWorkflowMessage rejects only
		// null.
		if (sessionID == null || sessionID.equals("")) {
			throw new IllegalArgumentException("sessionID can not be null or empty");
		}
		this.sessionID = sessionID;
	}
	
	/**
	 * @return the sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}
}
