package server.terminal;

import java.io.Serializable;

/**
 * The server's heap usage in bytes, as sent to the server terminal.
 */
public class ServerMemoryUsage implements Serializable {
	static final long serialVersionUID = 1L;

	public long init;
	public long used;
	public long committed;
	public long max;

	public ServerMemoryUsage(long init, long used, long committed, long max) {
		this.init = init;
		this.used = used;
		this.committed = committed;
		this.max = max;
	}
}
