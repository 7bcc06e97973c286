/*
 * A message with no payload, holding only the source, the sink and the command type
 * "doGarbageCollection".
 */
package server.terminal.message;

import messaging.AbstractMessage;

public class DoGarbageCollectionMessage extends AbstractMessage
{
	public DoGarbageCollectionMessage(String source, String sink)
	{
		super(source, sink, "doGarbageCollection");
	}

	static final long serialVersionUID = 1;
}
