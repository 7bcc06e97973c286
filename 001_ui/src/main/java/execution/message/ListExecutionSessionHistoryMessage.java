package execution.message;

import messaging.AbstractMessage;

/**
 * Request a list of all execution entries for the user specified by communicatorId.
 */
public class ListExecutionSessionHistoryMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String requestor;
	private final String communicatorID;
	/**
	 * When true, only sessions that did not finish successfully are listed; false asks for every
	 * entry.
	 */
	private final boolean notFinishedOnly;
	

	/**
	 * @param source
	 * @param sink
	 * @param requestor
	 * @param communicatorID
	 * @param notFinishedOnly  Set this to true if we want the list of all not-successfully finished workflows
	 */
	public ListExecutionSessionHistoryMessage(final String source, final String sink,
			final String requestor, final String communicatorID, final boolean notFinishedOnly) {
		super(source, sink, "listSessionHistory");
		// Only requestor is required; communicatorID may be null or empty.
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		this.requestor = requestor;
		this.communicatorID = communicatorID;
		this.notFinishedOnly = notFinishedOnly;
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
	 * @return the notFinishedOnly
	 */
	public boolean isNotFinishedOnly() {
		return notFinishedOnly;
	}

}
