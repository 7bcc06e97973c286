package ui.gui;

import data.Annotation;
import data.Datastore;
import data.WorkflowItem;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pipeline.Constants;
import pipeline.Preferences;
import pipeline.Userdata;
import data.PreferencesConstants;

import ui.gui.actions.NewWorkflowAction;
import ui.gui.actions.SaveAction;
import ui.gui.actions.SaveAsAction;
import ui.gui.commands.AddWorkflowItemListCommand;
import ui.gui.commands.DeleteWorkflowItemListCommand;
import ui.gui.dialogs.AboutBoxDialog;
import ui.gui.dialogs.ConnectionsDialog;
import ui.gui.dialogs.DatabaseDialog;
import ui.gui.dialogs.PersonalLibraryDialog;
import ui.gui.dialogs.ServerStatsDialog;
import ui.gui.dialogs.VariablesDialog;
import ui.gui.listeners.FrameExitListener;
import ui.gui.listeners.OSXListeners;
import ui.gui.listeners.OSXListenersOld;
import ui.gui.listeners.PipelineFrameListener;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.panels.LibraryPanel;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;
import util.ModuleUtils;
import util.UpdateChecker;

/**
 * A main window of the client: the menus, the control bar, the server library on the left and
 * the tabs of open workflows. Several windows may be open; the active one is reached through
 * getPipelineFrame(). The window also keeps the clipboard of copied workflow items.
 */
public class PipelineFrame extends JFrame {

	static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(PipelineFrame.class.getName());

	private static PipelineFrame activeFrame;

	private static final List<WorkflowItem> clipboard = new LinkedList<WorkflowItem>();
	private static ModuleGroup clipboardSource;
	private static boolean clipboardKeepsInputs;

	private GUIManager guiManager;
	private PipelineMenuBar menus;
	private PipelineControlBar controlBar;
	private WorkflowArea workflowArea;
	private JSplitPane splitPane;
	private LibraryPanel serverLibraryPanel;
	private ServerLibraryAnimator serverLibraryAnimator;
	private ErrorsPanel errorsPanel;
	private Clipboard moduleIconClipboard;
	private boolean iconified;
	private javax.swing.JButton newWorkflowButton;
	private final List<RemoteFileBrowser> waitingRFBs;

	private VariablesDialog variablesDialog;
	private ConnectionsDialog connectionsDialog;
	private PersonalLibraryDialog personalLibraryDialog;
	private ServerStatsDialog serverStatsDialog;

	/** Set by the database dialog when it is made; Tools > Database & Cloud Storage shows it again. */
	public DatabaseDialog databaseDialog;

	public PipelineFrame(GUIManager guiManager) {
		super("Pipeline");
		this.guiManager = guiManager;
		// The control bar and the menus look up the active frame while they are built.
		activeFrame = this;
		waitingRFBs = new LinkedList<RemoteFileBrowser>();
		moduleIconClipboard = new Clipboard("Module icon");
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		workflowArea = new WorkflowArea(this);
		menus = new PipelineMenuBar(this);
		setJMenuBar(menus);
		controlBar = new PipelineControlBar();
		// The bar lays itself out with springs and has no preferred height of its own.
		controlBar.setPreferredSize(new Dimension(800, 48));
		errorsPanel = new ErrorsPanel();
		serverLibraryAnimator = new ServerLibraryAnimator();

		JPanel main = new JPanel(new BorderLayout());
		main.add(controlBar, BorderLayout.NORTH);
		main.add(workflowArea, BorderLayout.CENTER);
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JPanel(), main);
		splitPane.setDividerLocation(0);
		splitPane.setOneTouchExpandable(true);
		getContentPane().add(splitPane, BorderLayout.CENTER);

		PipelineFrameListener listener = new PipelineFrameListener(this);
		addWindowListener(listener);
		addComponentListener(listener);
		if (Constants.isOSX) {
			try {
				new OSXListeners(this);
			} catch (NoClassDefFoundError e) {
				new OSXListenersOld(this);
			}
		}

