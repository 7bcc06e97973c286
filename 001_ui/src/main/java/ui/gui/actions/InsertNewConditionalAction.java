/*
 * Creates a conditional module in the current module group, tagged with the preferred author if
 * one is configured, and opens EditModuleDialog on it. The module the dialog returns, if any, is
 * placed at a fixed point or the view centre. It is then added to the current workflow as an
 * AddModuleCommand through the workflow's command manager. The no-argument constructor binds a
 * shortcut key.
 */
package ui.gui.actions;

import data.Author;
import data.PreferencesConstants;
import data.module.ConditionalModule;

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

public class InsertNewConditionalAction extends AbstractAction {

	/**
	 * A value of -1 in xpos means "place at the view centre"; ypos is then not read.
	 */
	private int xpos;
	private int ypos;

	static final long serialVersionUID = 1L;

	public InsertNewConditionalAction() {
		super();
		putValue(NAME, "Conditional...");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, GUIManager.MenuShortcutKeyMask | InputEvent.SHIFT_MASK));
		xpos = -1;
		ypos = -1;
	}

	public InsertNewConditionalAction(int xpos, int ypos) {
		super();
		putValue(NAME, "Conditional...");
		this.xpos = xpos;
		this.ypos = ypos;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		final ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		// Create a new module.
		ConditionalModule condModule = new ConditionalModule(currMGP.getModuleGroup());

		// Set the author of this module.
		final Preferences prefs = Preferences.getPreferences();
		final String authorFullName = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorFullName);
		final String authorEmail = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorEmail);
		final String authorWebsite = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorWebsite);
		// An Author is created only when at least one of the three preference strings has a length
		// above zero.
		if ((authorFullName.length() > 0) || (authorEmail.length() > 0) || (authorWebsite.length() > 0)) {
			final Author a = new Author();
			a.setFullName(authorFullName);
			a.setEmail(authorEmail);
			a.setURI(authorWebsite);
			condModule.addModuleAuthor(a);
		}

		// showDialog returns a module, cast back to ConditionalModule, or null. Because the local
		// is reassigned, the code below works on the returned object rather than necessarily the
		// one built above.
		condModule = (ConditionalModule) new EditModuleDialog(condModule,
				0).showDialog();

		// A null result means nothing is positioned or added to the workflow.
		if (condModule != null) {
			if (xpos == -1) {
				final Point center = currMGP.getViewCenter();
				condModule.setPosition(center.x, center.y);
			} else {
				condModule.setPosition(xpos, ypos);
			}
			final AddModuleCommand amc = new AddModuleCommand(currMGP, condModule);
			workflow.getCommandManager().addCommand(amc);
		}

		return;
	}
}
