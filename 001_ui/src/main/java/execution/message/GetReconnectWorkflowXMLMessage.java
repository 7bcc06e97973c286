package execution.message;

import messaging.AbstractMessage;

/**
 * Request a saved workflow XML from a remote machine.
 */
public class GetReconnectWorkflowXMLMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionID;
	private final String requestor;
	private final String communicatorID;
	private final String fileName;

	/**
	 * 
	 * @param source
	 * @param sink
	 * @param sessionID
	 * @param communicatorID
	 * @param requestor
	 * @param fileName	- Which file to request
	 */
	public GetReconnectWorkflowXMLMessage(final String source, final String sink,
			final String sessionID, final String communicatorID, final String requestor, final String fileName) {
		// None of the four fields is validated; any of them may be null.
		super(source, sink, "reconnectXML");
		// Parameter order is sessionID, communicatorID, requestor, fileName, which differs from
		// the field order. All are Strings, so a swap compiles silently.
		this.sessionID = sessionID;
		this.requestor = requestor;
		this.communicatorID = communicatorID;
		this.fileName = fileName;
	}

	/**
	 * @return the sessionID
	 */
	public String getSessionID() {
		return sessionID;
	}

	/**
	 * @return the requestor
	 */
	public String getRequestor() {
		return requestor;
	}

	/**
	 * @return the communicatorID
	 */
	public String getCommunicatorID() {
		return communicatorID;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
}
