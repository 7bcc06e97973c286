/*
 * Builds and paints the rows listing a module's parameters inside the module overview, one row per
 * parameter that is not predefined, and manages the pop-up text boxes shown over those rows.
 * setParameters rebuilds the rows from a sorted list and gives each row two listeners: one selects
 * the row or opens a value editor, and one steps the row's enable and export state by adding
 * commands to the workflow's command manager. mouseMoved and mousePressed choose which pop-up box
 * to show, keeping it in label_hover_box and the child it belongs to in label_hover_box_target.
 * drawBackground uses the shape that updateBackground stores, so updateBackground has to run after
 * every resize and before the first draw.
 */
package ui.gui.module;

import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ui.common.Command;
import ui.gui.EditParameterValue;
import ui.gui.commands.DisableParameterCommand;
import ui.gui.commands.EnableParameterCommand;
import ui.gui.commands.ExportParameterCommand;
import ui.gui.commands.RemoveParameterExportCommand;
import ui.gui.javazui.UIContainer;
import ui.gui.javazui.UIObject;
import ui.gui.javazui.UITextBox;
import ui.gui.workflow.WorkflowGUI;

public class ModuleOverviewParameterBox extends UIContainer {


	/**
	 * Rounded outline built by updateBackground from the current width and height; drawBackground
	 * fills it and then strokes it.
	 */
	private Shape background;
	/**
	 * Translucent white fill (alpha 180 of 255) behind the rows.
	 */
	private Paint background_paint;
	private Stroke background_stroke;
	/**
	 * Outline colour, white until setBackgroundColour replaces it.
	 */
	private Color background_colour;


	/**
	 * Pixel height the rows need, worked out by setParameters so the owner can size the box; zero
	 * until the first call.
	 */
	private int content_height;

	private ModuleOverviewBox overview_box;
	private List<ModuleOverviewParameter> parameters;
	/**
	 * Pop-up box currently shown, drawn last by drawForeground; null when no box is shown.
	 */
	private UITextBox label_hover_box;
	/**
	 * Child the current pop-up was made for; mouseMoved compares against it so a label box is not
	 * rebuilt while the pointer stays on the same label.
	 */
	private UIObject label_hover_box_target;

	public ModuleOverviewParameterBox(ModuleOverviewBox _overview_box) {
		super(0,0,10,10);

		overview_box = _overview_box;


		background_paint = new Color(255,255,255,180);
		background_stroke = new BasicStroke(1.0f);
		background_colour = new Color(1f,1f,1f);
		content_height = 0;

		parameters = new ArrayList<ModuleOverviewParameter>();
	}

	public void setBackgroundColour(Color new_background_colour) {
		background_colour = new_background_colour;
	}

	/**
	 * Clears both the row list and the container's children so no stale row survives, then stacks
	 * rows from y = 3, each row width - 8 wide at x = 5, so the box width must be set before
	 * calling. With two rows 15 pixels high, they sit at y 3 and 19, yy ends at 35 and
	 * content_height becomes 38.
	 */
	public void setParameters(List<Parameter> new_parameters) {

		parameters.clear();
		clearObjects();

		int xx = 5;
		int yy = 3;

		// Sort parameters
		Collections.sort(new_parameters);



		// Collections.sort above reorders the caller's list in place, using Parameter's natural
		// order.
		for (Parameter p : new_parameters) {

			// Don't display predefined parameters.
			if (p.isPredefinedParameter()) {
				continue;
			}

			ModuleOverviewParameter new_parameter = new ModuleOverviewParameter(
					xx, yy, width - 8, 15, p);

			// Selection and double-click editing for the row body; see ParameterListener.
			new_parameter.setBackgroundButtonListener(new ParameterListener(
							overview_box.getModuleGroupPainter().getWorkflow(),
							this, new_parameter));

			// The enable button gets the connect node of this parameter, looked up once now and
			// kept by the listener.
			new_parameter.setParameterEnableButtonListener(new ParameterEnableButtonListener(
					overview_box.getModuleGroupPainter(), this, new_parameter, overview_box.getModuleGUI().getNode(p), overview_box.getModuleGUI()));

			// Rows of a non-editable workflow are frozen; both listeners also return early on each
			// click in that case.
			if (!overview_box.getModuleGroupPainter().getWorkflow().isEditable()) {
				new_parameter.setToggleFreze(true);
			}

			parameters.add(new_parameter);
			addObject(new_parameter);
			yy += new_parameter.getBounds().height+1;

		}

		// Bottom padding matching the 3 pixels above the first row.
		yy += 3;
		content_height = yy;

	}

	public void setLabelHoverBox(UITextBox new_label_hover_box) {
		label_hover_box = new_label_hover_box;
	}

