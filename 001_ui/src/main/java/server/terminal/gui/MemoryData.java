package server.terminal.gui;

/**
 * One memory sample of the server, in whole megabytes, with the time label it is charted under.
 */
public class MemoryData {

	private final int init;
	private final int used;
	private final int committed;
	private final int max;
	private final String time;

	public MemoryData(int init, int used, int committed, int max, String time) {
		this.init = init;
		this.used = used;
		this.committed = committed;
		this.max = max;
		this.time = time;
	}

	public int getInit() {
		return init;
	}

	public int getUsed() {
		return used;
	}

	public int getCommitted() {
		return committed;
	}

	public int getMax() {
		return max;
	}

	public String getTime() {
		return time;
	}
}
