package execution.message;

import messaging.AbstractMessage;

/**
 * Communicator sends this message in order to find out the current sessionID.
 * This is typically needed if he's only got a temporary key.
 */
public class ExecutionSessionIdRequestMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String tempKey;
	private String requestor;

	/**
	 * @param source
	 * @param sink
	 * @param tempKey
	 * @param requestor
	 */
	public ExecutionSessionIdRequestMessage(final String source, final String sink,
			final String tempKey, final String requestor) {
		super(source, sink, "sessionIdRequest");
		// Null and empty temp keys are both rejected. ExecutionSessionIdResponseMessage carries
		// the same temp key back, alongside the session id.
		if (tempKey == null || tempKey.equals("")) {
			throw new IllegalArgumentException("Temp Key can not be null or empty");
		}
		// requestor is not checked and may be null or empty.
		this.requestor = requestor;
		this.tempKey = tempKey;
	}

	/**
	 * Return the requestor.
	 * @return
	 */
	public String getRequestor() {
		return requestor;
	}

	/**
	 * @return the tempKey
	 */
	public String getTempKey() {
		return tempKey;
	}
}
