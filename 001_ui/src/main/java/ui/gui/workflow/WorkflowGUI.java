package ui.gui.workflow;

import data.module.ModuleGroup;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import entity.EntityRequest;
import entity.ExecutionStatus;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.ConditionalInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;
import entity.ram.WebServiceInstanceRAM;
import execution.status.ExecutionError;

import network.PLConnection;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import ui.common.ModuleExecutionStatus;
import ui.common.UICommandManager;
import ui.common.Workflow;
import ui.gui.PipelineFrame;
import ui.gui.PrestagingGUI;
import ui.gui.dialogs.DiffWorkflowsDialog;
import ui.gui.dialogs.ExecutionLogDialog;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.util.ModuleUtilsUI;
import validation.exceptions.ValidationException;

/**
 * One open workflow: the breadcrumb toolbar of its nested groups above a scrolling canvas that
 * shows the current group. It owns the workflow's undo history, its title and file, and the
 * validation and execution state shown for it.
 */
public class WorkflowGUI extends JPanel implements Workflow {

	static final long serialVersionUID = 1L;

	private ModuleGroup moduleGroup;
	private String filePath;
	private String title;
	private String sessionId;
	private boolean sessionKeyTemp;
	private boolean modified;
	private boolean editable;

	private UICommandManager commandManager;
	private ModuleGroupPainter rootMGP;
	private ModuleGroupPainter currentMGP;
	private WorkflowToolbar toolbar;
	private JScrollPane scrollPane;
	private DiffWorkflowsDialog diffDialog;

	private WorkflowAnimator workflowAnimator;
	private PrestagingGUI prestagingGUI;
	/** the viewer instances of a run on a server opened here, and the viewers that could not be started */
	private final Set<String> openedViewers = new HashSet<String>();
	private final Map<String, String> viewerErrors = new HashMap<String, String>();
	private ExecutionLogDialog executionLogDialog;
	private List<ValidationException> validationExceptions;
	private RuntimeAggregator aggregator;

	private boolean validating;
	private boolean executing;
	private boolean paused;
	private boolean connectionLost;
	private boolean showingExecutionStatus;

	/**
	 * A workflow of the main window. filePath is null for a new or copied workflow; sessionId is
	 * set for a workflow reconnected from a server session.
	 */
	public WorkflowGUI(ModuleGroup moduleGroup, String filePath, String sessionId) {
		this.moduleGroup = moduleGroup;
		this.filePath = filePath;
		this.sessionId = sessionId;
		this.editable = true;
		if (filePath != null) {
			title = new File(filePath).getName();
		} else if (moduleGroup.getName() != null && moduleGroup.getName().length() > 0) {
			title = moduleGroup.getName();
		} else {
			title = "Untitled";
		}
		init();
	}

	/**
	 * A read-only workflow shown in the compare dialog.
	 */
	public WorkflowGUI(ModuleGroup moduleGroup, String name, DiffWorkflowsDialog diffDialog) {
		this.moduleGroup = moduleGroup;
		this.title = name;
		this.diffDialog = diffDialog;
		this.editable = false;
		init();
	}

