package pipeline;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

import org.apache.commons.io.FileUtils;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

import util.FileChangeListener;
import util.FileMonitor;

/**
 * Pipeline locking class.
 * 
 * @see FileLock
 * @see FileMonitor
 * @see FileChangeListener
 */
public class PipelineLock {
	/**
	 * Both names carry libraryDBVersion, e.g. "pldb_v8.cmd", so instances with different library
	 * DB versions do not share a lock.
	 */
	private static final String COMMAND_FILE = Constants.pipelineHome()
			+ "pldb_v" + Constants.libraryDBVersion + ".cmd";
	private static final String LOCK_FILE = Constants.pipelineHome() + "pldb_v"
			+ Constants.libraryDBVersion + ".lck";

	/**
	 * Held for the life of the process and released by the shutdown hook.
	 */
	private static FileLock fileLock;

	/**
	 * Static method that attempts to lock the pipeline lock file. returns true
	 * if successful, false otherwise.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static boolean tryLock(String[] args) {
		// let's create the pipeline directory if it is not created
		File dir = new File(Constants.pipelineHome());
		if (!dir.exists()) {
			dir.mkdirs();
		}

		try {
			// Closing this stream would close its channel and release the lock, so it stays open.
			FileOutputStream fos = null;
			// tryLock returns null when another process holds the lock; a lock already held by
			// this process is reused.
			if (fileLock == null) {
				fos = new FileOutputStream(LOCK_FILE);
				fileLock = fos.getChannel().tryLock();
			}

			Userdata userdata = Userdata.getUserdata();

			// check if we got a handle on the lock file
			if (fileLock == null) {
				fos.close();
				// if not, we are already running, so we just
				// write the new commands in a file for the other
				// Pipeline to process
				File file = new File(COMMAND_FILE);

				StringBuilder arguments = new StringBuilder("");

				// With the flag set and args a, b, the file holds "-wstart ;a;b"; without it,
				// "a;b".
				if (Constants.guestsEnabled() || Constants.isWebStart()) {
					arguments.append("-wstart ");
				}

				// append the arglist items using ; as separator
				for (String arg : args) {
					if (arguments.length() != 0 && !arguments.equals("-wstart ")) {
						arguments.append(";");
					}
					arguments.append(arg);
				}

				// write it to the file, so Pipeline can process
				FileUtils.writeStringToFile(file, arguments.toString());

				// we are done
				return false;
			}

			// at this point, we know that Pipeline is just opening
			userdata.setRecentVersion(Constants.pipelineVersion);

			File lck_File = new File(LOCK_FILE);
			File cmd_File = new File(COMMAND_FILE);

			FileMonitor.getFileMonitor().addFileMonitor(cmd_File,
					new FileListener());

			lck_File.deleteOnExit();
			cmd_File.deleteOnExit();
		} catch (Exception ex) {
			// Errors are only printed; the method then still returns true.
			ex.printStackTrace();
		}

		// at shutdown, release the filelock
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					if (fileLock != null) {
						fileLock.release();
						fileLock = null;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		return true;
	}

	/**
	 * File change listener class.
	 */
	static class FileListener implements FileChangeListener {
		@Override
		public void fileChanged() {
			// if the command file has disappeared then return
			File file = new File(COMMAND_FILE);
			// Returns early when the command file no longer exists, such as after it was read and
			// deleted.
			if (!file.exists()) {
				return;
			}

			// we create a new window frame, always on top
			// to indicate that Pipeline is already opened.
			GUIManager guiManager = GUIManager.getGUIManager();
			try {
				// read the command file. if it is empty
				// then we just open a new PLFrame, otherwise
				// we send these arguments to show the module.
				String arguments = FileUtils.readFileToString(file);

				// now delete the command file
				file.delete();

				// A blank file means the second launch had no arguments, so only a new window
				// opens.
				if (arguments.trim().length() != 0) {
					// here we have something to execute
					// send that something to the gui
					String[] args = arguments.split(";");
					GUIManager.getGUIManager().parseArguments(args);

					// make sure that the pipeline window is in front
					PipelineFrame.getPipelineFrame().setAlwaysOnTop(true);
				} else {
					// we don't have anything
					// just reopen the window
					PipelineFrame secondaryWindow = new PipelineFrame(
							guiManager);
					guiManager.openPLFrame(secondaryWindow);
					secondaryWindow.setAlwaysOnTop(true);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
