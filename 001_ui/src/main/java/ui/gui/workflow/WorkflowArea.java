package ui.gui.workflow;

import data.module.ModuleGroup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ui.gui.PipelineFrame;
import ui.gui.actions.CloseAllWorkflowsAction;
import ui.gui.actions.CloseCurrentWorkflowAction;
import ui.gui.actions.CloseOtherWorkflowsAction;
import ui.gui.actions.NewWorkflowAction;
import ui.gui.actions.OpenWorkflowInNewWindowAction;

/**
 * The tabs of the workflows open in one window. A right click on a tab offers closing it, the
 * others or all of them, moving it to a new window, and a new workflow.
 */
public class WorkflowArea extends JTabbedPane {

	static final long serialVersionUID = 1L;

	private PipelineFrame frame;

	public WorkflowArea(PipelineFrame frame) {
		super(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		this.frame = frame;
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				WorkflowGUI current = getCurrentWorkflow();
				if (current != null) {
					current.updateMenu();
					current.updateControlBar();
				} else if (WorkflowArea.this.frame.getMenus() != null) {
					WorkflowArea.this.frame.getMenus().update();
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) { showTabPopup(e); }
			@Override
			public void mouseReleased(MouseEvent e) { showTabPopup(e); }
		});
	}

	private void showTabPopup(MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		int index = indexAtLocation(e.getX(), e.getY());
		JPopupMenu menu = new JPopupMenu();
		if (index >= 0) {
			setSelectedIndex(index);
			menu.add(new CloseCurrentWorkflowAction());
			menu.add(new CloseOtherWorkflowsAction(this, index));
			menu.add(new CloseAllWorkflowsAction(this));
			menu.addSeparator();
			menu.add(new OpenWorkflowInNewWindowAction(this));
			menu.addSeparator();
		}
		menu.add(new NewWorkflowAction(true));
		menu.show(this, e.getX(), e.getY());
	}

	/**
	 * Opens a workflow in a new tab and selects it. A null module group opens a new empty
	 * workflow. A file that is already open is selected instead of opened twice.
	 */
	public void openWorkflow(ModuleGroup moduleGroup, String filePath, String sessionId) {
		if (filePath != null) {
			for (int i = 0; i < getTabCount(); i++) {
				WorkflowGUI w = getWorkflowAt(i);
				if (w != null && w.getFile() != null && w.getFile().getPath().equals(filePath)) {
					setSelectedIndex(i);
					return;
				}
			}
		}
		if (moduleGroup == null) {
			moduleGroup = new ModuleGroup((ModuleGroup) null);
		}
		WorkflowGUI workflow = new WorkflowGUI(moduleGroup, filePath, sessionId);
		addWorkflow(workflow);
	}

	private static boolean isBlank(WorkflowGUI w) {
		return w.getFile() == null && !w.isModified() && w.getModuleGroup().getModules().isEmpty()
				&& w.getModuleGroup().getAnnotations().isEmpty();
	}

	/**
	 * Adds a tab and selects it. An untouched empty workflow alone in the window gives way to a
	 * workflow that is not empty.
	 */
	public void addWorkflow(WorkflowGUI workflow) {
		WorkflowGUI blank = null;
		if (getTabCount() == 1 && !isBlank(workflow) && isBlank(getWorkflowAt(0))) {
			blank = getWorkflowAt(0);
		}
		String title = workflow.getTitle() == null ? "Untitled" : workflow.getTitle();
		addTab(title, workflow);
		setSelectedComponent(workflow);
		if (blank != null) {
			removeWorkflow(indexOfComponent(blank));
		}
		workflow.updateMenu();
		workflow.updateControlBar();
	}

	public WorkflowGUI getWorkflowAt(int index) {
		if (index < 0 || index >= getTabCount()) {
			return null;
		}
		return (WorkflowGUI) getComponentAt(index);
	}

	public WorkflowGUI getCurrentWorkflow() {
		return (WorkflowGUI) getSelectedComponent();
	}

	/**
	 * Closes the selected workflow, asking first to save unsaved changes.
	 */
	public void closeCurrentWorkflow() {
		int index = getSelectedIndex();
		if (index >= 0) {
			frame.closeWorkflowAction(index);
		}
	}

	/**
	 * Removes the tab without asking; the frame asks before calling this.
	 */
	public void removeWorkflow(int index) {
		WorkflowGUI w = getWorkflowAt(index);
		removeTabAt(index);
		if (w != null) {
			w.release();
		}
	}

	/**
	 * Moves the selected workflow of one window into another.
	 */
	public void transferWorkflow(WorkflowArea from, WorkflowArea to) {
		WorkflowGUI w = from.getCurrentWorkflow();
		if (w == null) {
			return;
		}
		from.remove(w);
		to.addWorkflow(w);
	}
}