	public ModuleOverviewBox getOverviewBox() {
		return overview_box;
	}

	public int getContentHeight() {
		return content_height;
	}

	/**
	 * ParameterListener calls this before selecting one row, so a single press leaves only that
	 * row selected.
	 */
	public void deselectAllParameters() {
		for (ModuleOverviewParameter p : parameters) {
			p.setSelected(false);
		}
	}

	public void selectAllParameters() {
		for (ModuleOverviewParameter p : parameters) {
			p.setSelected(true);
		}
	}

	/**
	 * Corner arc of 16 pixels in both directions over the full current size; the container update
	 * follows.
	 */
	public void updateBackground() {
		double curvature = 16;


		RoundRectangle2D new_background = new RoundRectangle2D.Double();
		new_background.setRoundRect(0, 0, width, height, curvature, curvature);
		background = new_background;

		super.update();

	}

	/**
	 * Fill first and stroke second, so the outline is drawn over the fill's edge.
	 */
	public void drawBackground(Graphics2D g2) {

		// Draw background
		g2.setPaint(background_paint);
		g2.fill(background);

		g2.setStroke(background_stroke);
		g2.setColor(background_colour);
		g2.draw(background);

	}

	/**
	 * Drawn in the foreground pass so the pop-up lies over the rows.
	 */
	public void drawForeground(Graphics2D g2) {

		if (label_hover_box != null)
			label_hover_box.draw(g2);

	}


	/**
	 * Pop-up for the enable button of row p, placed 3 pixels right of the button and 3 below the
	 * row top, 80 wide and growing in height to fit. Its text is a state prefix plus "Input" or
	 * "Output". Without a press, the prefix names the current state, e.g. a required, exported
	 * output reads "Required and Exported Output". With a press, the second table names the state
	 * ParameterEnableButtonListener moves to, e.g. an enabled, unexported, non-required input
	 * reads "Enabled and Exported Input".
	 */
	public void updateHoverCheckbox(ModuleOverviewParameter p, boolean is_mouse_pressed) {
		UITextBox new_label_hover = new UITextBox();
		new_label_hover.setFont(p.getNameLabel().getFont());

		new_label_hover.setPosition(p.x + p.getParameterEnableButton().x + p.getParameterEnableButton().width + 3, p.y + 3);
		new_label_hover.setDimensions(80, 16);
		new_label_hover.setBorder(3, 2);
		new_label_hover.setAutoExpandY(true);

		String hover_str = "";

		if (!is_mouse_pressed) {
			if (p.getParameter().isRequired() && p.getParameter().isExported()) {
				hover_str = "Required and Exported ";
			}
			else if (p.getParameter().isRequired()) {
				hover_str = "Required ";
			} else if (p.getParameter().isExported()) {
				hover_str = "Enabled and Exported ";
			} else if (p.isEnabled()) {
				hover_str = "Enabled ";
			}
		} else {
			if (p.getParameter().isRequired() && p.getParameter().isExported()) {
				hover_str = "Required ";
			}
			else if (p.getParameter().isRequired()) {
				hover_str = "Required and Exported ";
			} else if (p.getParameter().isExported()) {
				hover_str = "";
			} else if (p.isEnabled()) {
				hover_str = "Enabled and Exported ";
			} else {
				hover_str = "Enabled";
			}
		}

		if (p.getParameter().isInput()) {
			hover_str += "Input";
		} else {
			hover_str += "Output";
		}

		new_label_hover.setText(hover_str);
		new_label_hover.setBackgroundColour(new Color(1f, 1f, 0.85f, 0.9f));
		new_label_hover.setBackgroundStrokeColour(p.getNameLabel().getColour());

		new_label_hover.setBackgroundStroke(new BasicStroke(1.0f));
		new_label_hover.setColour(p.getNameLabel().getColour());

		setLabelHoverBox(new_label_hover);
	}

	/**
	 * Rebuilds the pop-up for a hovered enable button before the press reaches the children, and
	 * only for rows that are enabled or exported. The loop does not stop, so if several rows
	 * report hover, the last one wins.
	 */
	public boolean mousePressed(int m_x, int m_y) {

		if (mouse_hover) {

			for (ModuleOverviewParameter p : parameters) {

				if (p.isMouseHover() && p.getParameterEnableButton().isMouseHover()
						&& (p.isEnabled() || p.getParameter().isExported())) {

						updateHoverCheckbox(p, true);
						label_hover_box_target = p.getParameterEnableButton();

				}

			}

		}

		return super.mousePressed(m_x, m_y);
	}



