/*
 * Checks, on the Swing event thread, that a RemoteFileBrowser opened for one server stays hidden
 * when a connection to a different host and port is reported, and becomes visible once the
 * reported connection matches its own host and port. The main window is created first if none
 * exists yet.
 */
package ui.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ui.gui.actions.WorkflowActionsTest.onEDT;

import java.util.List;

import org.junit.Test;

import network.net.ConnectionStatus;
import ui.gui.listeners.RemoteFileBrowserListener;

/**
 * The remote file browser (under Xvfb) waits for its own server: another server's connection
 * does not open it, its own does.
 */
public class RemoteFileBrowserTest {

	@Test
	public void opensOnlyForItsOwnServer() throws Exception {
		onEDT(() -> {
			if (PipelineFrame.getPipelineFrame() == null) {
				GUIManager.getGUIManager().openPLFrame(new PipelineFrame(GUIManager.getGUIManager()));
			}
			RemoteFileBrowser browser = new RemoteFileBrowser();
			browser.open("127.0.0.1:1", new RemoteFileBrowserListener() {
				public void remoteFilesSelected(int originForm, List<String> fileNames) {
				}
			});
			browser.netConnectionStatus(connected("127.0.0.2", 8001));
			assertFalse(browser.isVisible());
			browser.netConnectionStatus(connected("127.0.0.1", 1));
			assertTrue(browser.isVisible());
			browser.dispose();
		});
	}

	/**
	 * Builds a status reporting "Connected" for the given host and port, with the host also used
	 * as the communicator ID.
	 */
	private static ConnectionStatus connected(String address, int port) {
		ConnectionStatus status = new ConnectionStatus();
		status.setAddress(address);
		status.setPort(port);
		status.setCommunicatorID(address);
		status.setCurrentStatus("Connected");
		return status;
	}
}
