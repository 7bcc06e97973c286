/*
 * Represents one connection between two connect nodes and routes it as a chain of straight and
 * diagonal segments. Each setNode call reruns calculateLines, which does nothing until both ends
 * are set, then records flow-control and smartline flags from that node's parameter.
 * calculateLines finds each node's centre in canvas coordinates, turns input orientations round,
 * makes point1 the output end, optionally routes through loop points, and asks calculatePoints for
 * each leg's waypoints. Those waypoints become Line2D segments and a union bounding box; draw
 * colours them by state and contains hit-tests against them.
 */
package ui.gui.module;

import data.Position;
import data.module.Module;
import data.module.SmartlineModule;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import ui.gui.javazui.UIBaseObject;

public class ModuleConnectLine extends UIBaseObject {

	/**
	 * When false, calculateLines skips loop routing and calculatePoints routes equal orientations
	 * like opposite ones.
	 */
	static boolean new_pathing_mode = true;

	/**
	 * Shared by every line; each constructor recreates both strokes with the same settings.
	 */
	static BasicStroke connect_line_stroke;
	static BasicStroke connect_line_flowcontrol_stroke;

	static Color line_colour = new Color(117, 133, 193);

	static Color selected_colour = new Color(180, 180, 60);

	static Color bad_colour = new Color(255, 96, 96);

	static Color bad_colour_selected = new Color(255, 32, 32);

	static Color has_casting_colour = new Color(160, 64, 193);

	ModuleConnectNode node1;

	ModuleConnectNode node2;

	/**
	 * Segments from the last successful calculateLines; null until one runs with both nodes set.
	 */
	List<Line2D> lines;

	/**
	 * Integer union of the segment bounds, returned by getBounds.
	 */
	Rectangle overall_bounds;

	private boolean has_casting;

	private boolean is_bad_connection, to_be_deleted;

	private boolean is_smartline;

	private boolean is_flowcontrol;

	public ModuleConnectLine() {
		super(0, 0, 0, 0);

		connect_line_stroke = new BasicStroke(3, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND);
		
		// Dash pattern of 20 on, 4 off, 2 on, 4 off, giving a dash-dot line for flow control.
		float dashes[] = { 20, 4, 2, 4 };
		connect_line_flowcontrol_stroke = new BasicStroke(4, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
				10f, dashes, 0.1f);

		selected = false;
		has_casting = false;
		is_bad_connection = false;
		is_smartline = false;
		is_flowcontrol = false;

		redraw_needed = true;
		to_be_deleted = false;
	}

	public void setBadConnection(boolean b) {
		is_bad_connection = b;
	}

	public void setCasting(boolean b) {
		has_casting = b;
	}

	public void setToBeDeleted(boolean b) {
		to_be_deleted = b;
	}

	/**
	 * calculateLines returns early until node2 is also set, so the route appears only once both
	 * ends exist.
	 */
	public void setNode1(ModuleConnectNode new_node1) {
		node1 = new_node1;
		calculateLines();

		// Capture Node Parameter SmartlineModule etc. Updates
		populateNodeProperties(node1);
	}

	public void setNode2(ModuleConnectNode new_node2) {
		node2 = new_node2;
		calculateLines();

		// Capture Node Parameter SmartlineModule etc. Updates
		populateNodeProperties(node2);
	}

	/**
	 * Flags are only raised from a parameter; is_flowcontrol is never cleared here, and
	 * is_smartline is cleared only when this node has no parameter and the other end is unset.
	 */
	private void populateNodeProperties(ModuleConnectNode node) {
		Parameter p = node.getParameter();
		if (p != null) {
			Module m = p.getModule();
			if (p.getParameterType().equals("Flow Control"))
				is_flowcontrol = true;
			if (m != null && m instanceof SmartlineModule) {
				is_smartline = true;
			}
		} else {
			if (node == node1 && node2 == null) {
				is_smartline = false;
			} else if (node == node2 && node1 == null) {
				is_smartline = false;
			}
		}
	}

	public boolean isBadConnection() {
		return is_bad_connection;
	}

