/*
 * Draws one module group as a zoomable canvas and turns mouse input into selection, moving,
 * connecting and context-menu actions. reload mirrors the group model into ModuleGUIs, then into
 * connection lines built from parameter connections, then into annotation GUIs. paintComponent
 * draws annotations, lines and modules in that order under the zoom scale, then draws unscaled
 * overlays. The mouse listener shares press-and-drag state in fields: mousePressed sets it,
 * mouseDragged updates it and mouseReleased resolves it into a connection, a rubber-band selection
 * or a move. New connections and annotation collapses go through the workflow's command manager,
 * and every selection change ends in workflow.updateMenu.
 */
package ui.gui.module;

import data.Annotation;
import data.module.DataModule;
import data.module.Module;
import data.module.ModuleGroup;
import data.module.SmartlineModule;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import ui.gui.AnnotationGUI;
import ui.gui.PipelineFrame;
import ui.gui.PopupInfoBox;
import ui.gui.PopupManager;
import ui.gui.ViewportEdgeMove;
import ui.gui.actions.ChangeAnnotationVisibilityAction;
import ui.gui.actions.CollapseAnnotationAction;
import ui.gui.actions.CollapseAnnotationsAction;
import ui.gui.actions.ConvertToStudyAction;
import ui.gui.actions.CopyAction;
import ui.gui.actions.CopyModuleIconAction;
import ui.gui.actions.CopyOutputAction;
import ui.gui.actions.CopyWithInputAction;
import ui.gui.actions.CutAction;
import ui.gui.actions.DeleteAction;
import ui.gui.actions.DeleteAnnotationsAction;
import ui.gui.actions.DeleteConnectionAction;
import ui.gui.actions.DisableSmartlineAction;
import ui.gui.actions.EditAnnotationAction;
import ui.gui.actions.EditCloudStorageAction;
import ui.gui.actions.EditDataModuleAction;
import ui.gui.actions.EditModuleAction;
import ui.gui.actions.EditSmartlineAction;
import ui.gui.actions.EditStudyModuleAction;
import ui.gui.actions.ExpandAnnotationAction;
import ui.gui.actions.ExpandAnnotationsAction;
import ui.gui.actions.GoToWebsiteAction;
import ui.gui.actions.GroupAction;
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
import ui.gui.actions.PasteAction;
import ui.gui.actions.PasteModuleIconAction;
import ui.gui.commands.CollapseAnnotationCommand;
import ui.gui.commands.MakeConnectionCommand;
import ui.gui.workflow.WorkflowDesigner;
import ui.gui.workflow.WorkflowGUI;

/**
 * The canvas of one module group: draws its annotations, connection lines and modules, and turns
 * mouse input into selection, moving, connecting and the right-click menu. Each group inside it
 * has a painter of its own, reached through the group's ModuleGUI.
 */
public class ModuleGroupPainter extends JComponent {

	static final long serialVersionUID = 1L;

	/**
	 * Canvas units added past the right and bottom edges of the content before scaling in
	 * updatePreferredSize, so the canvas always has free space to scroll into.
	 */
	private static final int CANVAS_MARGIN = 200;

	private ModuleGroup moduleGroup;
	private WorkflowGUI workflow;
	private ModuleGroupPainter parentMGP;
	private ModuleGUI moduleGUISelf;

	/**
	 * List order is z-order: later entries are painted on top, and moduleAt and nodeAt search from
	 * the end so the topmost module wins.
	 */
	private List<ModuleGUI> moduleGUIs;
	/**
	 * Each line runs from an output node (node1) to an input node (node2) and is also registered
	 * on both nodes.
	 */
	private List<ModuleConnectLine> connectLines;
	private List<AnnotationGUI> annotations;
	// GUIs of modules taken off the canvas, kept so that a module put back (redo) shows with the
	// same nodes that the commands in the history refer to.
	private java.util.Map<Module, ModuleGUI> removedGUIs;

	/**
	 * Insertion-ordered sets, so createPopupMenu and getSelectedAnnotation can rely on the
	 * first-selected element.
	 */
	private Set<ModuleGUI> selectedModules;
	private Set<AnnotationGUI> selectedAnnotations;
	private ModuleConnectLine selectedConnection;
	/**
	 * Set by mouseMoved to the annotation under the pointer, and also set on purpose just before a
	 * collapse so that the collapse acts on that annotation.
	 */
	private AnnotationGUI hoveredAnnotation;
	private AnnotationGUI lastExpandedOrCollapsedAnnotation;

	/**
	 * Drawn in viewport-relative pixels and given the first chance at presses and double clicks.
	 */
	private ModuleOverviewBox moduleOverviewBox;
	private PopupInfoBox popupInfoBox;
	private PopupManager popupManager;
	/**
	 * Records that constructing the popup manager threw, so getPopupManager does not retry on
	 * every mouse move.
	 */
	private boolean popupManagerFailed;

	/**
	 * Canvas-to-screen scale, kept between 0.1 and 4 by setZoomLevel; mouse points are divided by
	 * it and painting is multiplied by it.
	 */
	private float zoom;
	private boolean showDiff;

	// mouse interaction state
	private Point pressPoint;
	/**
	 * Canvas point of the previous drag event; each drag moves the selection by the difference
	 * from this point, not from pressPoint.
	 */
	private Point lastDragPoint;
	/**
	 * Node where a connection drag began; while it is non-null, drags draw a dashed line to
	 * dragNodeEnd instead of selecting or moving.
	 */
	private ModuleConnectNode dragNode;
	private Point dragNodeEnd;
	/**
	 * Non-null only during a rubber-band selection that began on empty canvas with the left
	 * button.
	 */
	private Rectangle selectionRectangle;
	/**
	 * Becomes true once a drag moves something by a nonzero amount; mouseReleased then marks the
	 * workflow modified and resizes the canvas.
	 */
	private boolean moved;
	private KeyListener keyListener;
	/**
	 * Created lazily by the first edgeScroll call and reused after that.
	 */
	private ViewportEdgeMove edgeMove;
	private javax.swing.Timer edgeTimer;

