package execution.message;

import messaging.AbstractMessage;

/**
 * Module sends this message in order to tell communicator what is the sessionID
 * belonging to his temporary key.
 */
public class ExecutionSessionIdResponseMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String tempKey;
	private final String sessionId;

	/**
	 * @param source
	 * @param sink
	 * @param tempKey
	 * @param sessionId
	 */
	public ExecutionSessionIdResponseMessage(final String source, final String sink,
			final String tempKey, final String sessionId) {
		super(source, sink, "sessionIdResponse");
		// Same temp key rule as the request: null or empty throws.
		if (tempKey == null || tempKey.equals("")) {
			throw new IllegalArgumentException("Temp Key can not be null or empty");
		}
		this.tempKey = tempKey;
		// sessionId is stored unchecked, so null is allowed, unlike ExecutionRefusedMessage, which
		// rejects a null id.
		this.sessionId = sessionId;
	}
	
	/**
	 * @return the tempKey
	 */
	public String getTempKey() {
		return tempKey;
	}
	
	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}

}
