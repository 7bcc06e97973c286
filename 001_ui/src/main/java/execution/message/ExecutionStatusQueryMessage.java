package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * Use this to query an ExecutionManager for the execution status of a workflow or module(s)
 * @see ExecutionStatusQueryResponseMessage
 */
public class ExecutionStatusQueryMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String requestor;
	private EntityRequest eReq;


	/**
	 * Query an ExecutionManager for the execution status of a workflow or module(s)
	 * @param source
	 * @param sink
	 * @param eReq	Workflow or module(s)
	 * @param requestor	Who requested this info?
	 */
	public ExecutionStatusQueryMessage(final String source, final String sink, 
			final EntityRequest eReq, final String requestor) {
		super(source, sink, "execStatusQuery");
		// A null request is rejected here, before validate_Node ever sees it.
		if (eReq == null) {
			throw new IllegalArgumentException("Entity request object cannot be null");
		}
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		// Runs only after both checks above pass. The query uses validate_Node, not the
		// validate_Instance used by the output file messages.
		EntityRequest.validate_Node(eReq);
		this.eReq = eReq;
		this.requestor = requestor;
	}
	
	/**
	 * Return the workflow/module(s) whose execution status are being requested
	 * @return
	 */
	public EntityRequest getEntityRequest() {
		return eReq;
	}
	
	/**
	 * Return the requestor.
	 * @return
	 */
	public String getRequestor() {
		return requestor;
	}


}
