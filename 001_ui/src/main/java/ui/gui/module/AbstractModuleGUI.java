/*
 * Holds the drawing state of one module on the workflow canvas and keeps it in step with its
 * Module data object. update() from the subclass builds the shapes. updateConnectNodes() then
 * rebuilds the per-parameter plugs and undoes the connections of parameters that lost theirs.
 * draw() translates to (x, y) before painting the ring, shape, plugs and text, so node positions
 * and node hit tests are module-relative. getOverallBounds caches a box until
 * update_overall_bounds is raised. setState and setStatus set the ring, status colour and text
 * lines and raise redraw_needed for the canvas.
 */
package ui.gui.module;

import data.Position;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.common.ModuleExecutionStatus;
import ui.gui.AnnotationGUI;
import ui.gui.FontManager;
import ui.gui.PopupDescriptionBox;

/**
 * Common part of every module drawn on the canvas. Subclasses set the colours and then call
 * setModule(), which sizes the module; update() builds the shapes and updateConnectNodes() places
 * the plugs. The module is drawn at (x, y) of its group painter; connect nodes are placed relative
 * to that corner, inputs above the module and outputs below it.
 */
public abstract class AbstractModuleGUI implements ModuleGUI {

	static final long serialVersionUID = 1L;

	/**
	 * Status text colours, picked by setState and stateColor from the execution state.
	 */
	public static final Color MODULESTATUSCOLOR_RUNNING = new Color(80, 140, 80);
	public static final Color MODULESTATUSCOLOR_INCOMPLETE = new Color(204, 153, 51);
	public static final Color MODULESTATUSCOLOR_ERROR = new Color(220, 30, 30);
	public static final Color MODULESTATUSCOLOR_SUCCESS = new Color(60, 140, 60);
	public static final Color MODULESTATUSCOLOR_DEFAULT = new Color(90, 90, 90);

	private static final int DEFAULT_FONT_SIZE = 12;

	/**
	 * Shared by every module, so setModuleFontSize changes the text of all modules at once.
	 */
	public static Font module_name_font = FontManager.getInstance().getFont("Gill Sans", Font.BOLD, DEFAULT_FONT_SIZE);
	public static Font module_author_font = FontManager.getInstance().getFont("Gill Sans", Font.PLAIN, DEFAULT_FONT_SIZE - 2);

	protected Module module;
	protected ModuleGroupPainter parentMGP;
	protected ModuleGroupPainter selfMGP;

	/**
	 * Top-left corner on the group painter's canvas, copied from the Module's Position at
	 * construction and written back by setPosition.
	 */
	public int x, y;
	public int width, height;
	/**
	 * The values before the last setPosition or setOrientation, read through the getPrevious*
	 * getters.
	 */
	protected int previous_x, previous_y;
	/**
	 * Orientation 0 draws the module upright. Orientation 1 lays it on its side: shapeWidth and
	 * shapeHeight swap width and height, and the plugs move to the left and right edges.
	 */
	protected int orientation, previous_orientation;
	protected float curvature;

	protected Color color1, color2, color3;
	protected GradientPaint outer_gradient, inner_gradient;
	protected Shape outer_shape, inner_shape;
	protected BufferedImage icon_image;
	protected AffineTransform icon_transform;

	protected int input_count, output_count;
	/**
	 * One node per parameter that has a plug. updateConnectNodes replaces the whole map.
	 */
	protected Map<Parameter, ModuleConnectNode> connect_nodes;

	protected ModuleGUIProgress progress_animation;
	protected ModuleDiffGUI diff_status;
	protected boolean show_diff;
	protected String corresponding_module_id;

	protected boolean is_selected;
	protected boolean is_executing;
	protected boolean is_animating;
	protected boolean show_execution_status;
	protected boolean show_overview_box;
	/**
	 * Raised by visible changes and cleared at the end of draw. The canvas reads it through
	 * isRedrawNeeded.
	 */
	protected boolean redraw_needed;
	/**
	 * While true, getOverallBounds recomputes its cached box. setStatus raises it.
	 */
	protected boolean update_overall_bounds;
	protected Rectangle overall_bounds;

