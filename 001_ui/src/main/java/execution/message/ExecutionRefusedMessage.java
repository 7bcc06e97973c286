package execution.message;

import java.util.List;

import messaging.AbstractMessage;

/**
 * Notifies communicator that his execution request wasn't accepted by execution
 * manager.
 */
public class ExecutionRefusedMessage extends AbstractMessage {
	/**
	 * ID associated with this session.
	 */
	private String sessionId;

	static final long serialVersionUID = 1L;

	/**
	 * @param source
	 * @param sink
	 * @param sessionId
	 */
	public ExecutionRefusedMessage(final String source, final String sink, final String sessionId) {
		super(source, sink, "EXECUTION_EXECUTE_REFUSED");
		// Only null is rejected; an empty session id is accepted. Every refusal therefore names
		// some session, even if that name is empty.
		if (sessionId == null) {
			throw new IllegalArgumentException("Session id can't be null");
		}
		this.sessionId = sessionId;
	}

	/**
	 * @param source
	 * @param sinks
	 * @param sessionId
	 */
	public ExecutionRefusedMessage(final String source, final List<String> sinks, final String sessionId) {
		super(source, sinks, "EXECUTION_EXECUTE_REFUSED");
		// Same null-only rule as the single-sink constructor.
		if (sessionId == null) {
			throw new IllegalArgumentException("Session id can't be null");
		}
		this.sessionId = sessionId;
	}

	/**
	 * @return the sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}
	
}
