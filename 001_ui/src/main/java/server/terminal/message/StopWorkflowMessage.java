/*
 * Asks for a workflow to be stopped, identified by a session key. The constructor stores the key,
 * and no public method of this class can change it afterwards.
 */
package server.terminal.message;

import messaging.AbstractMessage;

public class StopWorkflowMessage extends AbstractMessage
{
	public StopWorkflowMessage(String source, String sink, String sessionID)
	{
		super(source, sink, "stopWorkflow");
		setSessionID(sessionID);
	}

	public String getSessionID() { return sessionID; }

	private void setSessionID(String sid) { sessionID = sid; }

	String sessionID = null;
	static final long serialVersionUID = 1;
}
