/*
 * Creates a web service module from a WSDL dialog and inserts it into the current workflow. When
 * the workflow is editable, an empty module is seeded with an author from the preferences and
 * passed to the dialog. Any returned module is placed at a fixed point or at the view centre and
 * added through an AddModuleCommand on the command manager, followed by a repaint.
 */
package ui.gui.actions;

import data.Author;
import data.PreferencesConstants;
import data.module.WebServiceModule;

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
import ui.gui.dialogs.NewWebServiceFromWSDL;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class InsertNewWebServiceAction extends AbstractAction {

    /**
     * An xpos of -1 means no fixed point, and the module goes to the centre of the current view.
     */
    private int xpos;
    private int ypos;
    static final long serialVersionUID = 1L;

    /**
     * Menu form with Shift plus the menu shortcut key plus W; the position stays unset.
     */
    public InsertNewWebServiceAction() {
        putValue(AbstractAction.NAME, "Web Service...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, GUIManager.MenuShortcutKeyMask | InputEvent.SHIFT_MASK));
        xpos = -1;
        ypos = -1;
    }

    /**
     * Point-based form; it does not register an accelerator.
     */
    public InsertNewWebServiceAction(int xpos, int ypos) {
        putValue(AbstractAction.NAME, "Web Service...");
        this.xpos = xpos;
        this.ypos = ypos;
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        if (workflow.isEditable()) {
            WebServiceModule wsm = new WebServiceModule(null);
            Preferences prefs = Preferences.getPreferences();
            String authorFullName = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorFullName);
            String authorEmail = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorEmail);
            String authorWebsite = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorWebsite);
            // An author is attached only when the name, email or website preference is non-empty.
            if (authorFullName.length() > 0 || authorEmail.length() > 0 || authorWebsite.length() > 0) {
                Author author = new Author();
                author.setFullName(authorFullName);
                author.setEmail(authorEmail);
                author.setURI(authorWebsite);
                wsm.addModuleAuthor(author);
            }
            // create dialog
            NewWebServiceFromWSDL dialog = new NewWebServiceFromWSDL(wsm);
            // The dialog's result is cast back to WebServiceModule; a null result means nothing is
            // inserted.
            wsm = (WebServiceModule) dialog.showDialog();
            if (wsm != null) {
                // A caller passing xpos -1 gets the view centre even if ypos is set.
                if (xpos == -1) {
                    Point center = currMGP.getViewCenter();
                    wsm.setPosition(center.x, center.y);
                } else {
                    wsm.setPosition(xpos, ypos);
                }
                // add module
                AddModuleCommand amc = new AddModuleCommand(currMGP, wsm);
                workflow.getCommandManager().addCommand(amc);
                currMGP.repaint();
            }
        }
    }
}
