/*
 * Creates a data module in the current module group, attaching the preferred author if one is
 * configured, and opens EditModuleDialog on it. A non-null module returned by the dialog is
 * positioned and added to the current workflow as an AddModuleCommand through its command manager.
 * When the workflow is not editable, the action does nothing.
 */
package ui.gui.actions;

import data.Author;
import data.PreferencesConstants;
import data.module.DataModule;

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

public class InsertNewDataSourceAction extends AbstractAction {

	/**
	 * A value of -1 in xpos marks "place at the painter's view centre"; the two-argument
	 * constructor fixes the position instead.
	 */
	private int xpos;
	private int ypos;

	static final long serialVersionUID = 1L;

	public InsertNewDataSourceAction() {
		super();
		putValue(NAME, "Data Source...");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D, GUIManager.MenuShortcutKeyMask | InputEvent.SHIFT_MASK));
		xpos = -1;
		ypos = -1;
	}

	public InsertNewDataSourceAction(int xpos, int ypos) {
		super();
		putValue(NAME, "Data Source...");
		this.xpos = xpos;
		this.ypos = ypos;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		final ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		if (workflow.isEditable()) {
			// Create a new module.
			DataModule dm = new DataModule(currMGP.getModuleGroup());

			// Set the author of this module.
			final Preferences prefs = Preferences.getPreferences();
			final String authorFullName = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorFullName);
			final String authorEmail = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorEmail);
			final String authorWebsite = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorWebsite);
			// An Author is added only when some preference string is non-empty. For example, an
			// email alone still creates an author with a blank name and website.
			if ((authorFullName.length() > 0) || (authorEmail.length() > 0) || (authorWebsite.length() > 0)) {
				final Author a = new Author();
				a.setFullName(authorFullName);
				a.setEmail(authorEmail);
				a.setURI(authorWebsite);
				dm.addModuleAuthor(a);
			}

			// showDialog hands back the module to insert, cast to DataModule, or null when there
			// is nothing to add.
			dm = (DataModule) new EditModuleDialog(dm, 0).showDialog();

			if (dm != null) {
				// The view centre is read at this point, after the dialog closes, rather than when
				// the action started.
				if (xpos == -1) {
					final Point center = currMGP.getViewCenter();
					dm.setPosition(center.x, center.y);
				} else {
					dm.setPosition(xpos, ypos);
				}
				final AddModuleCommand amc = new AddModuleCommand(currMGP, dm);
				workflow.getCommandManager().addCommand(amc);
			}
		}

		return;
	}
}
