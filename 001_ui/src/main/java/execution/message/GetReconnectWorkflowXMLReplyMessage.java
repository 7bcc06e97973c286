package execution.message;

import messaging.AbstractMessage;

/**
 * Reply to GetReconnectWorkflowXMLMessage carrying the saved workflow XML.
 */
public class GetReconnectWorkflowXMLReplyMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String sessionID;
	private final String requestor;
	private final String communicatorID;
	private final String fileName;
	private String workflowXML;

	/**
	 * @param source
	 * @param sink
	 * @param sessionID
	 * @param communicatorID
	 * @param requestor
	 * @param fileName
	 * @param workflowXML
	 */
	public GetReconnectWorkflowXMLReplyMessage(final String source, final String sink,
			final String sessionID, final String communicatorID, final String requestor,
			final String fileName, final String workflowXML) {
		// Parameter order matches GetReconnectWorkflowXMLMessage, with workflowXML last.
		// communicatorID and requestor are both Strings, so swapping them compiles. Nothing is
		// validated.
		super(source, sink, "reconnectXMLReply");
		this.sessionID = sessionID;
		this.requestor = requestor;
		this.communicatorID = communicatorID;
		this.fileName = fileName;
		this.workflowXML = workflowXML;
	}
	
	/**
	 * @return the workflowXML
	 */
	public String getWorkflowXML() {
		return workflowXML;
	}
	
	/**
	 * workflowXML is the only mutable field, so it can be set or replaced after construction while
	 * the other fields stay fixed.
	 */
	public void setWorkflowXML(final String xml) {
		this.workflowXML = xml;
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
