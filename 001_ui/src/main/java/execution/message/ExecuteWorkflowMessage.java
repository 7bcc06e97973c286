package execution.message;

import messaging.AbstractMessage;

/**
 * Communicator sends this message to have the execution manager run a workflow. The manager
 * answers with the session id for the temporary key (ExecutionSessionIdResponseMessage), or with
 * an ExecutionRefusedMessage / UnableToTranslateMessage.
 */
public class ExecuteWorkflowMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String tempKey;
	private final String workflowXML;
	private final String fileName;
	private final String requestor;

	/**
	 * @param source
	 * @param sink
	 * @param tempKey key the client gave this submission until it knows its session id
	 * @param workflowXML the workflow (.pipe XML) to run
	 * @param fileName name of the workflow file, shown in session lists
	 * @param requestor user who runs the workflow
	 */
	public ExecuteWorkflowMessage(final String source, final String sink, final String tempKey,
			final String workflowXML, final String fileName, final String requestor) {
		super(source, sink, "executeWorkflow");
		if (tempKey == null || tempKey.equals("")) {
			throw new IllegalArgumentException("Temp Key can not be null or empty");
		}
		if (workflowXML == null || workflowXML.equals("")) {
			throw new IllegalArgumentException("Workflow XML can not be null or empty");
		}
		this.tempKey = tempKey;
		this.workflowXML = workflowXML;
		this.fileName = fileName;
		this.requestor = requestor;
	}

	public String getTempKey() {
		return tempKey;
	}

	public String getWorkflowXML() {
		return workflowXML;
	}

	public String getFileName() {
		return fileName;
	}

	public String getRequestor() {
		return requestor;
	}
}
