/*
 * Registers one application listener with the macOS application object that routes the About, Open
 * File, Preferences and Quit menu events to the given frame and to shared services. Opening a file
 * first takes PipelineLock for that path and then queues the workflow opening on the Swing event
 * thread. Quitting closes every other frame before this one.
 */
package ui.gui.listeners;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.util.List;

import javax.swing.SwingUtilities;

import pipeline.PipelineLock;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.actions.ShowPreferencesAction;
import ui.gui.runnables.OpenWorkflowRunnable;

public class OSXListenersOld {
    public OSXListenersOld(final PipelineFrame frame) {
        final PipelineFrame myFrame = frame;
        Application pipeApp = Application.getApplication();

        // Turns on the Preferences menu item so that handlePreferences can be reached.
        pipeApp.setEnabledPreferencesMenu(true);
        pipeApp.addApplicationListener(new ApplicationAdapter() {
            @Override
            public void handleAbout(ApplicationEvent e) {
                myFrame.showAboutBoxDialog();
                // setHandled(true) reports to the application object that the event was dealt
                // with.
                e.setHandled(true);
            }

            @Override public void handleOpenApplication(ApplicationEvent e) { }

            @Override
            public void handleOpenFile(ApplicationEvent e) {
                // Initialise the "Open File..." from the incoming menu
                String[] files = {e.getFilename()};
                // If the lock cannot be taken, the file is not opened and the event stays
                // unhandled.
                if(!PipelineLock.tryLock(files)) {
                    return; // The lock could not be taken - break out of this code
                }

                SwingUtilities.invokeLater(new OpenWorkflowRunnable(files));
                e.setHandled(true);
            }

            @Override public void handlePreferences(ApplicationEvent e) {
                new ShowPreferencesAction().actionPerformed(null);
                e.setHandled(true);
            }

            @Override public void handlePrintFile(ApplicationEvent e) { }

            @Override
            public void handleQuit(ApplicationEvent e) {
                GUIManager guiManager = GUIManager.getGUIManager();
                // The quit event is left unhandled; the frames below do the closing themselves.
                e.setHandled(false);
                List<PipelineFrame> plFrames = guiManager.getPLFrames();
                // Other frames are closed with false and this frame last with true; with a single
                // frame only the final call runs.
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
}
