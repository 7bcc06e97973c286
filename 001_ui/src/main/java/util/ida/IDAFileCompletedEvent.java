package util.ida;

/**
 * A file of an IDA download is on the server. When completed equals total the download is done.
 */
public class IDAFileCompletedEvent extends IDAEvent {
	static final long serialVersionUID = 1L;

	private final String path;
	private final int completed;
	private final int total;

	/**
	 * @param path the file on the server
	 * @param completed files done so far, this one included
	 * @param total files in the download
	 */
	public IDAFileCompletedEvent(String path, int completed, int total) {
		this.path = path;
		this.completed = completed;
		this.total = total;
	}

	public String getPath() { return path; }

	public int getCompleted() { return completed; }

	public int getTotal() { return total; }

	public boolean isLast() { return completed >= total; }
}