	public ModuleGroupPainter(ModuleGroup moduleGroup, WorkflowGUI workflow, ModuleGroupPainter parentMGP, ModuleGUI moduleGUISelf) {
		this.moduleGroup = moduleGroup;
		this.workflow = workflow;
		this.parentMGP = parentMGP;
		this.moduleGUISelf = moduleGUISelf;
		// The collections must exist before reload, which clears and refills them.
		moduleGUIs = new ArrayList<ModuleGUI>();
		connectLines = new ArrayList<ModuleConnectLine>();
		annotations = new ArrayList<AnnotationGUI>();
		// Weak keys: an entry disappears once its Module is no longer strongly referenced anywhere
		// else.
		removedGUIs = new java.util.WeakHashMap<Module, ModuleGUI>();
		selectedModules = new LinkedHashSet<ModuleGUI>();
		selectedAnnotations = new LinkedHashSet<AnnotationGUI>();
		zoom = 1f;
		// Opaque, because paintComponent fills the whole area with the background colour.
		setOpaque(true);
		setBackground(Color.WHITE);
		setFocusable(true);

		reload();

		CanvasMouseListener ml = new CanvasMouseListener();
		addMouseListener(ml);
		addMouseMotionListener(ml);
		// This key listener has no handlers of its own; getModuleGroupPainterListener returns this
		// same instance.
		keyListener = new KeyAdapter() {};
		addKeyListener(keyListener);
	}

	/**
	 * Rebuilds the module GUIs, connection lines and annotations from the module group.
	 */
	public void reload() {
		// Old GUIs are released before the lists are dropped. The selection is cleared too,
		// because it may refer to GUIs that are about to disappear.
		for (ModuleGUI m : moduleGUIs) {
			m.release();
		}
		moduleGUIs.clear();
		connectLines.clear();
		annotations.clear();
		selectedModules.clear();
		selectedAnnotations.clear();
		selectedConnection = null;

		for (Module m : moduleGroup.getModules()) {
			// The factory may return null; such modules stay in the model but get no GUI and no
			// lines.
			ModuleGUI mgui = ModuleGUIFactory.createModuleGUI(m, this);
			if (mgui != null) {
				moduleGUIs.add(mgui);
			}
		}
		// Lines are built only after every GUI exists, because each line looks up the GUIs at both
		// of its ends.
		createConnectionLines();
		for (Annotation a : moduleGroup.getAnnotations()) {
			annotations.add(new AnnotationGUI(a, this));
		}
		updatePreferredSize();
	}

	/**
	 * One line for each connection between two parameters of modules in this group.
	 */
	private void createConnectionLines() {
		for (ModuleGUI mgui : moduleGUIs) {
			createConnectionLines(mgui);
		}
	}

	/**
	 * Draws the connections of one module to the modules of this group that have no line yet.
	 * Connections are kept on both parameters; a missing back reference is restored.
	 */
	private void createConnectionLines(ModuleGUI mgui) {
		// The loops run over copies, so adding a back reference with other.addConnection cannot
		// disturb them.
		for (ModuleConnectNode node : new ArrayList<ModuleConnectNode>(mgui.getConnectNodes().values())) {
			Parameter p = node.getParameter();
			if (p == null) {
				continue;
			}
			for (Parameter other : new ArrayList<Parameter>(p.getConnections())) {
				ModuleGUI otherGUI = getModuleGUI(other.getModule());
				// Connections to modules outside this group, or from a module to itself, get no
				// line here.
				if (otherGUI == null || otherGUI == mgui) {
					continue;
				}
				ModuleConnectNode otherNode = otherGUI.getNode(other);
				// Both ends list each other, so each pair would be seen twice; isConnectedTo makes
				// the second visit a skip. For example, the line made while visiting A makes the
				// later visit from B's side find the nodes already connected.
				if (otherNode == null || node.isConnectedTo(otherNode)) {
					continue;
				}
				// If only one parameter records the connection, the missing side is added so the
				// model matches the line.
				if (!other.getConnections().contains(p)) {
					other.addConnection(p);
				}
				ModuleConnectLine line = new ModuleConnectLine();
				// The output end is node1, as when a connection is drawn by hand.
				ModuleConnectNode out = p.isInput() ? otherNode : node;
				// The input end is whichever of the two nodes was not chosen as the output.
				ModuleConnectNode in = out == node ? otherNode : node;
				line.setNode1(out);
				line.setNode2(in);
				out.addConnectionLine(line);
				in.addConnectionLine(line);
				connectLines.add(line);
			}
		}
	}

	// ---------------------------------------------------------------- model access

	public ModuleGroup getModuleGroup() { return moduleGroup; }
	public WorkflowGUI getWorkflow() { return workflow; }
	public void setWorkflow(WorkflowGUI workflow) { this.workflow = workflow; }
	public ModuleGroupPainter getParentModuleGroupPainter() { return parentMGP; }
	public ModuleGUI getModuleGUISelf() { return moduleGUISelf; }

	/**
	 * The live list of module GUIs; commands add and remove entries directly.
	 */
	public List<ModuleGUI> getModuleGUIs() { return moduleGUIs; }

	/**
	 * Returns a snapshot copy, so callers may iterate over it while the live list changes.
	 */
	public List<ModuleGUI> getModuleGUIsList() { return new ArrayList<ModuleGUI>(moduleGUIs); }

