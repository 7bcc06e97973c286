/*
 * Callback that receives the file names picked in a remote file browser.
 */
package ui.gui.listeners;

import java.util.List;

public interface RemoteFileBrowserListener {
	public void remoteFilesSelected(int originForm, List<String> fileNames);
}
