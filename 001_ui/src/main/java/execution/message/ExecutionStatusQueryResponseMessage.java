package execution.message;

import entity.EntityRequest;

import messaging.AbstractMessage;

/**
 * @see ExecutionStatusQueryMessage
 */
public class ExecutionStatusQueryResponseMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final EntityRequest eReq;
	private final String requestor;
	private String execStatusXML;
	private final long timestamp;
	

	/**
	 * @param source
	 * @param sink
	 * @param eReq
	 * @param requestor
	 * @param execStatusXML
	 * @see ExecutionStatusQueryMessage
	 */
	public ExecutionStatusQueryResponseMessage(final String source, final String sink,
			final EntityRequest eReq, final String requestor, final String execStatusXML) {
		super(source, sink, "execStatusQueryResponse");
		// Only requestor must be non-empty here. eReq goes straight to validate_Node without a
		// separate null check, and execStatusXML may be null.
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		EntityRequest.validate_Node(eReq);
		// Milliseconds since the epoch, taken when this response object is built rather than when
		// it is received.
		this.timestamp =  System.currentTimeMillis();
		this.eReq = eReq;
		this.requestor = requestor;
		this.execStatusXML = execStatusXML;
	}
	
	/**
	 * @return the eReq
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

	/**
	 * @return the execStatusXML
	 */
	public String getExecStatusXML() {
		return execStatusXML;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

}