	/**
	 * Children handle the move first, so each row's hover flags are current. Only the first
	 * hovered row is examined, in this priority: enable button, name label, switch label, value
	 * label. Label boxes appear only for truncated labels and are rebuilt only when the target
	 * changes, while the button box is rebuilt on every move. The result is true when a box is
	 * showing or has just been removed.
	 */
	public boolean mouseMoved(int m_x, int m_y) {

		boolean return_value = super.mouseMoved(m_x, m_y);
		boolean need_hover_box = false;

		if (mouse_hover) {

			for (ModuleOverviewParameter p : parameters) {

				// Label hover box, only for the first hovered parameter
				if (p.isMouseHover()) {

					if (p.getParameterEnableButton().isMouseHover()
							&& (p.isEnabled() || p.getParameter().isExported())) {

						updateHoverCheckbox(p, false);
						label_hover_box_target = p.getParameterEnableButton();
						need_hover_box = true;

					} else if (p.getNameLabel().isMouseHover()
							&& p.getNameLabel().isTruncated()) {
						// Create hover box

						if (label_hover_box_target != p.getNameLabel()) {
							UITextBox new_label_hover = new UITextBox();
							new_label_hover.setFont(p.getNameLabel().getFont());

							// The box begins 3 pixels left of and 2 above the label and is 6
							// wider, which matches the 3 by 2 border, so the text lands where the
							// label text was.
							new_label_hover.setPosition(p.x + p.getNameLabel().x - 3, p.y + p.getNameLabel().y-2);
							new_label_hover.setDimensions(p.getNameLabel().width + 6, 16);
							new_label_hover.setBorder(3, 2);
							new_label_hover.setAutoExpandY(true);
							new_label_hover.setText(p.getNameLabel().getText());
							new_label_hover.setBackgroundColour(new Color(1f, 1f,
									0.85f, 0.9f));
							new_label_hover.setBackgroundStrokeColour(p
									.getNameLabel().getColour());

							new_label_hover.setBackgroundStroke(new BasicStroke(
									1f));
							new_label_hover
									.setColour(p.getNameLabel().getColour());

							setLabelHoverBox(new_label_hover);
							label_hover_box_target = p.getNameLabel();

						}

						need_hover_box = true;

					} else if (p.getSwitchLabel().isMouseHover()
							&& p.getSwitchLabel().isTruncated()) {
						// Create hover box

						if (label_hover_box_target != p.getSwitchLabel()) {
							UITextBox new_label_hover = new UITextBox();
							new_label_hover.setFont(p.getSwitchLabel().getFont());

							new_label_hover.setPosition(p.x + p.getSwitchLabel().x - 3,
									p.y + p.getSwitchLabel().y-2);
							new_label_hover.setDimensions(p.getSwitchLabel().width + 6,
									16);
							new_label_hover.setBorder(3, 2);
							new_label_hover.setAutoExpandY(true);
							new_label_hover.setText(p.getSwitchLabel().getText());
							new_label_hover.setBackgroundColour(new Color(1f, 1f,
									0.85f, 0.9f));
							// Stroke and text colours come from the name label here too, so every
							// pop-up of a row uses one colour.
							new_label_hover.setBackgroundStrokeColour(p
									.getNameLabel().getColour());

							new_label_hover.setBackgroundStroke(new BasicStroke(
									1f));
							new_label_hover
									.setColour(p.getNameLabel().getColour());

							setLabelHoverBox(new_label_hover);
							label_hover_box_target = p.getSwitchLabel();

						}

						need_hover_box = true;
					} else if (p.getValueLabel().isMouseHover()
							&& p.getValueLabel().isTruncated()) {
						// Create hover box

						if (label_hover_box_target != p.getValueLabel()) {
							UITextBox new_label_hover = new UITextBox();
							new_label_hover.setFont(p.getValueLabel().getFont());

							new_label_hover.setPosition(p.x + p.getValueLabel().x - 3,
									p.y + p.getValueLabel().y-2);
							new_label_hover.setDimensions(p.getValueLabel().width + 6,
									16);
							new_label_hover.setBorder(3, 2);
							new_label_hover.setAutoExpandY(true);
							new_label_hover.setText(p.getValueLabel().getText());
							new_label_hover.setBackgroundColour(new Color(1f, 1f,
									0.85f, 0.9f));
							new_label_hover.setBackgroundStrokeColour(p
									.getNameLabel().getColour());

							new_label_hover.setBackgroundStroke(new BasicStroke(
									1f));
							new_label_hover
									.setColour(p.getNameLabel().getColour());

							setLabelHoverBox(new_label_hover);
							label_hover_box_target = p.getValueLabel();

						}

						need_hover_box = true;
					}

					// Stops after the first hovered row, whether or not it needed a box.
					break;
				}

			}

		}


		// Nothing needs a box: clear it, and report a change only if one was showing.
		if (!need_hover_box) {
			if (label_hover_box != null) {
				return_value = true;
			}

			label_hover_box_target = null;
			setLabelHoverBox(null);
		}

		return return_value | need_hover_box;
	}