	protected int module_state;
	protected String status;
	protected String status2;
	protected String status_description;
	protected Color module_status_color;
	protected Font module_status_font;
	protected String hostAndPort;

	protected ModuleExecutionStatus execution_status;
	protected PopupDescriptionBox popup_description_box;
	protected ModuleOverviewBox overview_box;

	protected AnnotationGUI nearest_annotation;
	protected int nearest_annotation_dx, nearest_annotation_dy;
	protected int nearest_annotation_previous_dx, nearest_annotation_previous_dy;

	/**
	 * Does not call setModule: subclasses set their colours first and then call it themselves.
	 * A module group gets its own painter for its inner modules.
	 */
	public AbstractModuleGUI(Module m, ModuleGroupPainter parentMGP) {
		this.parentMGP = parentMGP;
		this.module = m;
		connect_nodes = new HashMap<Parameter, ModuleConnectNode>();
		progress_animation = new ModuleGUIProgress(46);
		diff_status = new ModuleDiffGUI(46);
		diff_status.setColor(Color.GRAY);
		module_status_font = FontManager.getInstance().getFont("Gill Sans", Font.PLAIN, 11);
		module_status_color = MODULESTATUSCOLOR_DEFAULT;
		status = "";
		status2 = "";
		status_description = "";
		module_state = ModuleExecutionStatus.MODULE_WAITING;
		curvature = 20;
		overall_bounds = new Rectangle();
		update_overall_bounds = true;
		// With a null module there is no execution status and the position stays at 0,0.
		if (m != null) {
			execution_status = new ModuleExecutionStatus(m);
			Position pos = m.getPosition();
			if (pos != null) {
				x = pos.x;
				y = pos.y;
			}
		}
		if (m instanceof ModuleGroup) {
			// The inner painter gets the parent painter's workflow, or null when there is no
			// parent, and this GUI as its owner.
			selfMGP = new ModuleGroupPainter((ModuleGroup) m, parentMGP == null ? null : parentMGP.getWorkflow(), parentMGP, this);
		}
	}

	/**
	 * Sets the font size of module names, and the author line two points smaller.
	 */
	public static void setModuleFontSize(int size) {
		// Clamped at 6 points. The author font is two points smaller but also never under 6, so
		// size 7 gives 7 and 6.
		if (size < 6) {
			size = 6;
		}
		module_name_font = FontManager.getInstance().getFont(module_name_font.getName(), Font.BOLD, size);
		module_author_font = FontManager.getInstance().getFont(module_author_font.getName(), Font.PLAIN, Math.max(6, size - 2));
	}

	// ---------------------------------------------------------------- geometry

	public abstract void update();

	public abstract void setModule(Module m);

