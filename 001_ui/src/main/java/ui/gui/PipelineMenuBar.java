/*
 * Builds the menus of one main window and keeps them in step with its current workflow. The
 * constructor makes each menu from action objects, keeping as fields those whose enabled state
 * depends on the workflow, and fills Open Recent from the user data. update() reads the frame's
 * current workflow, its module group painter and the selection, then switches those actions on or
 * off; the frame calls it after opening, copying or closing workflows. Several items call back
 * into the owning frame to close it, show the server library, check for updates or show the About
 * box.
 */
package ui.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.actions.ChangeAnnotationVisibilityAction;
import ui.gui.actions.CloseCurrentWorkflowAction;
import ui.gui.actions.CopyAction;
import ui.gui.actions.CopyModuleIconAction;
import ui.gui.actions.CopyOutputAction;
import ui.gui.actions.CopyWithInputAction;
import ui.gui.actions.CutAction;
import ui.gui.actions.DecreaseFontSizeAction;
import ui.gui.actions.DeleteAction;
import ui.gui.actions.EditModuleAction;
import ui.gui.actions.EmailWorkflowAction;
import ui.gui.actions.ExecuteWorkflowAction;
import ui.gui.actions.GroupAction;
import ui.gui.actions.HelpAction;
import ui.gui.actions.IncreaseFontSizeAction;
import ui.gui.actions.InsertNewAnnotationAction;
import ui.gui.actions.InsertNewCloudSinkAction;
import ui.gui.actions.InsertNewCloudSourceAction;
import ui.gui.actions.InsertNewConditionalAction;
import ui.gui.actions.InsertNewDataSinkAction;
import ui.gui.actions.InsertNewDataSourceAction;
import ui.gui.actions.InsertNewImageAnnotationAction;
import ui.gui.actions.InsertNewModuleAction;
import ui.gui.actions.InsertNewModuleFromHelpFileAction;
import ui.gui.actions.InsertNewViewerAction;
import ui.gui.actions.InsertNewWebServiceAction;
import ui.gui.actions.NewWorkflowAction;
import ui.gui.actions.OpenAction;
import ui.gui.actions.OpenFromPersonalLibraryAction;
import ui.gui.actions.OpenFromURLAction;
import ui.gui.actions.OpenRecentAction;
import ui.gui.actions.PasteAction;
import ui.gui.actions.PasteModuleIconAction;
import ui.gui.actions.PrintWorkflowAction;
import ui.gui.actions.RedoAction;
import ui.gui.actions.SaveAction;
import ui.gui.actions.SaveAsAction;
import ui.gui.actions.ShowActiveSessionsAction;
import ui.gui.actions.ShowConnectionsDialogAction;
import ui.gui.actions.ShowExecutionLogsAction;
import ui.gui.actions.ShowPersonalLibraryAction;
import ui.gui.actions.ShowPreferencesAction;
import ui.gui.actions.ShowVariablesAction;
import ui.gui.actions.UndoAction;
import ui.gui.actions.ZoomInAction;
import ui.gui.actions.ZoomOutAction;
import ui.gui.dialogs.BugReporterDialog;
import ui.gui.dialogs.DatabaseDialog;
import ui.gui.dialogs.DiffWorkflowsDialog;
import ui.gui.dialogs.EditFileTypesDialog;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.util.ExecuteWorkflowUtil;
import ui.gui.workflow.WorkflowGUI;

/**
 * The menus of a main window: File, Edit, New, View, Workflow, Window and Help. Each item is one
 * of the actions in ui.gui.actions; update() enables them for the current workflow and selection.
 */
public class PipelineMenuBar extends JMenuBar {

	static final long serialVersionUID = 1L;

	/**
	 * The owning window; update() reads its workflow area and clipboard, and the item listeners
	 * call its methods.
	 */
	private final PipelineFrame frame;

	/**
	 * Kept so refreshRecent() can empty and refill this submenu after the recent files change.
	 */
	private final JMenu recentMenu;

