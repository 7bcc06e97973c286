package execution.message;

import messaging.AbstractMessage;

/**
 * Request a list of sessionRAMs
 * @see ListExecutionSessionsReplyMessage
 */
public class ListExecutionSessionsMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final String requestor;
	private final String communicatorID;
	private final boolean listAllUsers;
	private final boolean notFinishedOnly;
	private final boolean includeInstanceStateCounts;
	

	/**
	 * Request a list of sessionRAMs for the user described by communicatorID
	 * @param source
	 * @param sink
	 * @param requestor
	 * @param communicatorID
	 * @see ListExecutionSessionHistoryMessage
	 */
	public ListExecutionSessionsMessage(final String source, final String sink,
			final String requestor, final String communicatorID) {
		// Short form: all three flags are false. That means only communicatorID's own sessions, in
		// any state, without instance state counts.
		super(source, sink, "listSessions");
		// requestor is required in both constructors. communicatorID is never checked, and
		// listAllUsers true overrides it anyway.
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		this.requestor = requestor;
		this.communicatorID = communicatorID;
		listAllUsers = false;
		notFinishedOnly = false;
		includeInstanceStateCounts = false;
	}

	/**
	 * @param source
	 * @param sink
	 * @param requestor
	 * @param communicatorID
	 * @param listAllUsers set this to true to override communicatorID and list all
	 * 					   users sessions indifferently of project and log in name
	 * @param includeInstanceStateCounts
	 * @param notFinishedOnly
	 */
	public ListExecutionSessionsMessage(final String source, final String sink,
			final String requestor, final String communicatorID,
			final boolean listAllUsers, final boolean includeInstanceStateCounts,
			final boolean notFinishedOnly) {
		// Parameter order is listAllUsers, includeInstanceStateCounts, notFinishedOnly, which
		// differs from the field and getter order. All three are booleans, so a swapped call
		// compiles unnoticed.
		super(source, sink, "listSessions");
		if (requestor == null || requestor.equals("")) {
			throw new IllegalArgumentException("requestor can not be null or empty");
		}
		this.requestor = requestor;
		this.communicatorID = communicatorID;
		this.listAllUsers = listAllUsers;
		this.notFinishedOnly = notFinishedOnly;
		this.includeInstanceStateCounts = includeInstanceStateCounts;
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
	 * @return the listAllUsers
	 */
	public boolean isListAllUsers() {
		return listAllUsers;
	}

	/**
	 * @return the notFinishedOnly
	 */
	public boolean isNotFinishedOnly() {
		return notFinishedOnly;
	}

	/**
	 * @return the includeInstanceStateCounts
	 */
	public boolean isIncludeInstanceStateCounts() {
		return includeInstanceStateCounts;
	}

}