	/**
	 * Spreads the plugs of the enabled parameters evenly along the top (inputs) and bottom
	 * (outputs) edges, or left and right when the module lies on its side. When the gaps would be
	 * under 4 pixels the plugs are packed 4 apart and centred. Nodes are kept per parameter so
	 * their connection lines survive; a parameter that is disabled loses its node and lines.
	 */
	public void updateConnectNodes() {
		if (module == null) {
			return;
		}
		// length is the edge the plugs run along, and side is the distance across to the output
		// edge. They swap when the module lies on its side.
		int length = (orientation == 1) ? shapeHeight() : shapeWidth();
		int side = (orientation == 1) ? shapeWidth() : shapeHeight();

		int ins = 0, outs = 0;
		for (Parameter p : module.getParameters()) {
			if (hasPlug(p)) {
				if (p.isInput()) ins++; else outs++;
			}
		}
		// Each plug is counted as 16 pixels, and the rest of the edge is shared among ins + 1
		// gaps. For example, length 80 with 3 inputs gives (80 - 48) / 4 = 8, so 16-wide plugs
		// start at 8, 32 and 56. With 0 inputs the divisor is 1 and no plug is placed.
		int in_margin = (length - 16 * ins) / (ins + 1);
		int in_loc = in_margin;
		if (in_margin < 4) {
			in_margin = 4;
			// When crowded, plugs sit 4 apart and the run is centred. For example, length 60 with
			// 5 inputs gives margin (60 - 80) / 6 = -3, so the 96-pixel run starts at 30 - 48 =
			// -18 and overhangs both ends.
			in_loc = length / 2 - (16 * ins + 4 * (ins - 1)) / 2;
		}
		int out_margin = (length - 16 * outs) / (outs + 1);
		int out_loc = out_margin;
		if (out_margin < 4) {
			out_margin = 4;
			out_loc = length / 2 - (16 * outs + 4 * (outs - 1)) / 2;
		}

		Map<Parameter, ModuleConnectNode> new_connect_nodes = new HashMap<Parameter, ModuleConnectNode>();
		for (Parameter p : module.getParameters()) {
			if (hasPlug(p)) {
				// Reusing the old node keeps its connection lines, and setParameter points it at
				// the current parameter object.
				ModuleConnectNode node = connect_nodes.get(p);
				if (node == null) {
					node = new ModuleConnectNode(this, p);
				} else {
					node.setParameter(p);
				}
				node.setOrientation(orientation);
				if (p.isInput()) {
					// Inputs sit one pixel outside the top edge, or the left edge on its side.
					// Outputs sit one pixel past the opposite edge, at side + 1.
					if (orientation == 1) node.setPosition(-node.getHeight() - 1, in_loc);
					else node.setPosition(in_loc, -node.getHeight() - 1);
					// Advances by the node's actual width, while the margin was worked out for
					// 16-pixel plugs.
					in_loc += node.getWidth() + in_margin;
				} else {
					if (orientation == 1) node.setPosition(side + 1, out_loc);
					else node.setPosition(out_loc, side + 1);
					out_loc += node.getWidth() + out_margin;
				}
				node.updateSatisfied();
				new_connect_nodes.put(p, node);
			} else if (connect_nodes.containsKey(p)) {
				ModuleConnectNode node = connect_nodes.get(p);
				// Iterates over a copy because removeConnectionLine changes the node's own list.
				for (ModuleConnectLine l : new ArrayList<ModuleConnectLine>(node.getConnectionLines())) {
					ModuleConnectNode node1 = l.getNode1();
					ModuleConnectNode node2 = l.getNode2();
					node1.getParameter().removeConnection(node2.getParameter());
					node2.getParameter().removeConnection(node1.getParameter());
					node1.removeConnectionLine(l);
					node2.removeConnectionLine(l);
					l.setToBeDeleted(true);
					if (parentMGP != null) {
						parentMGP.removeConnectionLine(l);
					}
				}
			}
		}
		// Parameters without a plug, and old nodes of parameters no longer in the module, are left
		// out of the new map.
		connect_nodes = new_connect_nodes;
	}

	/**
	 * Enabled parameters get a plug; a metadata output only while it is connected.
	 */
	private static boolean hasPlug(Parameter p) {
		// isMetadata is checked for inputs and outputs alike. Such a parameter keeps a plug only
		// while it has a connection.
		return p.isEnabled() && (!p.isMetadata() || !p.getConnections().isEmpty());
	}

	protected Shape makeRhombus(int rx, int ry, float rwidth, float rheight) {
		return ModuleConnectNode.makeRhombus(rx, ry, rwidth, rheight);
	}

	/**
	 * A triangle inside the given box, pointing down (orientation 0) or right (orientation 1).
	 */
	protected Shape makeTriangle(int tx, int ty, float twidth, float theight, int torientation) {
		Polygon p = new Polygon();
		// On its side the apex points right, at (tx + height, ty + width / 2). Upright the base is
		// on top and the apex is at (tx + width / 2, ty + height).
		if (torientation == 1) {
			p.addPoint(tx, ty);
			p.addPoint(tx + (int) theight, ty + (int) (twidth / 2));
			p.addPoint(tx, ty + (int) twidth);
		} else {
			p.addPoint(tx, ty);
			p.addPoint(tx + (int) twidth, ty);
			p.addPoint(tx + (int) (twidth / 2), ty + (int) theight);
		}
		return p;
	}