	public List<ModuleConnectLine> getModuleConnectLines() { return connectLines; }

	public List<AnnotationGUI> getAnnotations() { return annotations; }

	/**
	 * Compares modules by identity, returns the first match, and returns null when the module has
	 * no GUI on this canvas.
	 */
	public ModuleGUI getModuleGUI(Module m) {
		for (ModuleGUI mgui : moduleGUIs) {
			if (mgui.getModule() == m) {
				return mgui;
			}
		}
		return null;
	}

	public ModuleGUI getModuleGUIByID(String id) {
		for (ModuleGUI mgui : moduleGUIs) {
			// A null id matches nothing.
			if (id != null && id.equals(mgui.getModule().getID())) {
				return mgui;
			}
		}
		return null;
	}

	/**
	 * Adds the module to the group and shows it.
	 */
	public ModuleGUI addModule(Module m) {
		// The containment check avoids adding a module twice to the model when a caller has
		// already added it.
		if (!moduleGroup.getModules().contains(m)) {
			moduleGroup.addModule(m);
		}
		// A GUI kept by removeModule is reused. Its selected flag is reset and it is refreshed
		// from the module, so history commands keep pointing at the same nodes.
		ModuleGUI mgui = removedGUIs.remove(m);
		if (mgui == null) {
			mgui = ModuleGUIFactory.createModuleGUI(m, this);
		} else {
			mgui.setSelected(false);
			mgui.updateModule();
		}
		moduleGUIs.add(mgui);
		// Draws lines only to modules already on the canvas. Partners added later make the line
		// from their own side.
		createConnectionLines(mgui);
		updatePreferredSize();
		return mgui;
	}

	public List<ModuleGUI> addModules(List<? extends Module> modules) {
		// The returned GUIs are in the same order as the input modules.
		List<ModuleGUI> added = new LinkedList<ModuleGUI>();
		for (Module m : modules) {
			added.add(addModule(m));
		}
		return added;
	}

	/**
	 * Removes the module from the group and the canvas, with the lines attached to it.
	 */
	public void removeModule(ModuleGUI mgui) {
		if (mgui == null) {
			return;
		}
		// The lines are taken out of this painter's list only. The nodes and the parameters still
		// hold their references, so a module that is put back can find its connections again.
		for (ModuleConnectNode node : mgui.getConnectNodes().values()) {
			for (ModuleConnectLine l : new ArrayList<ModuleConnectLine>(node.getConnectionLines())) {
				connectLines.remove(l);
			}
		}
		moduleGUIs.remove(mgui);
		selectedModules.remove(mgui);
		moduleGroup.removeModule(mgui.getModule());
		// Parked so that a later addModule of the same module reuses this GUI.
		removedGUIs.put(mgui.getModule(), mgui);
		// An overview box that belongs to the removed module stops being drawn.
		if (moduleOverviewBox != null && moduleOverviewBox.getModuleGUI() == mgui) {
			moduleOverviewBox = null;
		}
		repaint();
	}

	public void addConnectionLine(ModuleConnectLine line) {
		// Ignores duplicates, so a line that is added again (for example by a redo) is never
		// painted twice.
		if (!connectLines.contains(line)) {
			connectLines.add(line);
		}
	}

	public void removeConnectionLine(ModuleConnectLine line) {
		connectLines.remove(line);
		// The selection reference is dropped so that no removed line remains selected.
		if (selectedConnection == line) {
			selectedConnection = null;
		}
	}

	public List<AnnotationGUI> addAnnotations(List<? extends Annotation> list) {
		List<AnnotationGUI> added = new LinkedList<AnnotationGUI>();
		for (Annotation a : list) {
			// Each annotation goes into the model and gets a new GUI; the GUIs are returned in
			// input order.
			moduleGroup.addAnnotation(a);
			AnnotationGUI agui = new AnnotationGUI(a, this);
			annotations.add(agui);
			added.add(agui);
		}
		return added;
	}

	/**
	 * Re-reads the smartline module sitting on the line at this node, after the node's parameter
	 * changed.
	 */
	public void updateSmartlineModule(ModuleConnectNode node) {
		if (node == null) {
			return;
		}
		for (ModuleConnectLine line : node.getConnectionLines()) {
			// Takes the node at the far end of each line attached to the given node.
			ModuleConnectNode other = line.getNode1() == node ? line.getNode2() : line.getNode1();
			// Only smartline modules at the far end are refreshed; other neighbours are left as
			// they are.
			if (other != null && other.getModuleGUI() != null && other.getModuleGUI().getModule() instanceof SmartlineModule) {
				other.getModuleGUI().updateModule();
			}
		}
		repaint();
	}

	// ---------------------------------------------------------------- selection

	public Set<ModuleGUI> getSelectedModules() { return selectedModules; }

	public Set<ModuleGUI> getSelectedModulesFilterSmartline() {
		// Keeps selection order and leaves out smartline modules.
		Set<ModuleGUI> result = new LinkedHashSet<ModuleGUI>();
		for (ModuleGUI m : selectedModules) {
			if (!(m.getModule() instanceof SmartlineModule)) {
				result.add(m);
			}
		}
		return result;
	}

	public void setSelectedModules(Collection<? extends ModuleGUI> modules) {
		// Replaces the whole selection. Listeners see two selectionChanged calls: one for the
		// clear and one after the new set is in place.
		clearSelectedModules();
		for (ModuleGUI m : modules) {
			m.setSelected(true);
			selectedModules.add(m);
		}
		selectionChanged();
	}

	public void clearSelectedModules() {
		for (ModuleGUI m : selectedModules) {
			m.setSelected(false);
		}
		selectedModules.clear();
		selectionChanged();
	}

