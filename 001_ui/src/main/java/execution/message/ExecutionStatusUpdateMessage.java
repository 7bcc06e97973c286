package execution.message;

import messaging.AbstractMessage;

/*
 * Kan heta om till WorkflowStatusUpdateMessage
 * 
 * StatusUpdateMesssage borde vara en AbstractMessage som IntermediatMessage 
 * 
 */
/**
 * Notify registered managers if the status of the workflow executed within
 * session associated with given sessionId has changed
 */
public class ExecutionStatusUpdateMessage extends AbstractMessage  {
	static final long serialVersionUID = 1L;
	private final String sessionId;
	private final String workflowStatusXML;

	/**
	 * @param source
	 * @param sink
	 * @param sessionId
	 * @param workflowStatusXML
	 */
	public ExecutionStatusUpdateMessage(final String source, final String sink,
			final String sessionId, final String workflowStatusXML) {
		// Nothing is validated: sessionId and workflowStatusXML may both be null or empty, unlike
		// most messages here, which reject a null session id.
		super(source, sink, "statusUpdate");
		this.sessionId = sessionId;
		this.workflowStatusXML = workflowStatusXML;
	}

	/**
	 * @return the workflowStatusXML
	 */
	public String getWorkflowStatusXML() {
		return workflowStatusXML;
	}
	
	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}
}
