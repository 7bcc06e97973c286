package ui.gui.listeners;

/**
 * Interface for a listener that the UI will register to listen for
 * events that notify of successful/failed downloads of modules
 *
 */
public interface DownloadManagerListener {

	/**
	 * Called with the local path of a module download that finished.
	 */
	public void downloadComplete(String local_path);
	/**
	 * Called with the local path and message of a failed download.
	 */
	public void downloadError(String local_path, String error_msg);
}