	public Set<AnnotationGUI> getSelectedAnnotations() { return selectedAnnotations; }

	public AnnotationGUI getSelectedAnnotation() {
		// Returns the annotation selected first, or null when none is selected.
		return selectedAnnotations.isEmpty() ? null : selectedAnnotations.iterator().next();
	}

	public void setSelectedAnnotations(Collection<? extends AnnotationGUI> list) {
		for (AnnotationGUI a : selectedAnnotations) {
			a.setSelected(false);
		}
		selectedAnnotations.clear();
		for (AnnotationGUI a : list) {
			a.setSelected(true);
			selectedAnnotations.add(a);
		}
		selectionChanged();
	}

	public ModuleConnectLine getSelectedConnection() { return selectedConnection; }

	public void setSelectedConnection(ModuleConnectLine line) {
		// At most one connection is selected at a time, so the previous one is marked unselected
		// first.
		if (selectedConnection != null) {
			selectedConnection.setSelected(false);
		}
		selectedConnection = line;
		if (line != null) {
			line.setSelected(true);
		}
		selectionChanged();
	}

	public void clearAllSelections() {
		// A hover popup may belong to an item about to be deleted.
		if (popupManager != null) {
			// Existing comment covers the reason; this is done before the selections are cleared.
			popupManager.clearTarget();
		}
		// Each of the three setters calls selectionChanged, so the menu is updated three times.
		clearSelectedModules();
		setSelectedAnnotations(new LinkedList<AnnotationGUI>());
		setSelectedConnection(null);
		repaint();
	}

	private void selectionChanged() {
		if (workflow != null) {
			// Menu enabling depends on what is selected; a painter without a workflow skips this
			// step.
			workflow.updateMenu();
		}
	}

	// ---------------------------------------------------------------- annotations

	public AnnotationGUI getHoveredAnnotation() { return hoveredAnnotation; }
	public AnnotationGUI getLastExpandedOrCollapsedAnnotation() { return lastExpandedOrCollapsedAnnotation; }
	public void setLastExpandedOrCollapsedAnnotation(AnnotationGUI a) { lastExpandedOrCollapsedAnnotation = a; }

	/**
	 * Shows or hides the annotations of the group.
	 */
	public void changeAnnotationVisibility() {
		// One model-level flag controls every annotation; painting and annotationAt both read it.
		moduleGroup.setAnnotationsVisible(!moduleGroup.areAnnotationsVisible());
		repaint();
	}

	public void collapseOrExpandAnnotations(boolean expand) {
		for (AnnotationGUI a : annotations) {
			// Sets the model flag first and then refreshes each GUI, so its size follows the new
			// state.
			a.getAnnotation().setExpanded(expand);
			a.update();
		}
		repaint();
	}

	/**
	 * Collapses (through the undoable command) or expands the annotation under the pointer, or
	 * else the selected one.
	 */
	public void collapseOrExpandSelectedAnnotation(boolean expand) {
		// The annotation under the pointer wins over the selected one.
		AnnotationGUI a = hoveredAnnotation != null ? hoveredAnnotation : getSelectedAnnotation();
		if (a == null) {
			return;
		}
		// Collapsing with a workflow goes through a command built from this painter, so
		// hoveredAnnotation is set to the chosen annotation first. Expanding, or collapsing with
		// no workflow, changes the model directly and records the annotation in
		// lastExpandedOrCollapsedAnnotation.
		if (!expand && workflow != null) {
			hoveredAnnotation = a;
			workflow.getCommandManager().addCommand(new CollapseAnnotationCommand(this));
		} else {
			a.getAnnotation().setExpanded(expand);
			a.update();
			lastExpandedOrCollapsedAnnotation = a;
		}
		repaint();
	}

	// ---------------------------------------------------------------- popups and view

	public ModuleOverviewBox getModuleOverviewBox() { return moduleOverviewBox; }

	public void setModuleOverviewBox(ModuleOverviewBox box) {
		moduleOverviewBox = box;
		repaint();
	}

	public PopupInfoBox getPopupInfoBox() { return popupInfoBox; }

	public void setPopupInfoBox(PopupInfoBox box) { popupInfoBox = box; }

	public Graphics2D getGraphics2D() {
		// Swing's getGraphics returns null while the component is not displayable.
		return (Graphics2D) getGraphics();
	}

	public JViewport getViewport() {
		// Nearest viewport ancestor, or null when the canvas is not inside a scroll pane; callers
		// treat null as a view position of (0,0).
		return (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, this);
	}

	/**
	 * The canvas point at the centre of the visible area.
	 */
	public Point getViewCenter() {
		Rectangle r = getVisibleRect();
		if (r.width == 0 || r.height == 0) {
			// Fallback point used before the canvas has a visible size.
			return new Point(200, 150);
		}
		// Example: visible rectangle x=100, y=0, width 800, height 600 at zoom 2 gives
		// ((100+400)/2, (0+300)/2) = (250, 150).
		return new Point((int) ((r.x + r.width / 2) / zoom), (int) ((r.y + r.height / 2) / zoom));
	}

	public int panelXtoViewportX(int px) {
		JViewport vp = getViewport();
		// Scales to pixels, then subtracts the scroll offset. Example: px 300 at zoom 1.5 with
		// view x 200 gives 450 - 200 = 250.
		return (int) (px * zoom) - (vp == null ? 0 : vp.getViewPosition().x);
	}

	public int panelYtoViewportY(int py) {
		JViewport vp = getViewport();
		return (int) (py * zoom) - (vp == null ? 0 : vp.getViewPosition().y);
	}

	public float getZoomLevel() { return zoom; }

