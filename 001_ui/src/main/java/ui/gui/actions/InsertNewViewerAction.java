/*
 * Inserts a ready-made viewer module into the current workflow without asking the user anything.
 * When the workflow is editable, the viewer is created for the current module group and given an
 * author from the preferences. It also gets a generated executable location and parameter value,
 * an icon if it has none, and one default parameter. It is placed at a fixed point or the view
 * centre and added through an AddModuleCommand, so undo and redo go through the command manager.
 */
package ui.gui.actions;

import data.Author;
import data.PreferencesConstants;
import data.module.ViewerModule;
import data.parameter.ConcreteParameter;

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
import ui.gui.module.ModuleGroupPainter;
import ui.gui.panels.EditModuleParametersPanel;
import ui.gui.workflow.WorkflowGUI;
import ui.util.ModuleUtilsUI;

public class InsertNewViewerAction extends AbstractAction {

    /**
     * An xpos of -1 selects the view centre; otherwise both xpos and ypos give the position.
     */
    private int xpos;
    private int ypos;
    static final long serialVersionUID = 1L;

    /**
     * Menu form, bound to Shift plus the menu shortcut key plus V.
     */
    public InsertNewViewerAction() {
        putValue(AbstractAction.NAME, "Viewer");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, GUIManager.MenuShortcutKeyMask | InputEvent.SHIFT_MASK));
        xpos = -1;
        ypos = -1;
    }

    public InsertNewViewerAction(int xpos, int ypos) {
        putValue(AbstractAction.NAME, "Viewer");
        this.xpos = xpos;
        this.ypos = ypos;
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        if (workflow.isEditable()) {
            // Unlike the other insert actions there is no dialog, so an editable workflow always
            // receives a viewer.
            ViewerModule v = new ViewerModule(currMGP.getModuleGroup());
            Preferences prefs = Preferences.getPreferences();
            String authorFullName = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorFullName);
            String authorEmail = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorEmail);
            String authorWebsite = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorWebsite);
            // The author is attached only when at least one of its three preference values is
            // non-empty.
            if (authorFullName.length() > 0 || authorEmail.length() > 0 || authorWebsite.length() > 0) {
                Author author = new Author();
                author.setFullName(authorFullName);
                author.setEmail(authorEmail);
                author.setURI(authorWebsite);
                v.addModuleAuthor(author);
            }
            // Both the executable location and the predefined parameter come from ModuleUtilsUI
            // generators rather than user input.
            v.setPreDefinedExecutableLocation(ModuleUtilsUI.generateViewerModulePreDefinedExecutableLocation());
            v.setPreDefinedParameter(ModuleUtilsUI.generateViewerModulePreDefinedParameterValue());
            // The predefined icon is applied only when no icon data is present, so existing icon
            // data is kept.
            if (v.getIconData() == null) {
                v.setPredefinedIcon();
            }

            // The single default parameter gets order 0, making it the first parameter of the new
            // viewer.
            ConcreteParameter cp = EditModuleParametersPanel.addDefaultViewerParameter(true, "New parameter 1");
            cp.setOrder(0);
            v.addParameter(cp);
            // Only xpos is checked against -1; ypos alone never selects the view centre.
            if (xpos == -1) {
                Point center = currMGP.getViewCenter();
                v.setPosition(center.x, center.y);
            } else {
                v.setPosition(xpos, ypos);
            }
            // add module
            AddModuleCommand amc = new AddModuleCommand(currMGP, v);
            workflow.getCommandManager().addCommand(amc);
            currMGP.repaint();
        }
    }
}
