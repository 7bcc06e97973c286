/*
 * Opens workflow files from the personal library folder named in the preferences. The chooser is
 * built once with pipe and rdf filters and multi-selection. Each confirmed file is loaded on its
 * own LoadWorkflowThread, recorded as recently used, and then the recent menu is refreshed. Before
 * each dialog the main frame is asked to create the library folder if it is needed.
 */
package ui.gui.actions;

import data.PreferencesConstants;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import pipeline.Preferences;
import pipeline.Userdata;

import ui.gui.PipelineFrame;
import ui.gui.filters.DynamicFileFilter;
import ui.gui.filters.DynamicMultiFileFilter;
import ui.gui.filters.PipelineFileFilter;

import util.LoadWorkflowThread;

public class OpenFromPersonalLibraryAction extends AbstractAction {

    private JFileChooser fileChooser;
    private PipelineFrame mainFrame;
    /**
     * Acts as a one-shot flag: non-null until the first actionPerformed, then null.
     */
    private File libraryDir;
    static final long serialVersionUID = 1L;

    public OpenFromPersonalLibraryAction() {
        Preferences prefs = Preferences.getPreferences();
        // The preference is read only here, so later changes to the library location do not reach
        // an existing instance.
        String dir = prefs.getPref(PreferencesConstants.KEY_PersonalLibraryLocation);
        putValue(AbstractAction.NAME, "Personal Library...");
        mainFrame = PipelineFrame.getPipelineFrame();
        fileChooser = new JFileChooser();
        fileChooser.addChoosableFileFilter(new PipelineFileFilter());
        fileChooser.addChoosableFileFilter(new DynamicFileFilter("rdf", "Resource description framework files (*.rdf)"));
        List<String> extensions = new LinkedList<String>();
        extensions.add("pipe");
        extensions.add("rdf");
        fileChooser.addChoosableFileFilter(new DynamicMultiFileFilter(extensions, "Pipeline Workflows (*.pipe, *.rdf)"));
        libraryDir = new File(dir);
        fileChooser.setCurrentDirectory(libraryDir);
        fileChooser.setMultiSelectionEnabled(true);
    }

    public void actionPerformed(ActionEvent e
    ) {
        File openFile = null;
        // Runs before the chooser is shown, so the folder exists by the time the chooser is
        // pointed at it.
        PipelineFrame.getPipelineFrame().ifNeededCreatePersonalLibDir();
        // The folder may not have existed when the chooser was built, so the first use points
        // the chooser at it again; later uses keep the folder the user last browsed.
        if (libraryDir != null) {
            fileChooser.setCurrentDirectory(libraryDir);
            libraryDir = null;
        }
        File[] openFiles = null;
        // Cancelling or an error leaves openFiles null, and the loop is skipped.
        int retVal = fileChooser.showOpenDialog(mainFrame);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            openFiles = fileChooser.getSelectedFiles();
        }
        if (openFiles != null && openFiles.length > 0) {
            for (int i = 0; i < openFiles.length; i++) {
                openSingleFile(openFiles[i]);
            }
        }
    }

    /**
     * Loading is asynchronous; the recent list and menu are updated at once, whether or not the
     * load later succeeds.
     */
    public void openSingleFile(File singleFile) {
        if (singleFile != null) {
            LoadWorkflowThread lwr = new LoadWorkflowThread(singleFile);
            lwr.start();
            Userdata.getUserdata().usedFile(singleFile.getPath());
            mainFrame.getMenus().refreshRecent();
        }
    }
}
