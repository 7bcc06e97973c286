package ui.gui.listeners;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import pipeline.PipelineLock;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.actions.ShowPreferencesAction;
import ui.gui.runnables.OpenWorkflowRunnable;

/**
 * Registers handlers for the macOS application menu and Finder events through com.apple.eawt.
 */
public class OSXListeners {
	public OSXListeners(final PipelineFrame frame) {
		final PipelineFrame myFrame = frame;
		Application pipeApp = Application.getApplication();

		// The about, preferences and quit handlers are only installed when a frame is passed in.
		if (myFrame != null) {
			pipeApp.setAboutHandler(new AboutHandler() {
				@Override
				public void handleAbout(AppEvent.AboutEvent ae) {
					myFrame.showAboutBoxDialog();
				}
			});

			pipeApp.setPreferencesHandler(new PreferencesHandler() {
				@Override
				public void handlePreferences(AppEvent.PreferencesEvent pe) {
					new ShowPreferencesAction().actionPerformed(null);
				}
			});

			// Every other frame is closed with false first. The frame these handlers were built
			// with is closed last, and it is the only one closed with true.
			pipeApp.setQuitHandler(new QuitHandler() {
				@Override
				public void handleQuitRequestWith(AppEvent.QuitEvent qe, QuitResponse qr) {
					GUIManager guiManager = GUIManager.getGUIManager();
					List<PipelineFrame> plFrames = guiManager.getPLFrames();
					// With a single frame the loop is skipped and only myFrame is closed.
					if(plFrames.size() > 1) {
						for(PipelineFrame plFrame : plFrames) {
							if(plFrame.equals(myFrame)) {
								continue;
							}
							plFrame.closeProgramAction(false);
						}
					}

					myFrame.closeProgramAction(true);
				}
			});
		}

		// Initialise the "Open File..." from the incoming menu
		pipeApp.setOpenFileHandler(new OpenFilesHandler() {
			@Override
			public void openFiles(AppEvent.OpenFilesEvent ofe) {
				try {
					// Create [;] separated list of paths (can't be separator[,] as the path string could contain commas in it!
					StringBuilder arguments = new StringBuilder(""); 
					for(File f: (java.util.List<File>) ofe.getFiles()){
						if(arguments.length() != 0){
							// now add the separator
							arguments.append(";"); 
						}
						arguments.append(f.getPath());
					}

					// If the lock is refused, no files are opened.
					if(!PipelineLock.tryLock(arguments.toString().split(";"))) {
						return; // The lock could not be taken - break out of this code
					}

				} catch (Exception ex) {
					// An exception while joining paths or taking the lock is only printed, and the
					// files are still opened below.
					ex.printStackTrace();
				}

				// Opening is posted to the Swing event thread instead of running in the handler.
				SwingUtilities.invokeLater(new OpenWorkflowRunnable(ofe.getFiles()));
			}

		});
	}
}