	private void init() {
		commandManager = new UICommandManager(this);
		validationExceptions = new LinkedList<ValidationException>();
		aggregator = new RuntimeAggregator();
		setLayout(new BorderLayout());

		rootMGP = new ModuleGroupPainter(moduleGroup, this, null, null);
		currentMGP = rootMGP;

		scrollPane = new JScrollPane(rootMGP);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
		toolbar = new WorkflowToolbar(this);
		// The toolbar lays its crumbs out with springs, which give it no height of its own.
		toolbar.setPreferredSize(new java.awt.Dimension(400, 26));
		add(toolbar, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		toolbar.setCurrentModuleGroupPainter(rootMGP);

		workflowAnimator = new WorkflowAnimator(this);
	}

	// ---------------------------------------------------------------- Workflow

	public void setModified(boolean bool) {
		modified = bool;
		updateTabTitle();
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Refreshes the frame's menus (undo, redo and the selection dependent items).
	 */
	public void updateMenu() {
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		if (frame != null && frame.getMenus() != null && isCurrentWorkflow()) {
			frame.getMenus().update();
		}
	}

	public UICommandManager getCommandManager() {
		return commandManager;
	}

	// ---------------------------------------------------------------- groups and canvas

	public ModuleGroup getModuleGroup() {
		return moduleGroup;
	}

	public ModuleGroupPainter getRootModuleGroupPainter() {
		return rootMGP;
	}

	public ModuleGroupPainter getCurrentModuleGroupPainter() {
		return currentMGP;
	}

	/**
	 * Shows the given group painter on the canvas and updates the breadcrumbs.
	 */
	public void setCurrentModuleGroupPainter(ModuleGroupPainter mgp) {
		if (mgp == null || mgp == currentMGP) {
			return;
		}
		currentMGP.clearAllSelections();
		currentMGP = mgp;
		if (mgp.getWorkflow() != this) {
			mgp.setWorkflow(this);
		}
		mgp.updatePreferredSize();
		scrollPane.setViewportView(mgp);
		toolbar.setCurrentModuleGroupPainter(mgp);
		revalidate();
		repaint();
		updateMenu();
	}

	public JScrollPane getScrollPane() {
		return scrollPane;
	}

	public WorkflowToolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Every module GUI of the workflow, groups and their contents included.
	 */
	public List<ModuleGUI> getAllModuleGUIsList() {
		List<ModuleGUI> all = new ArrayList<ModuleGUI>();
		for (ModuleGUI m : rootMGP.getModuleGUIs()) {
			if (m instanceof ModuleGroupGUI) {
				all.addAll(((ModuleGroupGUI) m).getChildrenModuleGUIsRecursive());
			} else {
				all.add(m);
			}
		}
		return all;
	}

	public ModuleGUI getModuleGUIByID(String id) {
		for (ModuleGUI m : getAllModuleGUIsList()) {
			if (id != null && id.equals(m.getModule().getID())) {
				return m;
			}
		}
		return null;
	}

	public Collection<ModuleConnectLine> getConnectionsBetweenModules(ModuleGUI a, ModuleGUI b) {
		List<ModuleConnectLine> lines = new LinkedList<ModuleConnectLine>();
		for (ModuleConnectNode node : a.getConnectNodes().values()) {
			for (ModuleConnectLine l : node.getConnectionLines()) {
				if (l.isConnectedTo(b)) {
					lines.add(l);
				}
			}
		}
		return lines;
	}

	/**
	 * Lays the modules of the current group out in rows by their depth in the graph; used by the
	 * compare dialog, which shows flattened workflows.
	 */
	public void graphLayout(boolean all) {
		List<ModuleGUI> modules = currentMGP.getModuleGUIs();
		Map<ModuleGUI, Integer> depth = new HashMap<ModuleGUI, Integer>();
		boolean changed = true;
		for (ModuleGUI m : modules) depth.put(m, 0);
		for (int pass = 0; changed && pass < modules.size(); pass++) {
			changed = false;
			for (ModuleGUI m : modules) {
				for (ModuleConnectNode n : m.getConnectNodes().values()) {
					if (n.getParameter() == null || n.getParameter().isInput()) continue;
					for (ModuleConnectLine l : n.getConnectionLines()) {
						ModuleConnectNode other = l.getNode1() == n ? l.getNode2() : l.getNode1();
						ModuleGUI target = other == null ? null : other.getModuleGUI();
						if (target != null && depth.containsKey(target) && depth.get(target) <= depth.get(m)) {
							depth.put(target, depth.get(m) + 1);
							changed = true;
						}
					}
				}
			}
		}
		Map<Integer, Integer> column = new HashMap<Integer, Integer>();
		for (ModuleGUI m : modules) {
			int d = depth.get(m);
			int c = column.containsKey(d) ? column.get(d) : 0;
			column.put(d, c + 1);
			m.setPosition(60 + c * 160, 60 + d * 170);
		}
		currentMGP.updatePreferredSize();
		currentMGP.repaint();
	}

	// ---------------------------------------------------------------- title, file, session

	public String getTitle() {
		return title;
	}

	public void setTitle(String newTitle) {
		title = newTitle;
		updateTabTitle();
	}

	/**
	 * The workflow's file; null for a new workflow and for one opened from a URL.
	 */
	public File getFile() {
		return filePath == null || filePath.contains("://") ? null : new File(filePath);
	}

	public void setFile(File file) {
		filePath = file == null ? null : file.getPath();
		if (file != null) {
			title = file.getName();
		}
		updateTabTitle();
	}

	/**
	 * The tab shows the title, with "* " in front while there are unsaved changes.
	 */
	private void updateTabTitle() {
		WorkflowArea area = (WorkflowArea) javax.swing.SwingUtilities.getAncestorOfClass(WorkflowArea.class, this);
		if (area != null) {
			int index = area.indexOfComponent(this);
			if (index >= 0) {
				String t = title == null ? "Untitled" : title;
				if (t.startsWith("* ")) t = t.substring(2);
				area.setTitleAt(index, (modified ? "* " : "") + t);
			}
		}
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isSessionKeyTemp() {
		return sessionKeyTemp;
	}

	public void setSessionKeyTemp(boolean temp) {
		sessionKeyTemp = temp;
	}

	public boolean isEditable() {
		return editable && !executing && !validating;
	}

	public void setEditable(boolean b) {
		editable = b;
	}

	/**
	 * A workflow of a session this user may only watch (set editable false when reconnected).
	 */
	public boolean isReadOnly() {
		return !editable && diffDialog == null;
	}

	public DiffWorkflowsDialog getDiffDialog() {
		return diffDialog;
	}

	public boolean isCurrentWorkflow() {
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		return frame != null && frame.getWorkflowArea() != null && frame.getWorkflowArea().getCurrentWorkflow() == this;
	}

	// ---------------------------------------------------------------- validation and execution

	public WorkflowAnimator getWorkflowAnimator() {
		return workflowAnimator;
	}

	public PrestagingGUI getPrestagingGUI() {
		if (prestagingGUI == null) {
			prestagingGUI = new PrestagingGUI(this);
		}
		return prestagingGUI;
	}

	public ExecutionLogDialog getExecutionLogDialog() {
		if (executionLogDialog == null) {
			executionLogDialog = new ExecutionLogDialog(this);
		}
		return executionLogDialog;
	}

	public RuntimeAggregator getAggregator() {
		return aggregator;
	}

	public List<ValidationException> getValidationExceptions() {
		return validationExceptions;
	}

	public void addValidationException(ValidationException e) {
		validationExceptions.add(e);
	}

	public void clearValidationExceptions() {
		validationExceptions.clear();
	}

	public boolean isValidating() { return validating; }
	public boolean isExecuting() { return executing; }
	public boolean isPaused() { return paused; }
	public boolean isConnectionLost() { return connectionLost; }
	public void setConnectionLost(boolean lost) { connectionLost = lost; updateControlBar(); }
	public boolean isShowingExecutionStatus() { return showingExecutionStatus; }

	public void validationStarted() {
		validating = true;
		showingExecutionStatus = true;
		updateControlBar();
	}

	/**
	 * Called when validation ends and execution begins on the server.
	 */
	public void executionStarted() {
		validating = false;
		executing = true;
		paused = false;
		showingExecutionStatus = true;
		for (ModuleGUI m : getAllModuleGUIsList()) {
			m.setShowExecutionStatus(true);
			m.setState(ModuleExecutionStatus.MODULE_WAITING);
		}
		currentMGP.repaint();
		updateControlBar();
	}

	public void executionPaused() {
		paused = true;
		updateControlBar();
	}

	public void executionResumed() {
		paused = false;
		updateControlBar();
	}

	public void executionStopped() {
		validating = false;
		executing = false;
		paused = false;
		updateControlBar();
	}

	public void executionCompleted() {
		validating = false;
		executing = false;
		paused = false;
		workflowAnimator.complete();
		updateControlBar();
	}

	/**
	 * Shows a status of the session sent by the server (ExecutionManager.getStatusXML): each
	 * node and its instances go to the animator, which updates the modules, the groups holding
	 * them and the execution log; the session's times, when sent, tell it the run's end.
	 * Called on the event dispatch thread.
	 */
	public void statusReceived(String statusXML) throws Exception {
		Element root = new Builder().build(new java.io.StringReader(statusXML)).getRootElement();
		long time = Long.parseLong(root.getAttributeValue("time"));
		Elements nodes = root.getChildElements("node");
		boolean onServer = false;
		for (PLConnection c : ModuleUtilsUI.getWorkflowServers(getModuleGroup())) {
			onServer |= !c.isLocal();
		}
		for (int i = 0; i < nodes.size(); i++) {
			Element n = nodes.get(i);
			if (getModuleGUIByID(n.getAttributeValue("name")) == null) {
				continue;
			}
			NodeRAM node = new NodeRAM();
			node.setSessionId(sessionId);
			node.setName(n.getAttributeValue("name"));
			node.setType(Byte.parseByte(n.getAttributeValue("type")));
			node.setCardinality(Integer.parseInt(n.getAttributeValue("cardinality")));
			node.setCancelled(Boolean.parseBoolean(n.getAttributeValue("cancelled")));
			if (n.getAttribute("transferTotal") != null) {
				// files copied between hosts for the node: an upload in progress shows as prestaging
				node.setTransferred_size(Long.parseLong(n.getAttributeValue("transferred")));
				node.setTransfer_total_size(Long.parseLong(n.getAttributeValue("transferTotal")));
				node.setStaging(node.getTransferred_size() < node.getTransfer_total_size());
				getPrestagingGUI().updatePrestaging(1, node.isStaging() ? 1 : 0, node.getTransferred_size(), node.getTransfer_total_size());
			}
			List<ExecutionError> nodeErrors = new LinkedList<ExecutionError>();
			for (int j = 0; j < n.getChildElements("error").size(); j++) {
				nodeErrors.add(new ExecutionError(n.getChildElements("error").get(j).getAttributeValue("message"), ""));
			}
			// a viewer of a workflow run on a server opens here the files the server sent
			String viewerError = onServer ? ModuleUtilsUI.openViewer(getModuleGroup(), n, openedViewers) : null;
			if (viewerError != null) {
				viewerErrors.put(node.getName(), viewerError);
			}
			if (viewerErrors.containsKey(node.getName())) {
				nodeErrors.add(new ExecutionError(viewerErrors.get(node.getName()), ""));
			}
			node.setErrors(nodeErrors);
			List<InstanceRAM> instances = new LinkedList<InstanceRAM>();
			Elements ies = n.getChildElements("instance");
			for (int j = 0; j < ies.size(); j++) {
				InstanceRAM instance = toInstance(node.getType(), ies.get(j), time);
				instance.setSessionId(sessionId);
				instance.setNodeName(node.getName());
				instance.setNumber(Integer.parseInt(ies.get(j).getAttributeValue("number")));
				instances.add(instance);
				workflowAnimator.instanceEvent(instance, time);
			}
			node.setExecStatus(new ExecutionStatus(EntityRequest.create(node), instances));
			if (root.getAttribute("host") != null) {
				getModuleGUIByID(node.getName()).getExecutionStatus().setHost(root.getAttributeValue("host"));
			}
			for (ModuleGroup mg = workflowAnimator.nodeEvent(node, time); mg != null; mg = mg.getParentModule()) {
				workflowAnimator.groupEvent(mg);
			}
		}
		if (root.getAttribute("completed") != null) {
			SessionRAM session = new SessionRAM(sessionId);
			session.setBasepath(root.getAttributeValue("basepath"));
			session.setTime_started(Long.parseLong(root.getAttributeValue("started")));
			session.setTime_completed(Long.parseLong(root.getAttributeValue("completed")));
			session.setTime_paused(Long.parseLong(root.getAttributeValue("paused")));
			session.setTime_backlogged(Long.parseLong(root.getAttributeValue("backlogged")));
			session.setTime_idle(Long.parseLong(root.getAttributeValue("idle")));
			workflowAnimator.sessionEvent(session, time);
		}
		updateControlBar();
	}

	/**
	 * An instance of the node type whose state (derived from its times) is the status sent, with
	 * what the server recorded of it: command, job ID, exit code and errors.
	 */
	private static InstanceRAM toInstance(byte nodeType, Element ie, long now) {
		int status = Integer.parseInt(ie.getAttributeValue("status"));
		long started = Long.parseLong(ie.getAttributeValue("started"));
		long completed = Long.parseLong(ie.getAttributeValue("completed"));
		InstanceRAM instance;
		if (nodeType == 3) {
			ConditionalInstanceRAM c = new ConditionalInstanceRAM();
			c.setResult(status == 100);
			instance = c;
		} else if (nodeType == 4) {
			WebServiceInstanceRAM w = new WebServiceInstanceRAM();
			w.setResult(status == 3 ? "" : null);
			instance = w;
		} else {
			ConcreteInstanceRAM c = new ConcreteInstanceRAM();
			String exitCode = ie.getAttributeValue("exitCode");
			c.setExitCode(exitCode == null ? null : Integer.valueOf(exitCode));
			c.setJobId(ie.getAttributeValue("jobId"));
			List<ExecutionError> errors = new LinkedList<ExecutionError>();
			Elements ees = ie.getChildElements("error");
			for (int i = 0; i < ees.size(); i++) {
				errors.add(new ExecutionError(ees.get(i).getAttributeValue("message"), ees.get(i).getValue()));
			}
			c.setErrors(errors);
			c.setTime_queued(status == 1 ? now : started);
			c.setTime_submitted(status == 7 ? now : 0);
			c.setTime_backlogged(status == 5 ? now : 0);
			c.setTime_initialized(status == 6 ? now : 0);
			instance = c;
		}
		instance.setCommand(ie.getAttributeValue("command"));
		instance.setTime_started(started);
		instance.setTime_completed(completed);
		instance.setTime_cancelled(status == 8 ? Math.max(completed, now) : 0);
		return instance;
	}

	/**
	 * Clears the status shown on the modules after a reset.
	 */
	public void executionCleared() {
		validating = false;
		executing = false;
		paused = false;
		showingExecutionStatus = false;
		for (ModuleGUI m : getAllModuleGUIsList()) {
			m.setShowExecutionStatus(false);
			m.setState(ModuleExecutionStatus.MODULE_WAITING);
		}
		currentMGP.repaint();
		updateControlBar();
	}

	public void updateControlBar() {
		PipelineFrame frame = PipelineFrame.getPipelineFrame();
		if (frame != null && frame.getControlBar() != null && isCurrentWorkflow()) {
			frame.getControlBar().updateBar(this);
		}
	}

	// ---------------------------------------------------------------- variables

	/**
	 * Tells the user which variables a paste brought into the workflow and which ones it renamed.
	 */
	public void showAddedVars(List<String> added, List<String> renamed) {
		if ((added == null || added.isEmpty()) && (renamed == null || renamed.isEmpty())) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (added != null && !added.isEmpty()) {
			sb.append("The following variables were added to the workflow:\n");
			for (Object v : added) sb.append("  ").append(v).append('\n');
		}
		if (renamed != null && !renamed.isEmpty()) {
			sb.append("The following variables already existed and were renamed:\n");
			for (Object v : renamed) sb.append("  ").append(v).append('\n');
		}
		JOptionPane.showMessageDialog(this, sb.toString(), "Variables", JOptionPane.INFORMATION_MESSAGE);
	}

	public void showRemovedVars(List<String> removed) {
		if (removed == null || removed.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder("The following variables were removed from the workflow:\n");
		for (Object v : removed) sb.append("  ").append(v).append('\n');
		JOptionPane.showMessageDialog(this, sb.toString(), "Variables", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Frees the canvases and stops the animation; called when the tab closes.
	 */
	public void release() {
		if (workflowAnimator != null) {
			workflowAnimator.release();
		}
		if (prestagingGUI != null) {
			prestagingGUI.resetPrestaging();
		}
		rootMGP.release();
	}

	/**
	 * Sums the run-time estimates the server reported for the modules of this workflow (kept in
	 * each module's execution status).
	 */
	public class RuntimeAggregator {
		public long getTotalEstimateRuntime() {
			long total = 0;
			for (ModuleGUI m : getAllModuleGUIsList()) {
				if (m.getExecutionStatus() != null && !(m instanceof ModuleGroupGUI)) {
					total += m.getExecutionStatus().getEstimateJobRuntime();
				}
			}
			return total;
		}
	}
}
