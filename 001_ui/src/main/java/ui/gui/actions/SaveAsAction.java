/*
 * Asks the user for a file name and saves the current workflow there through
 * SaveAction.saveWorkflow. A suggested name is built from the workflow title. The dialog starts in
 * the folder of the workflow's file, or else in the home folder. After the dialog, withExtension
 * adds .pipe when it is missing. The user is asked before replacing a file whenever the resulting
 * file exists and no dialog has asked about that exact name yet.
 */
package ui.gui.actions;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import pipeline.Constants;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.filters.PipelineFileFilter;
import ui.gui.filters.PipelineFileFilterOSX;
import ui.gui.workflow.WorkflowGUI;

/**
 * Saves the current workflow under a file name the user picks. OS X uses the native FileDialog,
 * other platforms a JFileChooser. The name always ends in .pipe, and an existing file is only
 * replaced after the user agrees.
 */
public class SaveAsAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public SaveAsAction() {
        putValue(AbstractAction.NAME, "Save As...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S,
                GUIManager.MenuShortcutKeyMask | KeyEvent.SHIFT_MASK));
    }

    public void actionPerformed(ActionEvent e) {
        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
        WorkflowGUI workflow = mainFrame.getWorkflowArea().getCurrentWorkflow();
        if (workflow == null)
            return;

        File current = workflow.getFile();
        String suggested = workflow.getTitle();
        if (suggested == null || suggested.length() == 0)
            suggested = "Untitled";
        // A leading "* " is cut from the title so it does not end up in the file name.
        if (suggested.startsWith("* "))
            suggested = suggested.substring(2);
        // The name is made to end in .pipe, and a trailing .rdf of any case is swapped out: the
        // title "* demo.rdf" becomes "demo.rdf" and then "demo.pipe", while "notes" becomes
        // "notes.pipe".
        if (!suggested.toLowerCase().endsWith(".pipe"))
            suggested = suggested.replaceFirst("\\.[Rr][Dd][Ff]$", "") + ".pipe";
        // A workflow without a file, or whose file has no parent, starts the dialog in the home
        // folder.
        File dir = current != null && current.getParentFile() != null ? current.getParentFile() : new File(Constants.HomeDir);

        File file = null;
        if (Constants.isOSX) {
            FileDialog fileDialog = new FileDialog(mainFrame, "Save As", FileDialog.SAVE);
            fileDialog.setFilenameFilter(new PipelineFileFilterOSX());
            fileDialog.setDirectory(dir.getPath());
            fileDialog.setFile(suggested);
            fileDialog.setVisible(true);
            // The native dialog asks about replacing the name as typed; a name with the added extension is checked here.
            if (fileDialog.getFile() == null)
                return;
            file = withExtension(new File(fileDialog.getDirectory(), fileDialog.getFile()));
            if (!file.getName().equals(fileDialog.getFile()) && file.exists()) {
                int answer = JOptionPane.showConfirmDialog(mainFrame,
                        file.getName() + " already exists.\nDo you want to replace it?",
                        "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (answer != JOptionPane.YES_OPTION)
                    return;
            }
        } else {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileFilter(new PipelineFileFilter());
            fileChooser.setCurrentDirectory(dir);
            fileChooser.setSelectedFile(new File(dir, suggested));
            if (fileChooser.showSaveDialog(mainFrame) != JFileChooser.APPROVE_OPTION)
                return;
            file = withExtension(fileChooser.getSelectedFile());
            // JFileChooser does not ask about replacing a file by itself, so this check is made
            // for every chosen name.
            if (file.exists()) {
                int answer = JOptionPane.showConfirmDialog(mainFrame,
                        file.getName() + " already exists.\nDo you want to replace it?",
                        "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (answer != JOptionPane.YES_OPTION)
                    return;
            }
        }

        // If writing fails, saveWorkflow tells the user, and the workflow keeps its previous file
        // and modified state.
        SaveAction.saveWorkflow(workflow, file);
    }

    /**
     * The check ignores case, so "report.PIPE" is kept as is; "report" becomes "report.pipe" and
     * "report.txt" becomes "report.txt.pipe".
     */
    private static File withExtension(File file) {
        if (file.getName().toLowerCase().endsWith(".pipe"))
            return file;
        return new File(file.getPath() + ".pipe");
    }
}