		// A "+" at the right end of the tab row opens a new workflow.
		newWorkflowButton = new javax.swing.JButton(new NewWorkflowAction(true));
		newWorkflowButton.setText("+");
		newWorkflowButton.setToolTipText("New Workflow");
		newWorkflowButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		newWorkflowButton.setFocusable(false);
		getLayeredPane().add(newWorkflowButton, javax.swing.JLayeredPane.PALETTE_LAYER);
		workflowArea.addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
				adjustNewWorkflowButton();
			}
		});

		restoreGeometry();
		workflowArea.openWorkflow(null, null, null);
		menus.update();
	}

	/**
	 * Size and place the window as it was left, or 1024x768 in the middle of the screen.
	 */
	private void restoreGeometry() {
		Dimension size = new Dimension(1024, 768);
		Point location = null;
		try {
			Userdata ud = Userdata.getUserdata();
			String s = ud.getData("mainFrameSize");
			if (s != null && s.contains(",")) {
				String[] p = s.split(",");
				size = new Dimension(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
			}
			String l = ud.getData("mainFrameLocation");
			if (l != null && l.contains(",")) {
				String[] p = l.split(",");
				location = new Point(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()));
			}
		} catch (RuntimeException e) {
			logger.log(Level.FINE, "No saved window geometry", e);
		}
		setSize(size);
		if (location != null) {
			setLocation(location);
		} else {
			setLocationRelativeTo(null);
		}
	}

	// ---------------------------------------------------------------- statics

	public static PipelineFrame getPipelineFrame() {
		return activeFrame;
	}

	public static void setActiveFrame(PipelineFrame frame) {
		activeFrame = frame;
	}

	/**
	 * Closes every window, asking to save each modified workflow, and then lets the listener go
	 * on (the updater launches the installer). If the user cancels, nothing more happens.
	 */
	public static void closeFrames(FrameExitListener listener) {
		for (PipelineFrame frame : GUIManager.getGUIManager().getPLFrames()) {
			if (!frame.closeAllWorkflows()) {
				return;
			}
			GUIManager.getGUIManager().closePLFrame(frame);
			frame.dispose();
		}
		listener.launchInstaller();
	}

	/**
	 * When local modules of an open workflow are still waiting for the host, asks whether to go
	 * on disconnecting from it. Returns a JOptionPane option (OK when nothing is waiting).
	 */
	public static int checkWaitingLocalModules(String host) {
		int waiting = 0;
		for (PipelineFrame frame : GUIManager.getGUIManager().getPLFrames()) {
			WorkflowArea area = frame.getWorkflowArea();
			for (int i = 0; i < area.getTabCount(); i++) {
				WorkflowGUI w = area.getWorkflowAt(i);
				if (w != null && w.getPrestagingGUI().isPrestaging()) {
					waiting++;
				}
			}
		}
		if (waiting == 0) {
			return JOptionPane.OK_OPTION;
		}
		return JOptionPane.showConfirmDialog(activeFrame, waiting + " workflow(s) are still uploading local files to " + host
				+ ".\nDisconnecting will stop them. Continue?", "Local files waiting", JOptionPane.OK_CANCEL_OPTION);
	}

	// ---------------------------------------------------------------- getters

	public WorkflowArea getWorkflowArea() { return workflowArea; }
	public PipelineMenuBar getMenus() { return menus; }
	public PipelineControlBar getControlBar() { return controlBar; }
	public ErrorsPanel getErrorsPanel() { return errorsPanel; }
	public ChangeListener getServerLibraryAnimator() { return serverLibraryAnimator; }
	public Clipboard getModuleIconClipboard() { return moduleIconClipboard; }
	public GUIManager getGUIManager() { return guiManager; }

	public VariablesDialog getVariablesDialog() {
		if (variablesDialog == null) {
			variablesDialog = new VariablesDialog();
		}
		return variablesDialog;
	}

	public ConnectionsDialog getConnectionsDialog() {
		if (connectionsDialog == null) {
			connectionsDialog = new ConnectionsDialog();
		}
		return connectionsDialog;
	}

	public PersonalLibraryDialog getPersonalLibraryDialog() {
		if (personalLibraryDialog == null) {
			personalLibraryDialog = new PersonalLibraryDialog();
		}
		return personalLibraryDialog;
	}

	public ServerStatsDialog getServerStatsDialog() {
		if (serverStatsDialog == null) {
			serverStatsDialog = new ServerStatsDialog();
		}
		return serverStatsDialog;
	}

	public boolean isIconified() { return iconified; }
	public void setIconified(boolean b) { iconified = b; }

	/**
	 * A workflow reconnected from a session the user may only watch.
	 */
	public boolean isReadOnlySession(String sessionId) {
		if (sessionId == null) {
			return false;
		}
		for (int i = 0; i < workflowArea.getTabCount(); i++) {
			WorkflowGUI w = workflowArea.getWorkflowAt(i);
			if (w != null && sessionId.equals(w.getSessionId())) {
				return w.isReadOnly();
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- remote file browsers

	public void addWaitingRFB(RemoteFileBrowser rfb) {
		synchronized (waitingRFBs) {
			if (!waitingRFBs.contains(rfb)) waitingRFBs.add(rfb);
		}
	}

	public void removeWaitingRFB(RemoteFileBrowser rfb) {
		synchronized (waitingRFBs) {
			waitingRFBs.remove(rfb);
		}
	}

	/**
	 * Called when the user cancels connecting: every browser waiting for the connection closes.
	 */
	public void clearWaitingRFBList() {
		List<RemoteFileBrowser> list;
		synchronized (waitingRFBs) {
			list = new ArrayList<RemoteFileBrowser>(waitingRFBs);
			waitingRFBs.clear();
		}
		for (RemoteFileBrowser rfb : list) {
			rfb.cancelledConnection();
		}
	}

	// ---------------------------------------------------------------- library pane

	/**
	 * Opens the server library pane on the left of the window.
	 */
	public void showServerLibrary() {
		if (serverLibraryPanel == null) {
			serverLibraryPanel = new LibraryPanel(Datastore.DB_PATH_SERVERLIB);
			splitPane.setLeftComponent(serverLibraryPanel);
		}
		splitPane.setDividerLocation(260);
	}

	/**
	 * Makes the personal library folder from the preferences if it is missing.
	 */
	public void ifNeededCreatePersonalLibDir() {
		String dir = Preferences.getPreferences().getPref(PreferencesConstants.KEY_PersonalLibraryLocation);
		if (dir != null && dir.length() > 0) {
			File f = new File(dir);
			if (!f.exists() && !f.mkdirs()) {
				JOptionPane.showMessageDialog(this, "Unable to create the personal library folder\n" + dir, "Personal Library", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Keeps the new-workflow button at the right end of the tab row when the window is resized.
	 */
	public void adjustNewWorkflowButton() {
		controlBar.updateSizeStatusLabels();
		if (!workflowArea.isShowing()) {
			return;
		}
		Point p = javax.swing.SwingUtilities.convertPoint(workflowArea, workflowArea.getWidth() - 24, 2, getLayeredPane());
		newWorkflowButton.setBounds(p.x, p.y, 20, 20);
	}

	// ---------------------------------------------------------------- clipboard

	private ModuleGroupPainter currentPainter() {
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		return w == null ? null : w.getCurrentModuleGroupPainter();
	}

	/**
	 * Puts the selected modules and annotations on the clipboard. With keepInputs the copies keep
	 * the connections that feed their inputs from modules left out of the selection.
	 */
	private void copySelection(boolean keepInputs) {
		ModuleGroupPainter mgp = currentPainter();
		if (mgp == null) {
			return;
		}
		synchronized (clipboard) {
			clipboard.clear();
			for (ModuleGUI m : mgp.getSelectedModulesFilterSmartline()) {
				clipboard.add(m.getModule());
			}
			for (AnnotationGUI a : mgp.getSelectedAnnotations()) {
				clipboard.add(a.getAnnotation());
			}
			clipboardSource = mgp.getModuleGroup();
			clipboardKeepsInputs = keepInputs;
		}
		menus.update();
	}

	public boolean hasClipboardContents() {
		synchronized (clipboard) {
			return !clipboard.isEmpty();
		}
	}

	public void copyAction() {
		copySelection(false);
	}

	public void copyWithInputAction() {
		copySelection(true);
	}

	public void cutAction() {
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		if (w == null || !w.isEditable()) {
			return;
		}
		copySelection(false);
		ModuleGroupPainter mgp = w.getCurrentModuleGroupPainter();
		List<WorkflowItem> items = new LinkedList<WorkflowItem>();
		items.addAll(mgp.getSelectedAnnotations());
		items.addAll(mgp.getSelectedModules());
		if (items.isEmpty()) {
			return;
		}
		mgp.clearAllSelections();
		w.getCommandManager().addCommand(new DeleteWorkflowItemListCommand(mgp, items));
		mgp.repaint();
	}

	/**
	 * Puts the values of the outputs of the selected modules, one a line, on the system
	 * clipboard.
	 */
	public void copyOutputAction() {
		ModuleGroupPainter mgp = currentPainter();
		if (mgp == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (ModuleGUI m : mgp.getSelectedModules()) {
			for (Parameter p : m.getModule().getParameters()) {
				if (!p.isInput()) {
					for (data.Variable v : p.getValues()) {
						sb.append(v.getRawValue()).append('\n');
					}
				}
			}
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sb.toString()), null);
	}

	/**
	 * Pastes copies of the clipboard items into the current group, at the given canvas point or
	 * shifted 30 pixels from the originals. Connections between the copied modules are copied;
	 * connections into their inputs only for "Copy with Input" and within the same group.
	 */
	public void pasteAction(Point startPoint) {
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		if (w == null || !w.isEditable()) {
			return;
		}
		ModuleGroupPainter mgp = w.getCurrentModuleGroupPainter();
		List<WorkflowItem> originals;
		ModuleGroup source;
		boolean keepInputs;
		synchronized (clipboard) {
			originals = new ArrayList<WorkflowItem>(clipboard);
			source = clipboardSource;
			keepInputs = clipboardKeepsInputs;
		}
		if (originals.isEmpty()) {
			return;
		}

		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		for (WorkflowItem wi : originals) {
			if (wi.getPosition() != null) {
				minX = Math.min(minX, wi.getPosition().x);
				minY = Math.min(minY, wi.getPosition().y);
			}
		}
		int dx = 30, dy = 30;
		if (startPoint != null && minX != Integer.MAX_VALUE) {
			dx = startPoint.x - minX;
			dy = startPoint.y - minY;
		}

		Map<Module, Module> copies = new HashMap<Module, Module>();
		List<WorkflowItem> pasted = new LinkedList<WorkflowItem>();
		for (WorkflowItem wi : originals) {
			if (wi instanceof Module) {
				Module original = (Module) wi;
				Module copy = ModuleUtils.clone(original);
				copy.setPosition(original.getPosition().x + dx, original.getPosition().y + dy);
				copies.put(original, copy);
				pasted.add(copy);
			} else if (wi instanceof Annotation) {
				Annotation copy = ((Annotation) wi).clone();
				copy.setPosition(wi.getPosition().x + dx, wi.getPosition().y + dy);
				pasted.add(copy);
			}
		}
		copyConnections(copies, keepInputs && source == mgp.getModuleGroup());

		mgp.clearAllSelections();
		w.getCommandManager().addCommand(new AddWorkflowItemListCommand(mgp, pasted));
		ModuleUtils.idWorkflow(w.getModuleGroup());
		mgp.repaint();
	}

	/**
	 * Gives the copies the connections of their originals, matched by parameter position. A
	 * connection to a module that was not copied is kept only for inputs when keepInputs is set.
	 */
	private void copyConnections(Map<Module, Module> copies, boolean keepInputs) {
		for (Map.Entry<Module, Module> e : copies.entrySet()) {
			List<Parameter> originalParams = e.getKey().getParameters();
			List<Parameter> copyParams = e.getValue().getParameters();
			for (int i = 0; i < originalParams.size() && i < copyParams.size(); i++) {
				Parameter op = originalParams.get(i);
				Parameter cp = copyParams.get(i);
				for (Parameter c : new ArrayList<Parameter>(cp.getConnections())) {
					cp.removeConnection(c);
				}
				for (Parameter target : op.getConnections()) {
					Module targetModule = target.getModule();
					if (copies.containsKey(targetModule)) {
						int index = targetModule.getParameters().indexOf(target);
						Module targetCopy = copies.get(targetModule);
						if (index >= 0 && index < targetCopy.getParameters().size()) {
							cp.addConnection(targetCopy.getParameters().get(index));
						}
					} else if (keepInputs && op.isInput()) {
						cp.addConnection(target);
						target.addConnection(cp);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- workflows

	/**
	 * Closes the workflow in the given tab, first asking to save unsaved changes. Returns false
	 * when the user cancels.
	 */
	public boolean closeWorkflow(int index) {
		WorkflowGUI w = workflowArea.getWorkflowAt(index);
		if (w == null) {
			return true;
		}
		if (w.isModified()) {
			workflowArea.setSelectedIndex(index);
			int answer = JOptionPane.showConfirmDialog(this, "Do you want to save the changes you made to \""
					+ w.getTitle() + "\"?", "Save changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
				return false;
			}
			if (answer == JOptionPane.YES_OPTION) {
				if (w.getFile() != null) {
					if (!SaveAction.saveWorkflow(w, w.getFile())) {
						return false;
					}
				} else {
					new SaveAsAction().actionPerformed(null);
					if (w.isModified()) {
						return false;
					}
				}
			}
		}
		workflowArea.removeWorkflow(index);
		menus.update();
		controlBar.updateBar();
		return true;
	}

	public void closeWorkflowAction(int index) {
		closeWorkflow(index);
	}

	private boolean closeAllWorkflows() {
		while (workflowArea.getTabCount() > 0) {
			if (!closeWorkflow(0)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Closes this window after asking about unsaved workflows. With quitAll, or when it is the
	 * last window, the program ends.
	 */
	public void closeProgramAction(boolean quitAll) {
		if (!closeAllWorkflows()) {
			return;
		}
		GUIManager.getGUIManager().closePLFrame(this);
		dispose();
		if (quitAll || GUIManager.getGUIManager().getPLFrames().isEmpty()) {
			System.exit(0);
		}
	}

	/**
	 * Opens the mail client with the workflow file named in a new message.
	 */
	public void emailWorkflowAction(File file) {
		if (file == null) {
			WorkflowGUI w = workflowArea.getCurrentWorkflow();
			file = w == null ? null : w.getFile();
		}
		if (file == null) {
			JOptionPane.showMessageDialog(this, "Please save the workflow before sending it.", "Send By Email", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			String subject = java.net.URLEncoder.encode("Pipeline workflow " + file.getName(), "UTF-8").replace("+", "%20");
			String body = java.net.URLEncoder.encode("Please find the workflow attached: " + file.getAbsolutePath(), "UTF-8").replace("+", "%20");
			java.awt.Desktop.getDesktop().mail(new java.net.URI("mailto:?subject=" + subject + "&body=" + body));
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Unable to open the mail client: " + e.getMessage(), "Send By Email", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void showAboutBoxDialog() {
		AboutBoxDialog about = new AboutBoxDialog();
		about.setLocationRelativeTo(this);
		about.showDialog();
	}

	/**
	 * Shows the validation errors of the current workflow.
	 */
	public void showErrorsBalloonAction() {
		WorkflowGUI w = workflowArea.getCurrentWorkflow();
		if (w == null) {
			return;
		}
		errorsPanel.setValidationExceptions(w.getValidationExceptions());
		JOptionPane.showMessageDialog(this, errorsPanel, "Validation errors", JOptionPane.PLAIN_MESSAGE);
	}

	/**
	 * Reads the update feed and shows the updater when a newer version is out; with showNoUpdate it
	 * also says when there is none.
	 */
	public void checkForUpdates(final boolean showNoUpdate) {
		new Thread("UpdateCheck") {
			@Override
			public void run() {
				try {
					boolean beta = Boolean.parseBoolean(Preferences.getPreferences().getPref(PreferencesConstants.KEY_CheckForBetaUpdatesOnStartUp));
					String feed = beta ? Constants.defaultAppCastBetaLocation : Constants.defaultAppCastLocation;
					final UpdateChecker checker = new UpdateChecker(new URL(feed));
					checker.checkNow();
					final boolean isBeta = beta;
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (checker.isUpdated()) {
								UpdateCheckerFrame.createNewUpdateFrame(checker, isBeta).setVisible(true);
							} else if (showNoUpdate) {
								UpdateCheckerFrame.createNoNewUpdateFrame().setVisible(true);
							}
						}
					});
				} catch (Exception e) {
					logger.log(Level.INFO, "Update check failed", e);
					if (showNoUpdate) {
						final String message = e.getMessage();
						javax.swing.SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(PipelineFrame.this, "Unable to check for updates:\n" + message, "Check for Updates", JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			}
		}.start();
	}

	/**
	 * Reloads the server library pane after the library database changed.
	 */
	private class ServerLibraryAnimator implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (serverLibraryPanel != null) {
				serverLibraryPanel.refreshTree();
			}
		}
	}
}
