package execution.message;

import entity.ram.SessionRAM;

import java.util.List;

import messaging.AbstractMessage;

public class ListExecutionSessionsReplyMessage extends AbstractMessage {
	static final long serialVersionUID = 1L;
	private final List<SessionRAM> sessions;


	/**
	 * @param source
	 * @param sink
	 * @param sessions
	 */
	public ListExecutionSessionsReplyMessage(final String source, final String sink,
			final List<SessionRAM> sessions) {
		super(source, sink, "listSessionsReply");
		// The list is stored as given, not copied. Null is accepted, and getSessions then returns
		// null.
		this.sessions = sessions;
	}

	/**
	 * Return a list of SessionRAM
	 * @return the sessions
	 */
	public java.util.List<SessionRAM> getSessions() {
		return sessions;
	}

}