	/**
	 * Does nothing while the workflow is not editable. A press makes this row the only selected
	 * one. A double-click opens EditParameterValue unless the parameter's connect node has any
	 * connection lines or the parameter is connected by its parent. After the edit, connect nodes
	 * and the parameter box are refreshed.
	 */
	private class ParameterListener implements ActionListener {
		private WorkflowGUI workflow;
		private ModuleOverviewParameterBox box;
		private ModuleOverviewParameter p;

		public ParameterListener(WorkflowGUI _workflow, ModuleOverviewParameterBox _box, ModuleOverviewParameter _p) {
			workflow = _workflow;
			p = _p;
			box = _box;
		}

		public void actionPerformed(ActionEvent e) {

			if (!workflow.isEditable()) {
				return;
			}

			if (e.getActionCommand().equals("button_pressed")) {
				box.deselectAllParameters();
				p.setSelected(true);
			}
			if (e.getActionCommand().equals("button_doubleclicked")) {

				// Connect nodes are looked up by the Parameter object; a parameter with no node
				// (null) is still editable.
				ModuleConnectNode mcn = box.getOverviewBox().getModuleGUI().getConnectNodes().get(p.getParameter());

				if (mcn != null && mcn.getConnectionLines() != null && !mcn.getConnectionLines().isEmpty()) {
					// Can't edit this parameter because it has one or more connections

				} else
				if (p.getParameter().isConnectedByParent()) {
					// Can't edit this parameter because it is connected by its parent

				} else {
					new EditParameterValue(workflow, p.getParameter());
					box.getOverviewBox().getModuleGUI().updateConnectNodes();
					box.getOverviewBox().updateParameterBox();
				}
			}
		}
	}

	/**
	 * Encodes row state as 0 disabled, 1 enabled, 2 enabled and exported. Sets the row state
	 * directly, then adds the matching command to the workflow's command manager.
	 */
	private class ParameterEnableButtonListener implements ActionListener {

		private WorkflowGUI workflow;
		private ModuleGroupPainter mgp;
		private ModuleOverviewParameterBox box;
		private ModuleOverviewParameter p;
		private ModuleConnectNode node;
		private ModuleGUI modGUI;

		public ParameterEnableButtonListener(ModuleGroupPainter mgp, ModuleOverviewParameterBox _box,
				ModuleOverviewParameter _p, ModuleConnectNode node, ModuleGUI modGUI) {

			this.mgp = mgp;
			this.workflow = this.mgp.getWorkflow();
			p = _p;
			box = _box;
			this.node = node;
			this.modGUI = modGUI;
		}

		public void actionPerformed(ActionEvent e) {

			if (!workflow.isEditable()) {
				return;
			}

			if (e.getActionCommand().equals("button_pressed")) {

				// Set the new state.
				if (!p.getParameter().isRequired()) {

					// A row that is exported but not enabled counts as state 0, so the next press
					// enables it.
					int state = 0;

					if (p.isEnabled() && p.getParameter().isExported()) {
						state = 2;
					} else if (p.isEnabled()) {
						state = 1;
					}

					// Non-required rows cycle 0 → 1 → 2 → 0. From state 2, (2 + 1) % 3 = 0 gives a
					// DisableParameterCommand.
					int new_state = (state + 1) % 3;

					p.setState(new_state);

					Command c = null;

					if (new_state == 0) {
						c = new DisableParameterCommand(mgp, modGUI, p.getParameter());
						workflow.getCommandManager().addCommand(c);
					} else if (new_state == 1){
						c = new EnableParameterCommand(mgp, box.getOverviewBox().getModuleGUI(), p.getParameter());
						workflow.getCommandManager().addCommand(c);
					} else if (new_state == 2) {
						c = new ExportParameterCommand(node);
						workflow.getCommandManager().addCommand(c);
					}

				} else {

					// Required parameters stay enabled and only toggle export: exported goes to 1
					// with RemoveParameterExportCommand, otherwise to 2 with
					// ExportParameterCommand.
					int new_state = 0;

					if (p.getParameter().isExported()) {
						new_state = 1;
					} else {
						new_state = 2;
					}

					p.setState(new_state);

					Command c = null;

					if (new_state == 1) {
						c = new RemoveParameterExportCommand(node);
						workflow.getCommandManager().addCommand(c);
					} else if (new_state == 2){
						c = new ExportParameterCommand(node);
						workflow.getCommandManager().addCommand(c);
					}

				}

			}

		}



	}


}
