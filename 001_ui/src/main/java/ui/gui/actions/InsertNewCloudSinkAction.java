/*
 * Builds a cloud storage module flagged as a sink in the current module group, edits it in
 * EditCloudStorageDialog, and adds it to the current workflow as an AddModuleCommand. The action
 * also registers itself as the dialog's EditCloudStorageListener. This gives two code paths that
 * place the module and issue the command: the true result of showDialog, and the listener callback
 * below. If the current workflow is not editable, nothing is created.
 */
package ui.gui.actions;

import data.Author;
import data.PreferencesConstants;
import data.module.CloudStorageModule;

import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import pipeline.Preferences;

import ui.gui.PipelineFrame;
import ui.gui.commands.AddModuleCommand;
import ui.gui.dialogs.EditCloudStorageDialog;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class InsertNewCloudSinkAction extends AbstractAction implements EditCloudStorageListener {

	/**
	 * A value of -1 in xpos means "use the painter's view centre"; the two-argument constructor
	 * fixes the drop point instead.
	 */
	private int xpos;
	private int ypos;

	static final long serialVersionUID = 1L;

	public InsertNewCloudSinkAction() {
		super();
		putValue(NAME, "Cloud Sink...");
		xpos = -1;
		ypos = -1;
	}

	public InsertNewCloudSinkAction(int xpos, int ypos) {
		super();
		putValue(NAME, "Cloud Sink...");
		this.xpos = xpos;
		this.ypos = ypos;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		final WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		final ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		if (workflow.isEditable()) {
			// Create a new module.
			final CloudStorageModule cm = new CloudStorageModule(currMGP.getModuleGroup());

			// Set the author of this module.
			final Preferences prefs = Preferences.getPreferences();
			final String authorFullName = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorFullName);
			final String authorEmail = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorEmail);
			final String authorWebsite = prefs.getPref(PreferencesConstants.KEY_ModuleAuthorWebsite);
			// An Author is attached only when at least one of the three preference values is
			// non-empty. For example, a name with a blank email and website still adds an author
			// carrying just that name.
			if ((authorFullName.length() > 0) || (authorEmail.length() > 0) || (authorWebsite.length() > 0)) {
				final Author a = new Author();
				a.setFullName(authorFullName);
				a.setEmail(authorEmail);
				a.setURI(authorWebsite);
				cm.addModuleAuthor(a);
			}

			// The sink flag is set before addParameters and setName, so those calls and the dialog
			// see a module already marked as a sink.
			cm.setSource(false);
			cm.addParameters();
			cm.setName("Cloud Sink");

			final EditCloudStorageDialog dialog = new EditCloudStorageDialog(cm);
			dialog.setEditCloudStorageListener(this);

			final boolean modified = dialog.showDialog();

			if (modified) {
				if (xpos == -1) {
					final Point center = currMGP.getViewCenter();
					cm.setPosition(center.x, center.y);
				} else {
					cm.setPosition(xpos, ypos);
				}
				final AddModuleCommand amc = new AddModuleCommand(currMGP, cm);
				workflow.getCommandManager().addCommand(amc);
			}
		}

		return;
	}

	@Override
	public void actionPerformed(final CloudStorageModule cm) {
		// Add the module to the current workflow.
		final WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		final ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		if (xpos == -1) {
			final Point center = currMGP.getViewCenter();
			cm.setPosition(center.x, center.y);
		} else {
			cm.setPosition(xpos, ypos);
		}

		final AddModuleCommand amc = new AddModuleCommand(currMGP, cm);
		workflow.getCommandManager().addCommand(amc);
	}
}
