/*
 * Creates a module from a help file chosen through a dialog and adds it to the current workflow,
 * but only when that workflow is editable. The empty module is first given an author from the
 * preferences. The dialog then returns the finished module, or null when nothing was produced. It
 * is placed at a fixed point or at the view centre and added through an AddModuleCommand on the
 * workflow's command manager.
 */
package ui.gui.actions;

import data.Author;
import data.PreferencesConstants;
import data.module.ConcreteModule;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import pipeline.Preferences;

import ui.gui.PipelineFrame;
import ui.gui.commands.AddModuleCommand;
import ui.gui.dialogs.NewModuleFromHelpFileDialog;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class InsertNewModuleFromHelpFileAction extends AbstractAction {

    /**
     * An xpos of -1 marks no fixed point and sends the module to the view centre; ypos is read
     * only when xpos is set.
     */
    private int xpos;
    private int ypos;
    static final long serialVersionUID = 1L;

    /**
     * Neither constructor registers a keyboard accelerator; this one leaves the position unset.
     */
    public InsertNewModuleFromHelpFileAction() {
        putValue(AbstractAction.NAME, "Module from Help File...");
        xpos = -1;
        ypos = -1;
    }

    public InsertNewModuleFromHelpFileAction(int xpos, int ypos) {
        putValue(AbstractAction.NAME, "Module from Help File...");
        this.xpos = xpos;
        this.ypos = ypos;
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        if (workflow.isEditable()) {
            ConcreteModule cm = new ConcreteModule(null);
            Preferences prefs = Preferences.getPreferences();
            String authorFullName = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorFullName);
            String authorEmail = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorEmail);
            String authorWebsite = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorWebsite);
            // An author is added only if at least one of name, email or website is non-empty in
            // the preferences.
            if (authorFullName.length() > 0 || authorEmail.length() > 0 || authorWebsite.length() > 0) {
                Author author = new Author();
                author.setFullName(authorFullName);
                author.setEmail(authorEmail);
                author.setURI(authorWebsite);
                cm.addModuleAuthor(author);
            }
            // create dialog
            NewModuleFromHelpFileDialog dialog = new NewModuleFromHelpFileDialog(cm);
            // The dialog returns the module to insert; null leaves the workflow unchanged.
            cm = (ConcreteModule) dialog.showDialog();
            if (cm != null) {
                // A (-1, y) pair from the second constructor is treated as unset, whatever y is.
                if (xpos == -1) {
                    Point center = currMGP.getViewCenter();
                    cm.setPosition(center.x, center.y);
                } else {
                    cm.setPosition(xpos, ypos);
                }
                // add module
                AddModuleCommand amc = new AddModuleCommand(currMGP, cm);
                workflow.getCommandManager().addCommand(amc);
                currMGP.repaint();
            }
        }
    }
}
