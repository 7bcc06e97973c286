/*
 * Lets the user pick workflow files and loads each one on its own LoadWorkflowThread, then records
 * it as recently used and refreshes the recent-files menu. On macOS a native AWT FileDialog is
 * used, which returns at most one file. Elsewhere a JFileChooser with pipe and rdf filters and
 * multi-selection is used. The dialog is built once in the constructor and reused, so it keeps its
 * state, such as the last folder browsed, between calls.
 */
package ui.gui.actions;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.filters.DynamicFileFilter;
import ui.gui.filters.DynamicMultiFileFilter;
import ui.gui.filters.PipelineFileFilter;
import ui.gui.filters.PipelineFileFilterOSX;

import util.LoadWorkflowThread;

public class OpenAction extends AbstractAction {

    /**
     * Only one of fileChooser and fileDialog is created, chosen by Constants.isOSX; the other
     * stays null, and actionPerformed branches on the same flag.
     */
    private JFileChooser fileChooser;
    private FileDialog fileDialog;
    private PipelineFrame mainFrame;
    static final long serialVersionUID = 1L;

    public OpenAction() {
        putValue(AbstractAction.NAME, "Open...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, GUIManager.MenuShortcutKeyMask));
        mainFrame = PipelineFrame.getPipelineFrame();
        if (Constants.isOSX) {
            fileDialog = new FileDialog(mainFrame);
            fileDialog.setFilenameFilter(new PipelineFileFilterOSX());
            fileDialog.setDirectory(Constants.HomeDir);
        } else {
            fileChooser = new JFileChooser();
            fileChooser.addChoosableFileFilter(new PipelineFileFilter());
            fileChooser.addChoosableFileFilter(new DynamicFileFilter("rdf", "Resource description framework files (*.rdf)"));
            List<String> extensions = new LinkedList<String>();
            extensions.add("pipe");
            extensions.add("rdf");
            fileChooser.addChoosableFileFilter(new DynamicMultiFileFilter(extensions, "Pipeline Workflows (*.pipe, *.rdf)"));
            // Both dialogs start in Constants.HomeDir.
            fileChooser.setCurrentDirectory(new File(Constants.HomeDir));
            fileChooser.setMultiSelectionEnabled(true);
        }
    }

    public void actionPerformed(ActionEvent e
    ) {
        File openFile = null;
        if (Constants.isOSX) {
            fileDialog.setMode(FileDialog.LOAD);
            fileDialog.setVisible(true);
            if (fileDialog.getFile() != null) {
                openFile = new File(fileDialog.getDirectory() + fileDialog.getFile());
            }
            // If the user cancels, FileDialog.getFile returns null, openFile stays null and
            // openSingleFile does nothing.
            openSingleFile(openFile);
        } else {
            File[] openFiles = null;
            // Any result other than approval leaves openFiles null, so nothing is opened.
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
    }

    /**
     * Loading runs on a separate thread, so the file is added to the recent list and the menu is
     * refreshed right away, before loading has finished or succeeded.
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