	/**
	 * The drawn width is the stored width, or the stored height when orientation is 1.
	 */
	private int shapeWidth() {
		return orientation == 1 ? height : width;
	}

	private int shapeHeight() {
		return orientation == 1 ? width : height;
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * Draws the module at its position: the status ring, the shape, the icon, the plugs and then
	 * the name, package, info and status lines below the module.
	 */
	public void draw(Graphics2D g2) {
		// Nothing is drawn until update() has built the shapes.
		if (outer_shape == null) {
			return;
		}
		// The transform is saved here and restored at the end, so the translation to (x, y) and
		// any changes made by the parts never leak into the next module.
		AffineTransform saved = g2.getTransform();
		g2.translate(x, y);

		if (show_diff || show_execution_status) {
			AffineTransform t = g2.getTransform();
			// The diff marker or the progress ring is centred on the shape. The diff view takes
			// priority over the execution status.
			g2.translate(shapeWidth() / 2.0, shapeHeight() / 2.0);
			if (show_diff) diff_status.draw(g2);
			else progress_animation.draw(g2);
			g2.setTransform(t);
		}

		drawModule(g2);

		for (ModuleConnectNode node : connect_nodes.values()) {
			node.draw(g2);
		}

		// The text goes right of the module, clear of the connection lines above and below it.
		int text_x = shapeWidth() + 10;
		// The baseline sits near the shape's middle but never higher than one font height. For
		// example, a 40-high shape with 12-point names gives max(12, 20 - 6) = 14.
		int text_y = Math.max(module_name_font.getSize(), shapeHeight() / 2 - module_name_font.getSize() / 2);
		drawModuleName(g2, text_x, text_y);
		int line_y = text_y;
		// Each later line starts from the y of the one before. The package line adds 3 plus the
		// author font size.
		if (drawPackageName(g2, text_x, line_y)) {
			line_y += 3 + module_author_font.getSize();
		}
		drawModuleInfo(g2, text_x, line_y);
		if (show_execution_status) {
			// When hostAndPort is set, one author line of space is skipped before the status.
			// status2 is drawn under the status line that was returned.
			line_y = drawModuleStatus(g2, text_x, line_y + (hostAndPort != null ? 5 + module_author_font.getSize() : 0));
			if (status2 != null && status2.length() > 0) {
				drawModuleStatus2(g2, text_x, line_y);
			}
		}

		g2.setTransform(saved);
		redraw_needed = false;
	}

	/**
	 * Fills the outer and inner shapes with their gradients, marks a selected module with a
	 * yellow outline and draws the icon on top.
	 */
	protected void drawModule(Graphics2D g2) {
		if (outer_shape == null) {
			return;
		}
		// The 5-pixel yellow outline is drawn before the fill, so only its outer half stays
		// visible around the shape.
		if (is_selected) {
			g2.setColor(Color.YELLOW);
			g2.setStroke(new BasicStroke(5));
			g2.draw(outer_shape);
		}
		// Reset to 1 so the selection stroke does not carry over into later drawing.
		g2.setStroke(new BasicStroke(1));
		g2.setPaint(outer_gradient);
		g2.fill(outer_shape);
		if (inner_shape != null) {
			g2.setPaint(inner_gradient);
			g2.fill(inner_shape);
		}
		if (icon_image != null && icon_transform != null) {
			g2.drawImage(icon_image, icon_transform, null);
		}
	}

	protected void drawModuleName(Graphics2D g2, int tx, int ty) {
		g2.setFont(module_name_font);
		g2.setColor(is_selected ? Color.BLACK : Color.DARK_GRAY);
		String name = module.getName();
		g2.drawString(name == null ? "" : name, tx, ty);
	}

	/**
	 * Draws the package name under the module name; returns whether a line was drawn.
	 */
	protected boolean drawPackageName(Graphics2D g2, int tx, int ty) {
		String packageName = module.getPackageName();
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		g2.setFont(module_author_font);
		g2.setColor(Color.GRAY);
		// The baseline is one author line below the name's baseline.
		g2.drawString(packageName, tx, ty + 3 + module_author_font.getSize());
		return true;
	}

	protected void drawModuleInfo(Graphics2D g2, int tx, int ty) {
	}

	protected int drawModuleStatus(Graphics2D g2, int tx, int ty) {
		// Returns the baseline it used, so the caller can place the next line under it.
		ty += 5 + module_status_font.getSize();
		g2.setFont(module_status_font);
		g2.setColor(module_status_color);
		g2.drawString(status == null ? "" : status, tx, ty);
		return ty;
	}

	protected int drawModuleStatus2(Graphics2D g2, int tx, int ty) {
		ty += 5 + module_status_font.getSize();
		g2.setFont(module_status_font);
		g2.setColor(module_status_color);
		g2.drawString(status2, tx, ty);
		return ty;
	}

	// ---------------------------------------------------------------- hit tests

	public boolean contains(float px, float py, float w, float h) {
		return getBounds().contains(new Rectangle2D.Float(px, py, w, h));
	}

	public boolean contains(float px, float py) {
		return getBounds().contains(px, py);
	}

	public boolean contains(int px, int py) {
		return getBounds().contains(px, py);
	}

	public boolean contains(Point2D point) {
		return getBounds().contains(point);
	}

	/**
	 * The test is reversed here: it is true when the given rectangle encloses the whole module.
	 */
	public boolean contains(Rectangle2D rect) {
		return rect.contains(getBounds());
	}

	public boolean intersects(Rectangle2D rect) {
		return getBounds().intersects(rect);
	}

	public boolean containsNode(ModuleConnectNode node) {
		return connect_nodes.containsValue(node);
	}

	/**
	 * The node under the given canvas point, or null. Nodes are placed relative to the module.
	 */
	public ModuleConnectNode connectNodeContains(double px, double py) {
		for (ModuleConnectNode node : connect_nodes.values()) {
			// Nodes are stored module-relative, so the point is shifted by (x, y). Invisible nodes
			// are never hit.
			if (node.getType() != ModuleConnectNode.MODULECONNECTTYPE_INVISIBLE && node.contains(px - x, py - y)) {
				return node;
			}
		}
		return null;
	}

	public Rectangle getBounds() {
		// Covers the shape only. The plugs, ring and text lie outside it and are covered by
		// getOverallBounds.
		return new Rectangle(x, y, shapeWidth(), shapeHeight());
	}

	/**
	 * The module with its plugs, status ring and the text lines under it.
	 */
	public Rectangle getOverallBounds() {
		if (update_overall_bounds) {
			// The text is budgeted at a fixed 200 pixels wide rather than measured.
			int text_width = 200;
			// r covers the status ring as half the larger side plus 16. For example, a 40x40 shape
			// gives r = 36 and a 72-pixel square starting at -16,-16.
			int r = (int) Math.ceil(Math.max(shapeWidth(), shapeHeight()) / 2.0) + 16;
			int cx = shapeWidth() / 2, cy = shapeHeight() / 2;
			Rectangle b = new Rectangle(cx - r, cy - r, 2 * r, 2 * r);
			// A 20-pixel band around the shape for the plugs.
			b.add(new Rectangle(-20, -20, shapeWidth() + 40, shapeHeight() + 40));
			// Room for the text column, with about four lines below mid-height.
			b.add(new Rectangle(0, 0, shapeWidth() + 10 + text_width, Math.max(shapeHeight(), shapeHeight() / 2 + 4 * (module_name_font.getSize() + 6))));
			overall_bounds = b;
			update_overall_bounds = false;
		}
		// The cache is returned as a copy moved to canvas coordinates, so callers can't change it.
		Rectangle b = new Rectangle(overall_bounds);
		b.translate(x, y);
		return b;
	}

	public Rectangle getAnimationBounds() {
		Rectangle b = progress_animation.getBounds();
		// Without ring bounds, a box twice the shape's size is assumed. Either box is centred on
		// the shape's centre in canvas coordinates, grown by 4 pixels and joined with the overall
		// bounds.
		Rectangle r = (b == null) ? new Rectangle(-shapeWidth(), -shapeHeight(), 2 * shapeWidth(), 2 * shapeHeight()) : new Rectangle(b);
		r.translate(x + shapeWidth() / 2, y + shapeHeight() / 2);
		r.grow(4, 4);
		r.add(getOverallBounds());
		return r;
	}

	public int compareTo(ModuleGUI other) {
		// String.valueOf turns a null name into the text "null", which then sorts as that word.
		String a = module == null ? "" : String.valueOf(module.getName());
		String b = other.getModule() == null ? "" : String.valueOf(other.getModule().getName());
		return a.compareTo(b);
	}

	// ---------------------------------------------------------------- position and state

	public Position getPosition() {
		return module.getPosition();
	}

	/**
	 * Moves the module, keeping the previous position, and redraws its connection lines.
	 */
	public void setPosition(int new_x, int new_y) {
		// Negative coordinates are clamped to 0.
		if (new_x < 0) new_x = 0;
		if (new_y < 0) new_y = 0;
		previous_x = x;
		previous_y = y;
		x = new_x;
		y = new_y;
		// Written through so the Module's Position matches the GUI.
		module.setPosition(new_x, new_y);
		for (ModuleConnectNode node : connect_nodes.values()) {
			// Lines follow the nodes, which move with the module because they are module-relative.
			node.updateConnectionLines();
		}
		redraw_needed = true;
	}

	public int getX() { return x; }
	public int getY() { return y; }
	public int getPreviousX() { return previous_x; }
	public int getPreviousY() { return previous_y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getOrientation() { return orientation; }
	public int getPreviousOrientation() { return previous_orientation; }

	public void setOrientation(int new_orientation) {
		previous_orientation = orientation;
		orientation = new_orientation;
		// update() rebuilds the shapes for the new orientation before the plugs are laid out
		// against them.
		update();
		updateConnectNodes();
	}

	public Color getColor1() { return color1; }
	public Color getColor2() { return color2; }
	public Color getColor3() { return color3; }

	public Color getStatusColor() {
		return module_status_color;
	}

	public BufferedImage getIcon() {
		return icon_image;
	}

	public Module getModule() {
		return module;
	}

	public ModuleGroupPainter getModuleGroupPainter() {
		return selfMGP;
	}

	public ModuleGroupPainter getParentModuleGroupPainter() {
		return parentMGP;
	}

	public ModuleGUIProgress getProgressAnimation() {
		return progress_animation;
	}

	public ModuleDiffGUI getDiffStatus() {
		return diff_status;
	}

	public void setShowDiff(boolean show) {
		show_diff = show;
	}

	public void setCorrespondingModuleID(String id) {
		corresponding_module_id = id;
	}

	public String getCorrespondingModuleID() {
		return corresponding_module_id;
	}

	public Map<Parameter, ModuleConnectNode> getConnectNodes() {
		return connect_nodes;
	}

	/**
	 * Keyed by the node's own parameter, replacing any node already held for it.
	 */
	public void addNode(ModuleConnectNode node) {
		connect_nodes.put(node.getParameter(), node);
	}

	public void removeNode(Parameter parameter) {
		connect_nodes.remove(parameter);
	}

	public ModuleConnectNode getNode(Parameter parameter) {
		return connect_nodes.get(parameter);
	}

	public ModuleConnectNode getConnectNodeByID(String id) {
		for (Map.Entry<Parameter, ModuleConnectNode> e : connect_nodes.entrySet()) {
			// A linear scan over the nodes. A null id, or a null name below, matches nothing.
			if (id != null && id.equals(e.getKey().getID())) {
				return e.getValue();
			}
		}
		return null;
	}

	public ModuleConnectNode getConnectNodeByName(String nodeName) {
		for (Map.Entry<Parameter, ModuleConnectNode> e : connect_nodes.entrySet()) {
			if (nodeName != null && nodeName.equals(e.getKey().getName())) {
				return e.getValue();
			}
		}
		return null;
	}

	public boolean hasError() {
		return module_state == ModuleExecutionStatus.MODULE_ERROR;
	}

	public boolean isAnimating() {
		return is_animating;
	}

	public void startAnimation() {
		is_animating = true;
		// The ring's running flag is set together with is_animating, keeping the two equal.
		progress_animation.running = true;
	}

	public void stopAnimation() {
		is_animating = false;
		progress_animation.running = false;
	}

	public boolean isExecuting() {
		return is_executing;
	}

	public void setExecuting(boolean executing) {
		is_executing = executing;
		progress_animation.setExecuting(executing);
	}

	/**
	 * A module is incomplete while a required input has neither a value nor a connection.
	 */
	public boolean isIncomplete() {
		for (ModuleConnectNode node : connect_nodes.values()) {
			Parameter p = node.getParameter();
			// Only enabled, required inputs that have a node count. Parameters without a plug are
			// not checked here.
			if (p != null && p.isInput() && p.isRequired() && p.isEnabled()) {
				node.updateSatisfied();
				boolean hasValue = !p.getValues().isEmpty();
				// A value, a line on this node or a connection recorded on the parameter is enough
				// to satisfy the input.
				if (!hasValue && node.getConnectionLines().isEmpty() && !p.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isRedrawNeeded() { return redraw_needed; }
	public void setRedrawNeeded(boolean b) { redraw_needed = b; }

	public boolean isSelected() { return is_selected; }

	public void setSelected(boolean selected) {
		is_selected = selected;
		redraw_needed = true;
	}

	public boolean isShowingExecutionStatus() { return show_execution_status; }
	public void setShowExecutionStatus(boolean show) { show_execution_status = show; }

	public boolean isShowOverviewBox() { return show_overview_box; }
	public void setShowOverviewBox(boolean show) { show_overview_box = show; }

	public int getState() { return module_state; }

	/**
	 * Sets the execution state, one of the ModuleExecutionStatus codes, and shows it on the
	 * progress ring.
	 */
	public void setState(int new_state) {
		module_state = new_state;
		// Each known state sets the ring its own way and picks a status colour. Any other code
		// resets the ring and uses the default colour.
		switch (new_state) {
		case ModuleExecutionStatus.MODULE_ERROR:
			progress_animation.setError(true);
			module_status_color = MODULESTATUSCOLOR_ERROR;
			break;
		case ModuleExecutionStatus.MODULE_SUCCESS:
			progress_animation.setComplete(true);
			module_status_color = MODULESTATUSCOLOR_SUCCESS;
			break;
		case ModuleExecutionStatus.MODULE_RUNNING:
			progress_animation.setExecuting(true);
			module_status_color = MODULESTATUSCOLOR_RUNNING;
			break;
		case ModuleExecutionStatus.MODULE_INITIALIZING:
			progress_animation.setInitializing(true);
			module_status_color = MODULESTATUSCOLOR_DEFAULT;
			break;
		case ModuleExecutionStatus.MODULE_SUBMITTING:
			progress_animation.setSubmitting(true);
			module_status_color = MODULESTATUSCOLOR_DEFAULT;
			break;
		case ModuleExecutionStatus.MODULE_QUEUED:
			progress_animation.setQueued(true);
			module_status_color = MODULESTATUSCOLOR_DEFAULT;
			break;
		case ModuleExecutionStatus.MODULE_BACKLOGGED:
			progress_animation.setBacklogged(true);
			module_status_color = MODULESTATUSCOLOR_DEFAULT;
			break;
		case ModuleExecutionStatus.MODULE_INCOMPLETE:
			progress_animation.setIncomplete(true);
			module_status_color = MODULESTATUSCOLOR_INCOMPLETE;
			break;
		case ModuleExecutionStatus.MODULE_CANCELLED:
			progress_animation.setCancelled(true);
			module_status_color = MODULESTATUSCOLOR_DEFAULT;
			break;
		default:
			progress_animation.reset();
			module_status_color = MODULESTATUSCOLOR_DEFAULT;
		}
		// the workflow's animator turns the ring of a running module
		if (new_state == ModuleExecutionStatus.MODULE_RUNNING) startAnimation(); else stopAnimation();
		// Refreshes the job-count line from the execution status.
		updateStatusLabel();
		redraw_needed = true;
	}

	public String getStatus() { return status; }
	public String getStatus2() { return status2; }
	public String getStatusDescription() { return status_description; }

	private static Color stateColor(int state) {
		switch (state) {
		case ModuleExecutionStatus.MODULE_ERROR:
			return MODULESTATUSCOLOR_ERROR;
		case ModuleExecutionStatus.MODULE_SUCCESS:
			return MODULESTATUSCOLOR_SUCCESS;
		case ModuleExecutionStatus.MODULE_RUNNING:
			return MODULESTATUSCOLOR_RUNNING;
		case ModuleExecutionStatus.MODULE_INCOMPLETE:
			return MODULESTATUSCOLOR_INCOMPLETE;
		default:
			return MODULESTATUSCOLOR_DEFAULT;
		}
	}

	/**
	 * statusSignal 1 shows the status, 2 shows it in the error colour, 0 clears it.
	 */
	public void setStatus(int statusSignal, String newStatus, String newStatusDesc) {
		status = newStatus == null ? "" : newStatus;
		status_description = newStatusDesc == null ? "" : newStatusDesc;
		if (statusSignal == 0) {
			show_execution_status = false;
		} else {
			show_execution_status = true;
			// Signal 2 forces the error colour, and any other non-zero value uses the colour of
			// the current state. The bounds are recomputed because the text lines may have
			// changed.
			module_status_color = (statusSignal == 2) ? MODULESTATUSCOLOR_ERROR : stateColor(module_state);
		}
		update_overall_bounds = true;
		redraw_needed = true;
	}

	/**
	 * Rewrites the status lines from the execution status: finished, failed and total jobs.
	 */
	public void updateStatusLabel() {
		if (execution_status == null) {
			return;
		}
		int all = execution_status.getNumAll();
		// With no jobs, status2 keeps its previous text. For example, 7 finished of 10 with 1
		// failed reads "7 of 10 completed, 1 failed".
		if (all > 0) {
			status2 = execution_status.getNumFinished() + " of " + all + " completed"
					+ (execution_status.getNumFailed() > 0 ? ", " + execution_status.getNumFailed() + " failed" : "");
		}
	}

	public ModuleExecutionStatus getExecutionStatus() {
		return execution_status;
	}

	public void setPopupDescriptionBox(PopupDescriptionBox box) { popup_description_box = box; }
	public PopupDescriptionBox getPopupDescriptionBox() { return popup_description_box; }

	/**
	 * The overview box of this module, made on first use.
	 */
	public ModuleOverviewBox getOverviewBox() {
		// Needs a parent painter. For a module without one, this stays null.
		if (overview_box == null && parentMGP != null) {
			overview_box = new ModuleOverviewBox(parentMGP, this);
		}
		return overview_box;
	}

	public void setNearestAnnotation(AnnotationGUI annotation) { nearest_annotation = annotation; }
	public AnnotationGUI getNearestAnnotation() { return nearest_annotation; }

	public void setNearestAnnotationPosition(int dx, int dy) {
		// The old offset is kept for the getNearestAnnotationPrevious getters.
		nearest_annotation_previous_dx = nearest_annotation_dx;
		nearest_annotation_previous_dy = nearest_annotation_dy;
		nearest_annotation_dx = dx;
		nearest_annotation_dy = dy;
	}

	public int getNearestAnnotationPreviousX() { return nearest_annotation_previous_dx; }
	public int getNearestAnnotationPreviousY() { return nearest_annotation_previous_dy; }

	/**
	 * Re-reads the module after it was edited: size, plugs and, for groups, the inner painter.
	 */
	public void updateModule() {
		// setModule re-measures the module from its data. The inner painter and the overview box
		// are then refreshed against it.
		setModule(module);
		if (selfMGP != null) {
			selfMGP.reload();
		}
		if (overview_box != null) {
			overview_box.setModule(this);
		}
		redraw_needed = true;
	}

	public void release() {
		// Each node is released before the map is emptied. The popup and overview box references
		// are dropped as well.
		for (ModuleConnectNode node : connect_nodes.values()) {
			node.release();
		}
		connect_nodes.clear();
		popup_description_box = null;
		overview_box = null;
	}

	@Override
	public String toString() {
		return module == null ? "" : module.getName();
	}
}