	public boolean hasCasting() {
		return has_casting;
	}

	public boolean isToBeDeleted() {
		return to_be_deleted;
	}

	public ModuleConnectNode getNode1() {
		return node1;
	}

	public ModuleConnectNode getNode2() {
		return node2;
	}

	public boolean isConnectedTo(ModuleConnectNode node) {
		if ((node1 == node) || (node2 == node)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isConnectedTo(ModuleGUI module) {
		// A module counts as connected when either end node is among the values of its
		// connect-node map.
		if (module.getConnectNodes().containsValue(node1)) {
			return true;
		}
		if (module.getConnectNodes().containsValue(node2)) {
			return true;
		}
		return false;
	}

	public void calculateLines() {

		// Until both ends exist, lines and overall_bounds keep whatever they held before.
		if ((node1 == null) || (node2 == null)) {
			return;
		}

		lines = new ArrayList<Line2D>();

		// Get the centre points of the 2 nodes - if no parent parameter
		// assigned, use a dummy
		Position position1 = new Position();
		if (node1.getParameter() != null) {
			position1 = node1.getParameter().getModule().getPosition();
		}
		Position position2 = new Position();
		if (node2.getParameter() != null) {
			position2 = node2.getParameter().getModule().getPosition();
		}

		// Node coordinates are relative to their module, so adding the module position gives
		// canvas coordinates; e.g. module at (100,50) with an 8x8 node at (40,20) gives centre
		// (144,74).
		int x1 = position1.x + node1.x + node1.width / 2;
		int x2 = position2.x + node2.x + node2.width / 2;
		int y1 = position1.y + node1.y + node1.height / 2;
		int y2 = position2.y + node2.y + node2.height / 2;

		Point point1 = new Point(x1, y1);
		Point point2 = new Point(x2, y2);

		int o1 = node1.getOrientation();
		int o2 = node2.getOrientation();
		
		// Reverse the orientation of input nodes; a node without a parameter faces node1
		if (node1.getParameter().isInput()) {
			// Adding 2 mod 4 gives the opposite orientation, e.g. 1 becomes 3 and 3 becomes 1.
			o1 = (o1 + 2) % 4;
		}

		if(node2.getParameter() != null && node2.getParameter().isInput()) {
			o2 = (o2 + 2) % 4;
		}
		else if (node2.getParameter() == null) {
			o2 = (o1 + 2) % 4;
		}
		

		// If node1 is the input, swap ends so that point1/o1 is always the output side
		if (node1.getParameter().isInput()) {
			int o_temp = o1;
			o1 = o2;
			o2 = o_temp;

			Point point_temp = new Point(point1);
			point1 = point2;
			point2 = point_temp;
		}

		float distance;

		// Calculate the loop position, if there is one
		int delta_x = point2.x - point1.x;
		int delta_y = point2.y - point1.y;

		List<Point> points = new ArrayList<Point>();


		// A difference of 1 or 3 means the two ends are perpendicular.
		int orientation_difference = Math.abs(o1-o2);
		boolean orientation_change = orientation_difference == 1 || orientation_difference == 3;
		// The output end snaps back when point2 lies on the side opposite to its orientation, e.g.
		// o1 = 1 with delta_x < 0; the input check covers only orientations 3 and 2.
		boolean output_snaps_back =  (o1 == 2 && delta_y > 0) || (o1 == 0 && delta_y < 0) || (o1 == 3 && delta_x > 0) || (o1 == 1 && delta_x < 0);
		boolean input_snaps_back =  (o2 == 3 && delta_x < 0) || (o2 == 2 && delta_y < 0);

		// Loop routing also needs node2 to have a parameter; otherwise the direct route below is
		// used.
		if (new_pathing_mode && node2.getParameter() != null && ((output_snaps_back || input_snaps_back)) )  {
			int x_loop;
			int y_loop;
			float loop_distance = 0.3f;

			Point mid_point;

			// Inflection point halfway between the nodes
			mid_point = new Point(point1.x + delta_x / 2, point1.y + delta_y / 2);

			// If we need an orientation change, we need to make a mid point that is correctly placed
			if(orientation_change && input_snaps_back) {
				if (output_snaps_back) {

					// Work out length of loop; as diff between nodes gets bigger, loop stays smaller
					distance = (float) Math.sqrt(delta_x * delta_x
							+ delta_y * delta_y);

					// Very smooshed curve for far apart nodes
					if (distance > 100) {
						// E.g. a distance of about 271.8 gives ln(2.718) of about 1, halving the
						// factor to 0.15; at 100 or less it stays 0.3.
						loop_distance /= 1 + (float) Math.log(distance / 100);
					}


					// Offsets swap axes: x scales with delta_y and y with delta_x, e.g. delta (60,
					// 40) at factor 0.3 gives x_loop 12 and y_loop 18 before sign flips.
					x_loop = (int) (delta_y * loop_distance);
					if (o1 == 2 || o1 == 1) {
						x_loop *= -1;
					}

					y_loop = (int) (delta_x * loop_distance);
					if (o1 == 0) {
						y_loop *= -1;
					}


					// Add the 2 loop points

					Point mid_point1 = new Point(point1.x + x_loop, point1.y + y_loop);
					Point mid_point2 = new Point(point2.x + x_loop, point2.y + y_loop);

					// Each leg appends its own start, so the first equal copy of the shared loop
					// point is removed before the next leg adds it again.
					calculatePoints(point1, o1, mid_point1, ((o2 + 2) % 4), points);
					points.remove(mid_point1);

					calculatePoints(mid_point1, o2, mid_point2, o1, points);
					points.remove(mid_point2);

					calculatePoints(mid_point2, ((o1 + 2) % 4), point2, o2, points);

				} else {
					calculatePoints(point1, o1, mid_point, ((o2 + 2) % 4), points);
					points.remove(mid_point);

					calculatePoints(mid_point, o2, point2, o2, points);
				}
			} else {
				// Without a turn, the route runs from the output to the midpoint and leaves the
				// midpoint in the opposite orientation to reach the input.
				calculatePoints(point1, o1, mid_point, o1, points);
				points.remove(mid_point);

				calculatePoints(mid_point, ((o1 + 2) % 4), point2, o2, points);
			}
		} else {
			calculatePoints(point1, o1, point2, o2, points);
		}


		// Build the lines from point to point
		if (points.size() > 1) {
			for (int i = 1; i < points.size(); i++) {
				// Consecutive waypoints become one segment each, so n points give n - 1 segments.
				lines.add(new Line2D.Float(points.get(i - 1), points.get(i)));

			}
			// Keep track of lines bounds
			boolean first_line = true;
			Rectangle2D new_bounds = new Rectangle2D.Float();

			for (Line2D line : lines) {
				if (first_line) {
					// Seeding from the first segment keeps the empty rectangle at the origin out
					// of the union.
					new_bounds.setRect(line.getBounds2D());
					first_line = false;
				}
				new_bounds = new_bounds.createUnion(line.getBounds2D());
			}
			overall_bounds = new_bounds.getBounds();
		}

	}


	/**
	 * Calculates the points for a line between point1 with orientation o1 and point2 with orientation o2 and places them sequentially into points
	 */
	public void calculatePoints(Point point1, int o1, Point point2, int o2, List<Point> points) {
		final Point mid_point1;
		final Point mid_point2;
		final Point mid_point3;
		final Point mid_point4;
		final int temp;
		final int x_step;
		final int y_step;
		final int mid_x;
		final int mid_y;
		final int delta_x = point2.x - point1.x;
		final int delta_y = point2.y - point1.y;

		// point1 is always added first and point2 last; the bends between depend on the
		// orientation difference.
		points.add(point1);


		int orientation_difference = Math.abs(o1-o2);
	 	
		// Opposite ends (difference 2), or equal ends in the old mode, get an S-shaped path.
		if (orientation_difference == 2 || ( !new_pathing_mode && orientation_difference == 0)) {
			
			if (o1 == 0 || o1 == 2) {		// output is up/down
				// Check for short delta_x; use 2 steps
				if (Math.abs(delta_x) < Math.abs(delta_y) / 2) {
					temp = (Math.abs(delta_y) - Math.abs(delta_x)) / 2;
					mid_point1 = new Point(point1.x, point1.y + (int) Math.signum(delta_y) * temp);
					mid_point2 = new Point(point2.x, point2.y - (int) Math.signum(delta_y) * temp);
					points.add(mid_point1);
					points.add(mid_point2);
				} else {			// squishy snake
					// Otherwise four bends: delta (80, 40) gives y_step 10 and x_step 10, so the
					// path steps 10 out, angles to mid_y, runs across, and mirrors into point2.
					y_step = delta_y / 4;
					x_step = (int) Math.signum(delta_x) * Math.abs(y_step);
					mid_y = (point1.y + point2.y) / 2;

					mid_point1 = new Point(point1.x, point1.y + y_step);
					mid_point2 = new Point(point1.x + x_step, mid_y);
					mid_point3 = new Point(point2.x - x_step, mid_y);
					mid_point4 = new Point(point2.x, point2.y - y_step);
					points.add(mid_point1);
					points.add(mid_point2);
					points.add(mid_point3);
					points.add(mid_point4);
				}
			} else if (o1 == 1 || o1 == 3) {
				// The same two cases with the axes swapped for left/right ends.
				if (Math.abs(delta_y) < Math.abs(delta_x) / 2) {
					temp = (Math.abs(delta_x) - Math.abs(delta_y)) / 2;
					mid_point1 = new Point(point1.x + (int) Math.signum(delta_x) * temp, point1.y);
					mid_point2 = new Point(point2.x - (int) Math.signum(delta_x) * temp, point2.y);
					points.add(mid_point1);
					points.add(mid_point2);
				} else {			// squishy snake
					x_step = delta_x / 4;
					y_step = (int) Math.signum(delta_y) * Math.abs(x_step);
					mid_x = (point1.x + point2.x) / 2;

					mid_point1 = new Point(point1.x + x_step, point1.y);
					mid_point2 = new Point(mid_x, point1.y + y_step);
					mid_point3 = new Point(mid_x, point2.y - y_step);
					mid_point4 = new Point(point2.x - x_step, point2.y);
					points.add(mid_point1);
					points.add(mid_point2);
					points.add(mid_point3);
					points.add(mid_point4);
				}
			}
						
		} else if ((orientation_difference == 1) || (orientation_difference == 3)) {
			
			// Perpendicular ends get straight runs joined by one 45-degree leg; with delta (100,
			// 40), y_step 20 takes the path 20 along y, diagonally to (x1 + 20, y2), then straight
			// to point2.
			if (o1 == 0 || o1 == 2) {		// output is up/down
				if (Math.abs(delta_x) > Math.abs(delta_y)) {
					y_step = delta_y / 2;
					mid_point1 = new Point(point1.x, point1.y + y_step);
					mid_point2 = new Point(point1.x + (int) Math.signum(delta_x) * Math.abs(y_step), point2.y);
					points.add(mid_point1);
					points.add(mid_point2);
				} else {
					x_step = delta_x / 2;
					mid_point1 = new Point(point1.x, point1.y + (int) Math.signum(delta_y) * (Math.abs(delta_y) - Math.abs(x_step)));
					mid_point2 = new Point(point1.x + x_step, point2.y);
					points.add(mid_point1);
					points.add(mid_point2);

				}
			} else if (o1 == 1 || o1 == 3) {
				if (Math.abs(delta_y) > Math.abs(delta_x)) {
					x_step = delta_x / 2;
					mid_point1 = new Point(point1.x + x_step, point1.y);
					mid_point2 = new Point(point2.x, point1.y + (int) Math.signum(delta_y) * Math.abs(x_step));
					points.add(mid_point1);
					points.add(mid_point2);
				} else {
					y_step = delta_y / 2;
					mid_point1 = new Point(point1.x + (int) Math.signum(delta_x) * (Math.abs(delta_x) - Math.abs(y_step)), point1.y);
					mid_point2 = new Point(point2.x, point2.y - y_step);
					points.add(mid_point1);
					points.add(mid_point2);

				}
			}	
			
		} else if (o1 == 0 || o1 == 2) { // same orientation, output is up/down
			// Loop out past the further point and back
			int step_x = delta_x / 3;
			int step_y = Math.abs(step_x);
			int extension = 0;
			// extension pushes the loop past whichever end lies further out; e.g. o1 2 with delta
			// (90, -30) puts the loop's far side 90 past point1 and 60 past point2; with delta_y 0
			// the signum makes step_y 0 and the loop lies flat.
			if (o1 == 0) {
				step_y *= (int) Math.signum(-delta_y);
				if (delta_y > 0) {
					extension += delta_y;
				}
			} else if (o1 == 2) {
				step_y *= (int) Math.signum(delta_y);
				if (delta_y < 0) {
					extension += delta_y;
				}
			}
			points.add(new Point(point1.x, point1.y + extension + step_y));
			points.add(new Point(point1.x + step_x, point1.y + extension + 2 * step_y));
			points.add(new Point(point2.x - step_x, point1.y + extension + 2 * step_y));
			points.add(new Point(point2.x, point1.y + extension + step_y));
		} else if (o1 == 1 || o1 == 3) { // same orientation, output is left/right
			// Loop out past the further point and back
			int step_y = delta_y / 3;
			int step_x = Math.abs(step_y);
			int extension = 0;
			// Mirror of the up/down loop with the roles of x and y swapped.
			if (o1 == 1) {
				step_x *= (int) Math.signum(-delta_x);
				if (delta_x > 0) {
					extension += delta_x;
				}
			} else if (o1 == 3) {
				step_x *= (int) Math.signum(delta_x);
				if (delta_x < 0) {
					extension += delta_x;
				}
			}
			points.add(new Point(point1.x + extension + step_x, point1.y));
			points.add(new Point(point1.x + extension + 2 * step_x, point1.y + step_y));
			points.add(new Point(point1.x + extension + 2 * step_x, point2.y - step_y));
			points.add(new Point(point1.x + extension + step_x, point2.y));
		}
		points.add(point2);
	}

	@Override
	public void draw(Graphics2D g2)
	{

		// Colour priority is bad connection, then either end's module selected, then this line
		// selected, then casting.
		Color colour = line_colour;
		if(is_flowcontrol){
			g2.setStroke(connect_line_flowcontrol_stroke);	
		}
		else {
			g2.setStroke(connect_line_stroke);
		}
		if (is_bad_connection) {
			if (isSelected()) {
				colour = bad_colour_selected;
			} else {
				colour = bad_colour;
			}
		} else if (node1.getModuleGUI() != null && node2.getModuleGUI() != null && (node1.getModuleGUI().isSelected() || node2.getModuleGUI().isSelected())) {
			colour = ModuleConnectNode.colour_module_selected;
		} else if (isSelected()) {
			colour = selected_colour;
		} else if (has_casting) {
			colour = has_casting_colour;
		}

		g2.setColor(colour);

		for (Line2D this_line : lines) {
			g2.draw(this_line);
		}

		// Marks the line as drawn.
		redraw_needed = false;

	}

	public boolean isSmartline()
	{
		return is_smartline;
	}

	@Override
	public boolean contains(int x, int y)
	{
		return this.contains((double) x, (double) y);
	}

	public boolean contains(double x, double y)
	{
		for (Line2D this_line : lines) {
			// Anything within 5 units of a segment counts as a hit.
			if (this_line.ptSegDist(x, y) < 5) {
				return true;
			}
		}

		return false;
	}

	@Override
	public Rectangle getBounds()
	{
		// Bounds of the last built route; null if no route was ever built.
		return overall_bounds;
	}

	public void release()
	{
		// Drops both node references; the segments and bounds are kept.
		node1 = node2 = null;
	}
}
