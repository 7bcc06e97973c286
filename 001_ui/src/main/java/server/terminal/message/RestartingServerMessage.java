/*
 * A message with no payload whose command type is supplied by the caller. The factory builds it
 * with "SERVER_RESTARTING_SERVER".
 */
package server.terminal.message;

import messaging.AbstractMessage;

public class RestartingServerMessage extends AbstractMessage
{
	public RestartingServerMessage(String source, String sink, String commandType)
	{
		super(source, sink, commandType);
	}

	static final long serialVersionUID = 1;
}