	public void setZoomLevel(float z) {
		// Clamped, so 5 becomes 4 and 0.05 becomes 0.1. The preferred size is recomputed because
		// it scales with zoom.
		zoom = Math.max(0.1f, Math.min(4f, z));
		updatePreferredSize();
		repaint();
	}

	/**
	 * A canvas rectangle in screen pixels of this component, for repainting.
	 */
	public Rectangle zoomAdjustment(Rectangle r) {
		if (r == null) {
			return new Rectangle();
		}
		// Pads by 2 pixels on each side and rounds sizes up. Example: (10,10,5,5) at zoom 1.5
		// gives (13,13,12,12).
		return new Rectangle((int) (r.x * zoom) - 2, (int) (r.y * zoom) - 2, (int) Math.ceil(r.width * zoom) + 4, (int) Math.ceil(r.height * zoom) + 4);
	}

	public boolean isShowDiff() { return showDiff; }

	public void setShowDiff(boolean b) {
		showDiff = b;
		for (ModuleGUI m : moduleGUIs) {
			// Only AbstractModuleGUI instances take the diff flag; other GUIs are left unchanged.
			if (m instanceof AbstractModuleGUI) {
				((AbstractModuleGUI) m).setShowDiff(b);
			}
		}
		repaint();
	}

	public KeyListener getModuleGroupPainterListener() { return keyListener; }

	public PopupManager getPopupManager() {
		// Created on first request. After one failure this method returns null from then on, and
		// every caller checks for null.
		if (popupManager == null && !popupManagerFailed) {
			try {
				popupManager = new PopupManager(this);
			} catch (RuntimeException e) {
				// Without its preferences the canvas works on, only without hover popups.
				popupManagerFailed = true;
			}
		}
		return popupManager;
	}

	/**
	 * Sizes the canvas to hold every module, with a margin for growing the workflow.
	 */
	public void updatePreferredSize() {
		// The 400 by 300 starting rectangle sets the minimum size even for an empty group.
		Rectangle all = new Rectangle(0, 0, 400, 300);
		for (ModuleGUI m : moduleGUIs) {
			all.add(m.getOverallBounds());
		}
		for (AnnotationGUI a : annotations) {
			all.add(a.getBounds());
		}
		// Example: content reaching x 900 and y 500 at zoom 2 gives ((900+200)*2, (500+200)*2) =
		// (2200, 1400). revalidate lets the scroll pane pick up the new size.
		setPreferredSize(new Dimension((int) ((all.x + all.width + CANVAS_MARGIN) * zoom), (int) ((all.y + all.height + CANVAS_MARGIN) * zoom)));
		revalidate();
	}

	// ---------------------------------------------------------------- painting

