package execution.message;

import messaging.AbstractMessage;

/** Send this message when you want to remap an active or loaded workflow */
public class RemapExecutionMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionId;
	private final String communicatorID;

	public RemapExecutionMessage(final String source, final String sink,
			final String sessionId, final String communicatorID) {
		super(source, sink, "remapExecution");
		// Both ids must be non-empty. Here the communicator id is required, unlike in the session
		// list messages, where it may be null.
		if (sessionId == null || sessionId.equals("")) {
			throw new IllegalArgumentException("SessionID can not be null or empty");
		}
		if (communicatorID == null || communicatorID.equals("")) {
			throw new IllegalArgumentException("CommunicatorID can not be null or empty");
		}
		this.sessionId = sessionId;
		this.communicatorID = communicatorID;
	}

	/**
	 * What session should be remapped
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

	/** Who is asking?  */
	public String getCommunicatorID() {
		return communicatorID;
	}
}