	/**
	 * Held as fields because update() sets their enabled state; the actions made inline in the
	 * constructor keep whatever state they were built with.
	 */
	private final Action saveAction, saveAsAction, closeAction, emailAction, printAction, increaseFontAction, decreaseFontAction;
	private final Action undoAction, redoAction, cutAction, copyAction, copyWithInputAction, copyOutputAction,
			pasteAction, copyIconAction, pasteIconAction, deleteAction, groupAction, editModuleAction;
	private final ChangeAnnotationVisibilityAction annotationVisibilityAction;
	private final ExecuteWorkflowAction executeWorkflowAction;
	private final ValidateWorkflowAction validateWorkflowAction;
	/**
	 * Enabled or disabled as a whole, so every insert item follows the workflow's editability at
	 * once.
	 */
	private final JMenu newMenu;

	/**
	 * Does not call update(), so the actions keep their own initial enabled state until the frame
	 * calls update() at the end of its own constructor.
	 */
	public PipelineMenuBar(PipelineFrame frame) {
		this.frame = frame;

		// File
		JMenu file = new JMenu("File");
		file.add(new NewWorkflowAction());
		file.add(new OpenAction());
		recentMenu = new JMenu("Open Recent");
		file.add(recentMenu);
		JMenu openFrom = new JMenu("Open From");
		openFrom.add(new OpenFromPersonalLibraryAction());
		openFrom.add(new OpenFromURLAction());
		file.add(openFrom);
		file.addSeparator();
		closeAction = new CloseCurrentWorkflowAction();
		file.add(closeAction);
		saveAction = new SaveAction();
		file.add(saveAction);
		saveAsAction = new SaveAsAction();
		file.add(saveAsAction);
		emailAction = new EmailWorkflowAction();
		file.add(emailAction);
		file.addSeparator();
		printAction = new PrintWorkflowAction();
		file.add(printAction);
		// On OSX the File menu has no Preferences or Exit items; elsewhere both are added, with
		// Preferences titled Options on Windows.
		if (!Constants.isOSX) {
			file.addSeparator();
			JMenuItem prefs = file.add(new ShowPreferencesAction());
			if (Constants.isWindows) {
				prefs.setText("Options");
			}
			file.addSeparator();
			JMenuItem exit = new JMenuItem("Exit");
			exit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With true, the program exits once this window's workflows have been closed;
					// if the user cancels a save prompt, nothing closes and the program keeps
					// running.
					PipelineMenuBar.this.frame.closeProgramAction(true);
				}
			});
			file.add(exit);
		}
		add(file);

		// Edit
		JMenu edit = new JMenu("Edit");
		undoAction = new UndoAction();
		edit.add(undoAction);
		redoAction = new RedoAction();
		edit.add(redoAction);
		edit.addSeparator();
		cutAction = new CutAction(true);
		edit.add(cutAction);
		copyAction = new CopyAction(true);
		edit.add(copyAction);
		copyWithInputAction = new CopyWithInputAction(true);
		edit.add(copyWithInputAction);
		copyOutputAction = new CopyOutputAction();
		edit.add(copyOutputAction);
		pasteAction = new PasteAction(true);
		edit.add(pasteAction);
		deleteAction = new DeleteAction();
		edit.add(deleteAction);
		edit.addSeparator();
		copyIconAction = new CopyModuleIconAction();
		edit.add(copyIconAction);
		pasteIconAction = new PasteModuleIconAction();
		edit.add(pasteIconAction);
		edit.addSeparator();
		groupAction = new GroupAction();
		edit.add(groupAction);
		editModuleAction = new EditModuleAction();
		edit.add(editModuleAction);
		add(edit);

		// New
		newMenu = new JMenu("New");
		newMenu.add(new InsertNewModuleAction());
		newMenu.add(new InsertNewModuleFromHelpFileAction());
		newMenu.add(new InsertNewDataSourceAction());
		newMenu.add(new InsertNewDataSinkAction());
		newMenu.add(new InsertNewConditionalAction());
		newMenu.add(new InsertNewViewerAction());
		newMenu.add(new InsertNewWebServiceAction());
		newMenu.add(new InsertNewCloudSourceAction());
		newMenu.add(new InsertNewCloudSinkAction());
		newMenu.addSeparator();
		newMenu.add(new InsertNewAnnotationAction());
		newMenu.add(new InsertNewImageAnnotationAction());
		add(newMenu);

		// View
		JMenu view = new JMenu("View");
		// Starts without a painter; update() hands it the current painter every time it runs.
		annotationVisibilityAction = new ChangeAnnotationVisibilityAction(null);
		view.add(annotationVisibilityAction);
		view.addSeparator();
		view.add(new ZoomInAction(null, true));
		view.add(new ZoomOutAction(null, true));
		increaseFontAction = new IncreaseFontSizeAction();
		view.add(increaseFontAction);
		decreaseFontAction = new DecreaseFontSizeAction();
		view.add(decreaseFontAction);
		view.addSeparator();
		JMenuItem library = new JMenuItem("Server Library");
		library.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PipelineMenuBar.this.frame.showServerLibrary();
			}
		});
		view.add(library);
		add(view);

		// Workflow
		JMenu workflow = new JMenu("Workflow");
		executeWorkflowAction = new ExecuteWorkflowAction();
		workflow.add(executeWorkflowAction);
		validateWorkflowAction = new ValidateWorkflowAction();
		workflow.add(validateWorkflowAction);
		workflow.addSeparator();
		JMenuItem compare = new JMenuItem("Compare Workflows...");
		compare.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new DiffWorkflowsDialog();
			}
		});
		workflow.add(compare);
		add(workflow);

		// Tools
		JMenu tools = new JMenu("Tools");
		JMenuItem database = new JMenuItem("Database & Cloud Storage...");
		database.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reuses the dialog stored on the frame when one exists; otherwise a new dialog is
				// made on each click.
				if (PipelineMenuBar.this.frame.databaseDialog != null) {
					PipelineMenuBar.this.frame.databaseDialog.setVisible(true);
				} else {
					new DatabaseDialog().setVisible(true);
				}
			}
		});
		tools.add(database);
		JMenuItem fileTypes = new JMenuItem("Manage File Types...");
		fileTypes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new EditFileTypesDialog(PipelineMenuBar.this.frame).setVisible(true);
			}
		});
		tools.add(fileTypes);
		add(tools);

		// Window
		JMenu window = new JMenu("Window");
		window.add(new ShowPersonalLibraryAction());
		window.add(new ShowVariablesAction(true));
		window.add(new ShowExecutionLogsAction());
		window.add(new ShowConnectionsDialogAction(true));
		window.add(new ShowActiveSessionsAction());
		add(window);

		// Help
		JMenu help = new JMenu("Help");
		for (String topic : new String[] { HelpAction.WHATS_NEW, HelpAction.QUICKSTART_GUIDE, HelpAction.USER_GUIDE,
				HelpAction.SERVER_GUIDE, HelpAction.VIDEO_TUTORIALS, HelpAction.FAQ, HelpAction.GLOSSARY,
				HelpAction.XML_OVERVIEW }) {
			help.add(new HelpAction(topic));
		}
		help.addSeparator();
		for (String topic : new String[] { HelpAction.PL_HOME, HelpAction.FORUM, HelpAction.FACEBOOK, HelpAction.TWITTER }) {
			help.add(new HelpAction(topic));
		}
		help.addSeparator();
		JMenuItem bug = new JMenuItem("Report a Bug");
		bug.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Passes the first three entries to the dialog, so getStreams() must return at
				// least three or this throws an index exception.
				String[] streams = GUIManager.getGUIManager().getStreams();
				new BugReporterDialog(streams[0], streams[1], streams[2]);
			}
		});
		help.add(bug);
		JMenuItem updates = new JMenuItem("Check for Updates");
		updates.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With true, the frame also reports when no update exists; the check itself runs
				// on a background thread, so the menu does not block.
				PipelineMenuBar.this.frame.checkForUpdates(true);
			}
		});
		help.add(updates);
		if (!Constants.isOSX) {
			JMenuItem about = new JMenuItem("About");
			about.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					PipelineMenuBar.this.frame.showAboutBoxDialog();
				}
			});
			help.add(about);
		}
		add(help);

		// Fills Open Recent once at build time; later changes to the list need another call.
		refreshRecent();
	}

	/**
	 * Rebuilds the Open Recent submenu from the recently used files.
	 */
	public void refreshRecent() {
		// Emptied first so that repeated calls do not stack duplicate entries.
		recentMenu.removeAll();
		List<String> recent = Userdata.getUserdata().getRecentFiles();
		if (recent != null) {
			for (String path : recent) {
				recentMenu.add(new OpenRecentAction(new File(path)));
			}
		}
		// A null or empty list leaves the submenu with no items, and it is then disabled rather
		// than opening empty.
		recentMenu.setEnabled(recentMenu.getItemCount() > 0);
	}

	public ExecuteWorkflowAction getExecuteWorkflowAction() {
		return executeWorkflowAction;
	}

	public ValidateWorkflowAction getValidateWorkflowAction() {
		return validateWorkflowAction;
	}

	/**
	 * Enables the items for the current workflow: undo and redo from its history, the clipboard
	 * items from the selection, running and editing when the workflow may be changed.
	 */
	public void update() {
		// With no workflow area or no open workflow, w is null and every workflow-dependent item
		// below is disabled.
		WorkflowGUI w = frame.getWorkflowArea() == null ? null : frame.getWorkflowArea().getCurrentWorkflow();
		boolean has = w != null;
		boolean editable = has && w.isEditable();
		ModuleGroupPainter mgp = has ? w.getCurrentModuleGroupPainter() : null;
		boolean modules = mgp != null && !mgp.getSelectedModules().isEmpty();
		// Separates module selections from any selection: with only an annotation selected,
		// modules is false and items is true, so Cut and Copy are on but Copy with Input, Copy
		// Output, Group and the icon items are off.
		boolean items = modules || (mgp != null && !mgp.getSelectedAnnotations().isEmpty());

		for (Action a : new Action[] { closeAction, saveAction, saveAsAction, emailAction, printAction, increaseFontAction, decreaseFontAction }) {
			a.setEnabled(has);
		}
		// The short-circuit on editable guarantees w is non-null before its command manager is
		// read.
		undoAction.setEnabled(editable && w.getCommandManager().canUndo());
		redoAction.setEnabled(editable && w.getCommandManager().canRedo());
		cutAction.setEnabled(editable && items);
		copyAction.setEnabled(items);
		copyWithInputAction.setEnabled(modules);
		copyOutputAction.setEnabled(modules);
		// The clipboard is static in PipelineFrame and shared by every window, so a copy in one
		// window enables Paste in another once that window updates.
		pasteAction.setEnabled(editable && frame.hasClipboardContents());
		// A selected connection alone is enough to enable Delete; unlike Cut, this test checks
		// only that a workflow is open, not that it is editable.
		deleteAction.setEnabled(has && (items || (mgp != null && mgp.getSelectedConnection() != null)));
		copyIconAction.setEnabled(modules);
		pasteIconAction.setEnabled(editable && modules);
		groupAction.setEnabled(editable && modules);
		editModuleAction.setEnabled(modules);
		newMenu.setEnabled(editable);
		// Running and validating are both blocked while either is in progress, and also when the
		// top group has no modules.
		executeWorkflowAction.setEnabled(has && !w.isExecuting() && !w.isValidating() && !w.getModuleGroup().getModules().isEmpty());
		validateWorkflowAction.setEnabled(has && !w.isExecuting() && !w.isValidating() && !w.getModuleGroup().getModules().isEmpty());
		annotationVisibilityAction.setModuleGroupPainter(mgp);
		if (mgp != null) {
			// The item's title follows the group's current state, so one action serves as both the
			// show and the hide command.
			annotationVisibilityAction.putValue(Action.NAME, mgp.getModuleGroup().areAnnotationsVisible() ? "Hide Annotations" : "Show Annotations");
		}
	}

	/**
	 * Validates the current workflow without running it; the result shows on the canvas and in
	 * the control bar.
	 */
	public static class ValidateWorkflowAction extends AbstractAction {

		static final long serialVersionUID = 1L;

		/**
		 * Holds the most recent validation run so that stop() can end it.
		 */
		private ExecuteWorkflowUtil validation;

		public ValidateWorkflowAction() {
			putValue(NAME, "Validate");
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e) {
			// As a static nested class it has no link to a particular menu bar, so it acts on the
			// workflow of the active frame.
			WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
			if (workflow != null) {
				// Each run replaces the stored reference, so after a second run stop() can reach
				// only the newest one.
				validation = new ExecuteWorkflowUtil(workflow, false);
			}
		}

		/**
		 * Stops the run and forgets it, so a second call, or a call before any validation, does
		 * nothing.
		 */
		public void stop() {
			if (validation != null) {
				validation.stopExecution();
				validation = null;
			}
		}
	}
}