	@Override
	protected void paintComponent(Graphics g) {
		// Works on a copy, so the scale and strokes do not leak into the caller's Graphics; the
		// copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(getBackground());
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// The unscaled transform is saved so the overlays after the model items can be drawn at
		// 1:1.
		AffineTransform base = g2.getTransform();
		g2.scale(zoom, zoom);

		// Paint order sets layering: annotations sit under lines, and lines sit under modules.
		if (moduleGroup.areAnnotationsVisible()) {
			for (AnnotationGUI a : annotations) {
				a.draw(g2);
			}
		}
		for (ModuleConnectLine l : connectLines) {
			if (l.getNode1() != null && l.getNode2() != null) {
				// Geometry is recomputed on every paint because the modules at either end may have
				// moved.
				l.calculateLines();
				l.draw(g2);
			}
		}
		for (ModuleGUI m : moduleGUIs) {
			m.draw(g2);
		}
		if (dragNode != null && dragNodeEnd != null) {
			Rectangle b = dragNode.getModuleGUI().getBounds();
			g2.setColor(Color.GRAY);
			g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[] { 6, 4 }, 0));
			// Node coordinates are relative to their module's bounds; the dashed line runs from
			// the node's centre to the pointer.
			g2.drawLine(b.x + dragNode.x + dragNode.width / 2, b.y + dragNode.y + dragNode.height / 2, dragNodeEnd.x, dragNodeEnd.y);
		}
		if (selectionRectangle != null) {
			g2.setColor(new Color(100, 100, 200, 40));
			g2.fill(selectionRectangle);
			g2.setColor(new Color(100, 100, 200));
			g2.setStroke(new BasicStroke(1));
			g2.draw(selectionRectangle);
		}

		g2.setTransform(base);
		JViewport vp = getViewport();
		if (moduleOverviewBox != null) {
			// The overview box uses coordinates relative to the visible area. Translating by the
			// view position keeps it fixed while the canvas scrolls.
			Point p = vp == null ? new Point() : vp.getViewPosition();
			g2.translate(p.x, p.y);
			moduleOverviewBox.draw(g2);
			g2.translate(-p.x, -p.y);
		}
		if (popupInfoBox != null) {
			popupInfoBox.draw(g2);
		}
		if (workflow != null) {
			// files uploaded to the workflow's server ("Staging files...")
			workflow.getPrestagingGUI().draw(g2);
		}
		g2.dispose();
	}

	// ---------------------------------------------------------------- hit tests

	private Point toCanvas(Point p) {
		// Inverse of the zoom, truncated. Example: (301,150) at zoom 2 gives (150,75).
		return new Point((int) (p.x / zoom), (int) (p.y / zoom));
	}

	private ModuleGUI moduleAt(Point p) {
		// Searches from last to first, so a click on overlapping modules hits the one painted on
		// top.
		for (int i = moduleGUIs.size() - 1; i >= 0; i--) {
			if (moduleGUIs.get(i).contains(p.x, p.y)) {
				return moduleGUIs.get(i);
			}
		}
		return null;
	}

	private ModuleConnectNode nodeAt(Point p) {
		for (int i = moduleGUIs.size() - 1; i >= 0; i--) {
			ModuleConnectNode n = moduleGUIs.get(i).connectNodeContains(p.x, p.y);
			if (n != null) {
				return n;
			}
		}
		return null;
	}

	private ModuleConnectLine lineAt(Point p) {
		// Returns the first line in list order that contains the point, skipping lines without
		// both ends.
		for (ModuleConnectLine l : connectLines) {
			if (l.getNode1() != null && l.getNode2() != null && l.contains(p.x, p.y)) {
				return l;
			}
		}
		return null;
	}

	private AnnotationGUI annotationAt(Point p) {
		// Hidden annotations cannot be hit, so clicks pass through to whatever is below them.
		if (!moduleGroup.areAnnotationsVisible()) {
			return null;
		}
		for (int i = annotations.size() - 1; i >= 0; i--) {
			if (annotations.get(i).contains(p.x, p.y)) {
				return annotations.get(i);
			}
		}
		return null;
	}

	/**
	 * Connects an output node to an input node (in either drag direction) through the undoable
	 * command, when the designer allows the pair.
	 */
	public boolean connect(ModuleConnectNode a, ModuleConnectNode b) {
		// Refuses a missing end, the same node, two nodes on one module, or a pair that is already
		// connected.
		if (a == null || b == null || a == b || a.getModuleGUI() == b.getModuleGUI() || a.isConnectedTo(b)) {
			return false;
		}
		// The non-input node becomes the output, so dragging from an input to an output gives the
		// same connection as the reverse drag.
		ModuleConnectNode out = a.getParameter().isInput() ? b : a;
		ModuleConnectNode in = out == a ? b : a;
		// Catches pairs that are both inputs or both outputs.
		if (out.getParameter().isInput() || !in.getParameter().isInput()) {
			return false;
		}
		// A non-null result is the designer's reason for refusing the pair; here it only causes
		// the refusal.
		String problem = WorkflowDesigner.canBeConnected(out.getParameter(), in.getParameter(), 0, false);
		if (problem != null) {
			return false;
		}
		// The command does the actual connecting, so the step can be undone.
		workflow.getCommandManager().addCommand(new MakeConnectionCommand(this, out, in));
		repaint();
		return true;
	}

	// ---------------------------------------------------------------- right-click menu

	/**
	 * The canvas menu: over a module its edit actions, over a connection its delete action, over
	 * an annotation the annotation actions, and on the empty canvas the insert actions for that
	 * point and paste.
	 */
	private JPopupMenu createPopupMenu(Point canvasPoint) {
		JPopupMenu menu = new JPopupMenu();
		int px = canvasPoint.x, py = canvasPoint.y;
		// Priority order is selected modules, then the selected connection, then selected
		// annotations, then the empty canvas. Module entries depend only on the first selected
		// module.
		if (!selectedModules.isEmpty()) {
			ModuleGUI first = selectedModules.iterator().next();
			Module m = first.getModule();
			if (m instanceof SmartlineModule) {
				menu.add(new EditSmartlineAction());
				menu.add(new DisableSmartlineAction());
			} else {
				menu.add(new EditModuleAction());
				if (m instanceof data.module.DataModule) {
					DataModule dm = (DataModule) m;
					if (dm.getStudyProperties() != null) {
						menu.add(new EditStudyModuleAction());
					} else {
						menu.add(new EditDataModuleAction());
						// where ConvertToStudyCommand acts: one unconnected directory-mode sink
						if (selectedModules.size() == 1 && dm.isDirMode() && !dm.isSource() && !dm.getParameter().isConnected()) {
							menu.add(new ConvertToStudyAction());
						}
					}
				}
				if (m instanceof data.module.CloudStorageModule) {
					menu.add(new EditCloudStorageAction());
				}
				// A blank or whitespace-only URI gives no website entry.
				if (m.getURI() != null && m.getURI().trim().length() > 0) {
					menu.add(new GoToWebsiteAction(m.getURI().trim()));
				}
				menu.addSeparator();
				boolean editable = workflow.isEditable();
				// The clipboard actions start disabled; here they apply to the selection.
				menu.add(enabled(new CutAction(false), editable));
				menu.add(enabled(new CopyAction(false), true));
				menu.add(enabled(new CopyWithInputAction(false), true));
				menu.add(enabled(new CopyOutputAction(), true));
				menu.add(new CopyModuleIconAction());
				menu.add(new PasteModuleIconAction());
				menu.addSeparator();
				menu.add(new GroupAction());
			}
			// Delete is offered for smartline modules as well as ordinary ones.
			menu.add(new DeleteAction());
		} else if (selectedConnection != null) {
			menu.add(new DeleteConnectionAction());
			if (selectedConnection.isSmartline()) {
				menu.add(new DisableSmartlineAction());
			}
		} else if (!selectedAnnotations.isEmpty()) {
			menu.add(new EditAnnotationAction());
			menu.add(new CollapseAnnotationAction());
			menu.add(new ExpandAnnotationAction());
			menu.add(new DeleteAnnotationsAction());
		} else {
			JPopupMenu insert = menu;
			insert.add(new InsertNewModuleAction(px, py));
			insert.add(new InsertNewModuleFromHelpFileAction(px, py));
			insert.add(new InsertNewDataSourceAction(px, py));
			insert.add(new InsertNewDataSinkAction(px, py));
			insert.add(new InsertNewConditionalAction(px, py));
			insert.add(new InsertNewViewerAction(px, py));
			insert.add(new InsertNewWebServiceAction(px, py));
			insert.add(new InsertNewCloudSourceAction(px, py));
			insert.add(new InsertNewCloudSinkAction(px, py));
			menu.addSeparator();
			menu.add(new InsertNewAnnotationAction(px, py));
			menu.add(new InsertNewImageAnnotationAction(px, py));
			menu.add(new ChangeAnnotationVisibilityAction(this));
			menu.add(new CollapseAnnotationsAction(this));
			menu.add(new ExpandAnnotationsAction(this));
			menu.addSeparator();
			// Pastes at the clicked canvas point. It is enabled only when the workflow is editable
			// and the frame exists and holds clipboard contents.
			PasteAction paste = new PasteAction(false, canvasPoint);
			PipelineFrame frame = PipelineFrame.getPipelineFrame();
			paste.setEnabled(workflow.isEditable() && frame != null && frame.hasClipboardContents());
			menu.add(paste);
		}
		return menu;
	}

	private static javax.swing.Action enabled(javax.swing.Action a, boolean b) {
		// Returns the same action, so it can be passed straight to menu.add.
		a.setEnabled(b);
		return a;
	}

	/**
	 * While something is dragged near an edge of the visible area, the view scrolls that way.
	 */
	private void edgeScroll(MouseEvent e) {
		JViewport vp = getViewport();
		if (vp == null) {
			return;
		}
		if (edgeMove == null) {
			edgeMove = new ViewportEdgeMove(vp);
			// A 40 ms timer drives the edge move; its direction is updated on every drag.
			edgeTimer = new javax.swing.Timer(40, edgeMove);
			edgeMove.setTimer(edgeTimer);
		}
		// The pointer is converted into viewport pixels, so the edge test ignores zoom and scroll.
		Point p = SwingUtilities.convertPoint(this, e.getPoint(), vp);
		int margin = 20;
		// Within 20 pixels of an edge the view scrolls that way. With width 800, x=790 gives 1,
		// x=5 gives -1, and x=400 gives 0.
		edgeMove.setHorizontalScroll(p.x < margin ? -1 : (p.x > vp.getWidth() - margin ? 1 : 0));
		edgeMove.setVerticalScroll(p.y < margin ? -1 : (p.y > vp.getHeight() - margin ? 1 : 0));
		if (!edgeTimer.isRunning()) {
			edgeTimer.start();
		}
	}

	private void stopEdgeScroll() {
		// The timer is stopped and both directions are reset, so a later drag starts from no
		// movement.
		if (edgeTimer != null) {
			edgeTimer.stop();
			edgeMove.setHorizontalScroll(0);
			edgeMove.setVerticalScroll(0);
		}
	}

	// ---------------------------------------------------------------- mouse

	private class CanvasMouseListener extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent e) {
			// Takes the keyboard focus, so the key listener receives input after a click.
			requestFocusInWindow();
			Point p = toCanvas(e.getPoint());
			pressPoint = p;
			lastDragPoint = p;
			moved = false;

			// The overview box gets the press in viewport-relative pixels; if it handles the
			// press, nothing else happens.
			if (moduleOverviewBox != null) {
				JViewport vp = getViewport();
				Point vpp = vp == null ? new Point() : vp.getViewPosition();
				if (moduleOverviewBox.mousePressed(e.getX() - vpp.x, e.getY() - vpp.y)) {
					repaint();
					return;
				}
			}

			AnnotationGUI ann = annotationAt(p);
			// A press on the collapse or expand button of a hovered annotation toggles it and ends
			// handling here.
			if (ann != null && ann.isButtonsVisible() && ann.getButtonBounds().contains(p)) {
				hoveredAnnotation = ann;
				collapseOrExpandSelectedAnnotation(!ann.getAnnotation().isExpanded());
				return;
			}

			ModuleConnectNode node = nodeAt(p);
			// A connection drag starts only with the left button, on an editable workflow, and
			// when the press is not a popup trigger; selection is left untouched.
			if (node != null && !e.isPopupTrigger() && SwingUtilities.isLeftMouseButton(e) && workflow.isEditable()) {
				dragNode = node;
				dragNodeEnd = p;
				return;
			}

			ModuleGUI m = moduleAt(p);
			if (m != null) {
				if (!m.isSelected()) {
					// A plain click on an unselected module replaces the selection; Shift, Ctrl or
					// Meta adds to it instead.
					if (!e.isShiftDown() && !e.isControlDown() && !e.isMetaDown()) {
						clearAllSelections();
					}
					m.setSelected(true);
					selectedModules.add(m);
					selectionChanged();
				} else if (e.isShiftDown()) {
					m.setSelected(false);
					selectedModules.remove(m);
					selectionChanged();
				}
			} else if (ann != null) {
				if (!ann.isSelected()) {
					// For annotations only Shift adds to the selection; a plain click replaces it.
					if (!e.isShiftDown()) {
						clearAllSelections();
					}
					ann.setSelected(true);
					selectedAnnotations.add(ann);
					selectionChanged();
				}
			} else {
				// The line is looked up before clearAllSelections so the click can select it.
				ModuleConnectLine line = lineAt(p);
				clearAllSelections();
				if (line != null) {
					setSelectedConnection(line);
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					selectionRectangle = new Rectangle(p);
				}
			}
			// On platforms that fire the popup trigger on press, the menu opens after the
			// selection has been updated, so it reflects the item under the pointer.
			if (e.isPopupTrigger()) {
				showPopup(e, p);
			}
			repaint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			Point p = toCanvas(e.getPoint());
			// Edge scrolling is refreshed on every drag, whatever is being dragged.
			edgeScroll(e);
			if (dragNode != null) {
				dragNodeEnd = p;
				repaint();
				return;
			}
			if (selectionRectangle != null) {
				// Rebuilt from the press point each time, so dragging in any direction gives a
				// valid rectangle.
				selectionRectangle = new Rectangle(pressPoint);
				selectionRectangle.add(p);
				repaint();
				return;
			}
			if (lastDragPoint != null && (!selectedModules.isEmpty() || !selectedAnnotations.isEmpty()) && SwingUtilities.isLeftMouseButton(e)) {
				int dx = p.x - lastDragPoint.x;
				int dy = p.y - lastDragPoint.y;
				// Modules move only when the workflow is editable; selected annotations move
				// regardless.
				if (workflow.isEditable()) {
					for (ModuleGUI m : selectedModules) {
						m.setPosition(m.getX() + dx, m.getY() + dy);
					}
				}
				for (AnnotationGUI a : selectedAnnotations) {
					a.setPosition(a.getPosition().x + dx, a.getPosition().y + dy);
				}
				moved = moved || dx != 0 || dy != 0;
				lastDragPoint = p;
				repaint();
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			Point p = toCanvas(e.getPoint());
			// Stops any edge scrolling as soon as the drag ends.
			stopEdgeScroll();
			if (dragNode != null) {
				// The target may be null or unsuitable; connect then refuses and only the dashed
				// line disappears.
				ModuleConnectNode target = nodeAt(p);
				ModuleConnectNode source = dragNode;
				// Cleared before connect, so the following repaint no longer draws the dashed
				// line.
				dragNode = null;
				dragNodeEnd = null;
				connect(source, target);
				repaint();
				return;
			}
			if (selectionRectangle != null) {
				List<ModuleGUI> inside = new LinkedList<ModuleGUI>();
				for (ModuleGUI m : moduleGUIs) {
					// Partly covered modules and annotations are selected too, because the test is
					// intersection, not containment.
					if (m.intersects(selectionRectangle)) {
						inside.add(m);
					}
				}
				List<AnnotationGUI> annotationsInside = new LinkedList<AnnotationGUI>();
				for (AnnotationGUI a : annotations) {
					if (selectionRectangle.intersects(a.getBounds())) {
						annotationsInside.add(a);
					}
				}
				// Cleared before the setters, so their repaints no longer draw the rectangle.
				selectionRectangle = null;
				setSelectedModules(inside);
				setSelectedAnnotations(annotationsInside);
			}
			// The workflow is marked modified and the canvas resized once per drag, not once per
			// drag event.
			if (moved) {
				workflow.setModified(true);
				updatePreferredSize();
				moved = false;
			}
			// On platforms that fire the popup trigger on release, the menu opens here.
			if (e.isPopupTrigger()) {
				showPopup(e, p);
			}
			repaint();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			// Only left-button double clicks are handled.
			if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) {
				return;
			}
			if (moduleOverviewBox != null) {
				JViewport vp = getViewport();
				Point vpp = vp == null ? new Point() : vp.getViewPosition();
				if (moduleOverviewBox.mouseDoubleClick(e.getX() - vpp.x, e.getY() - vpp.y)) {
					repaint();
					return;
				}
			}
			Point p = toCanvas(e.getPoint());
			AnnotationGUI ann = annotationAt(p);
			// The annotation check comes before the module check, so a collapsed note lying over a
			// module opens instead of the module.
			if (ann != null && !ann.getAnnotation().isExpanded()) {
				// A collapsed note opens again on a double click.
				hoveredAnnotation = ann;
				collapseOrExpandSelectedAnnotation(true);
				return;
			}
			ModuleGUI m = moduleAt(p);
			if (m == null) {
				return;
			}
			// A module with its own painter is a group; double-clicking it makes the workflow show
			// that painter.
			if (m.getModuleGroupPainter() != null) {
				// Double-clicking a group opens it on the canvas.
				workflow.setCurrentModuleGroupPainter(m.getModuleGroupPainter());
			} else {
				// Other modules open their overview box, which this canvas then draws and feeds
				// mouse events to.
				m.setShowOverviewBox(true);
				setModuleOverviewBox(m.getOverviewBox());
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			Point p = toCanvas(e.getPoint());
			AnnotationGUI ann = annotationAt(p);
			// The collapse and expand buttons move with the hover, and only one annotation shows
			// them at a time.
			if (ann != hoveredAnnotation) {
				if (hoveredAnnotation != null) hoveredAnnotation.removeButtons();
				if (ann != null) ann.showButtons();
				hoveredAnnotation = ann;
				repaint();
			}
			if (moduleOverviewBox != null) {
				JViewport vp = getViewport();
				Point vpp = vp == null ? new Point() : vp.getViewPosition();
				moduleOverviewBox.mouseMoved(e.getX() - vpp.x, e.getY() - vpp.y);
				repaint();
			}
			// The hover popup follows the module under the pointer; clearTarget is called only
			// when a target is set.
			PopupManager pm = getPopupManager();
			if (pm != null) {
				ModuleGUI m = moduleAt(p);
				if (m != null) {
					pm.setTarget(m, e.getX(), e.getY());
				} else if (pm.getTarget() != null) {
					pm.clearTarget();
				}
			}
		}

		private void showPopup(MouseEvent e, Point canvasPoint) {
			// The menu appears at the event's component pixels but is built for the canvas point.
			createPopupMenu(canvasPoint).show(ModuleGroupPainter.this, e.getX(), e.getY());
		}
	}

	/**
	 * Frees the module GUIs and stops the popups; used when the workflow closes.
	 */
	public void release() {
		if (popupManager != null) {
			// Stops the popup manager if one was created; release does not create one.
			popupManager.stop();
		}
		for (ModuleGUI m : moduleGUIs) {
			m.release();
		}
		connectLines.clear();
		Set<ModuleGUI> none = new HashSet<ModuleGUI>();
		// retainAll with an empty set empties the selection without calling setSelected or
		// selectionChanged.
		selectedModules.retainAll(none);
	}
}
