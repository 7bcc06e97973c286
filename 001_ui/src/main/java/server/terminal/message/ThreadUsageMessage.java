/*
 * Reports a current and a peak thread count under "threadUsage". Both ints are stored at
 * construction and are exposed afterwards only through getters.
 */
package server.terminal.message;

import messaging.AbstractMessage;

public class ThreadUsageMessage extends AbstractMessage
{
	public ThreadUsageMessage(String source, String sink, int threadCount, int peakThreadCount)
	{
		super(source, sink, "threadUsage");
		setThreadCount(threadCount);
		setPeakThreadCount(peakThreadCount);
	}

	public int getThreadCount() { return threadCount; }

	private void setThreadCount(int tc) { threadCount = tc; }

	/**
	 * Returns threadPeak, which the constructor fills from its peakThreadCount argument.
	 */
	public int getPeakThreadCount() { return threadPeak; }

	private void setPeakThreadCount(int tp) { threadPeak = tp; }

	private int threadCount = 0;
	private int threadPeak = 0;
	static final long serialVersionUID = 1;
}
