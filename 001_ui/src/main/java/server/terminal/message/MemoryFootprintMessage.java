/*
 * Wraps one ServerMemoryUsage snapshot in a message tagged "getMemoryFootprint". The constructor
 * stores the snapshot and the getter returns it as stored.
 */
package server.terminal.message;

import messaging.AbstractMessage;

import server.terminal.ServerMemoryUsage;

public class MemoryFootprintMessage extends AbstractMessage
{
	public MemoryFootprintMessage(String source, String sink, ServerMemoryUsage smu)
	{
		super(source, sink, "getMemoryFootprint");
		setServerMemoryUsage(smu);
	}

	public ServerMemoryUsage getServerMemoryUsage() { return serverMemoryUsage; }

	private void setServerMemoryUsage(ServerMemoryUsage smu) { serverMemoryUsage = smu; }

	/**
	 * Package-private and null by default. After construction it holds exactly what the
	 * constructor received, including null.
	 */
	ServerMemoryUsage serverMemoryUsage = null;
	static final long serialVersionUID = 1;
}
