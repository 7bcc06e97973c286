/*
 * Builds a new plain module from user input and adds it to the current workflow. actionPerformed
 * does nothing unless the workflow is editable. It seeds an empty module with an author built from
 * the preferences and hands it to an edit dialog. It then places whatever the dialog returns at a
 * fixed point given at construction, or at the centre of the visible view. The module is added
 * through an AddModuleCommand passed to the workflow's command manager rather than straight onto
 * the painter.
 */
package ui.gui.actions;

import data.Author;
import data.PreferencesConstants;
import data.module.ConcreteModule;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import pipeline.Preferences;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.commands.AddModuleCommand;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class InsertNewModuleAction extends AbstractAction {

    /**
     * Placement point; an xpos of -1 means no fixed point, so the module goes to the view centre,
     * and ypos is only read when xpos is not -1.
     */
    private int xpos;
    private int ypos;
    static final long serialVersionUID = 1L;

    /**
     * Menu form: registers Shift plus the menu shortcut key plus M and leaves the position unset.
     */
    public InsertNewModuleAction() {
        putValue(AbstractAction.NAME, "Module...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_M, GUIManager.MenuShortcutKeyMask | InputEvent.SHIFT_MASK));
        xpos = -1;
        ypos = -1;
    }

    /**
     * Form for a known point, such as a click location; it registers no accelerator.
     */
    public InsertNewModuleAction(int xpos, int ypos) {
        putValue(AbstractAction.NAME, "Module...");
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
            // An author is attached only when at least one of the three preference values is
            // non-empty, so a module never gets an all-blank author.
            if (authorFullName.length() > 0 || authorEmail.length() > 0 || authorWebsite.length() > 0) {
                Author author = new Author();
                author.setFullName(authorFullName);
                author.setEmail(authorEmail);
                author.setURI(authorWebsite);
                cm.addModuleAuthor(author);
            }
            // create dialog
            EditModuleDialog dialog = new EditModuleDialog(cm, 0);
            // A null result means the dialog closed without a module, and nothing is added.
            cm = (ConcreteModule) dialog.showDialog();
            if (cm != null) {
                // Only xpos is tested, so a caller passing (-1, 50) still gets the view centre.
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
