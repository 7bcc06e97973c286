/*
 * Shows one validation error as a single-row clickable strip: a bold title label and an italic
 * details label side by side over a background button whose paint changes on hover and selection.
 * init fills both labels from the exception and raises update_needed. The next draw then measures
 * the labels with the Graphics2D, positions them in updateLayout and resizes the strip's width to
 * fit both, so label widths are only meaningful after a draw. Clicks reach the caller through the
 * listener set on the background button, and a ModuleGUI can be stored for the caller to read
 * back.
 */
package ui.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.util.List;

import ui.gui.javazui.UIButton;
import ui.gui.javazui.UIContainer;
import ui.gui.javazui.UILabel;
import ui.gui.javazui.UIStyleColour;
import ui.gui.javazui.UIStylePaint;
import ui.gui.javazui.UIStyleStroke;
import ui.gui.module.ModuleGUI;

import validation.exceptions.CacheDirectoryException;
import validation.exceptions.IncompatibleVersionsException;
import validation.exceptions.MultipleServerException;
import validation.exceptions.ServerNotFoundException;
import validation.exceptions.ValidationException;
import validation.exceptions.WorkflowCycleException;

public class ErrorDetails extends UIContainer
{
	/**
	 * These fonts are static, so every constructor call reassigns them for all instances.
	 * FontManager returns its cached Font for the same name, style and size, so each call assigns
	 * the same objects.
	 */
	public static Font VEFont1 	= null;
	public static Font VEFont2 	= null;

	private ModuleGUI module;
	private UIButton background_button;

	private UILabel title_label;
	private UILabel details_label;

	private int x_margin;
	private int y_margin;

	public ErrorDetails(int _x, int _y, int _width, int _height)
	{
		super(_x, _y, _width, _height);
		VEFont1 	= FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 12);
		VEFont2 	= FontManager.getInstance().getFont("Gill Sans", Font.ITALIC, 12);
		module = null;
		background_button = new UIButton(0, 0, width, height);
		background_button.setStrokeStyle(new UIStyleStroke(null, null, null, new BasicStroke(1f)));
		background_button.setStrokeColourStyle(new UIStyleColour(Color.LIGHT_GRAY));
		UIStylePaint background_style = new UIStylePaint();
		// The enabled colour is fully transparent, so the strip shows only its outline until it is
		// hovered or selected. The selected colour is twice as opaque as the hover colour.
		background_style.enabled = new Color(0f, 0f, 0f, 0f);
		background_style.selected = new Color(0.4f, 0.1f, 0.1f, 0.2f);
		background_style.hover = new Color(0.4f, 0.1f, 0.1f, 0.1f);

		background_button.setBackgroundPaintStyle(background_style);
		background_button.setStrokeStyle(new UIStyleStroke(null, null, null, new BasicStroke(1f)));
		background_button.setStrokeColourStyle(new UIStyleColour(Color.LIGHT_GRAY));
		addObject(background_button);

		title_label = new UILabel();
		title_label.setFont(VEFont1);
		title_label.setColour(new Color(0.8f, 0.1f, 0.1f));
		// x_margin and y_margin are still zero at this point, because only updateLayout assigns
		// them, so each label first gets the container's full width and height.
		title_label.setDimensions(width - 2 * x_margin, height - 2 * y_margin);
		title_label.setAutoResizeX(true);
		addObject(title_label);

		details_label = new UILabel();
		details_label.setFont(VEFont2);
		details_label.setColour(new Color(0.8f, 0.1f, 0.1f));
		details_label.setDimensions(width - 2 * x_margin, height - 2 * y_margin);
		details_label.setAutoResizeX(true);
		addObject(details_label);

		// There is nothing to lay out until init supplies text.
		update_needed = false;
	}

	/**
	 * The branches are checked in order, which sets precedence: an exception carrying a module ID
	 * is titled with that ID even if it is also one of the listed exception types.
	 */
	public void init(ValidationException e)
	{
		if (e.getModuleID() != null)
		{
			title_label.setText(e.getModuleID() + ": ");
			details_label.setText(e.getMessage());
		}
		else if (e instanceof CacheDirectoryException)
		{
			title_label.setText("Cache directory error: ");
			details_label.setText(e.getMessage());
		}
		else if (e instanceof ServerNotFoundException)
		{
			title_label.setText("Server not found ("+((ServerNotFoundException)e).getServerPort()+"):");
			details_label.setText(e.getMessage());
		}
		else if (e instanceof IncompatibleVersionsException)
		{
			title_label.setText("Incompatible Versions: ");
			details_label.setText(e.getMessage());
		}
		else if (e instanceof MultipleServerException)
		{
			title_label.setText("Multiple Server Error: ");
			details_label.setText(e.getMessage());
		}
		else
		{
			title_label.setText("Cyclic Conection Error: ");
			String path = "";
			List<String> path_list = ((WorkflowCycleException)e).getPath();
			// Joins the cycle's module names with arrows, so [A, B, A] becomes "A -> B -> A". An
			// empty path leaves the details text empty.
			for (String s : path_list)
			{
				if (path.length() == 0)
					path += s;
				else
					path += " -> " + s;
			}
			details_label.setText(path);
		}
		// Measuring and layout wait for the next draw, which has a Graphics2D to measure text
		// with.
		update_needed = true;
	}

	public void updateLayout()
	{
		x_margin = 5;
		// Centres a 12-pixel text line vertically. For example, a height of 22 gives a y_margin of
		// 5.
		y_margin = (height - 12) / 2;
		int xx;
		int yy;
		xx = x_margin;
		yy = y_margin;
		title_label.setPosition(xx, yy);
		xx += title_label.width + x_margin;
		// If the title already reaches past the right margin, the details label is hidden rather
		// than drawn outside the strip. For example, with width 200 and a 195-wide title, xx
		// becomes 205, which is greater than 195.
		if (xx > width - x_margin)
		{
			details_label.setVisible(false);
		}
		else
		{
			details_label.setVisible(true);
			details_label.setPosition(xx, yy);
		}
	}

	/**
	 * Only the background button follows the new size; the labels keep their own dimensions.
	 */
	public void setDimensions(int _width, int _height)
	{
		width = _width;
		height = _height;
		background_button.setPosition(0, 0);
		background_button.setDimensions(width, height);
		background_button.update();
	}

	public void setSelected(boolean b)
	{
		background_button.setSelected(b);
		super.setSelected(b);
	}

	public void setBackgroundButtonListener(ActionListener l)
	{
		background_button.setActionListener(l);
	}

	public void setModule(ModuleGUI _module) { module = _module; }
	public UILabel getTitleLabel() { return title_label; }
	public UILabel getDetailsLabel() { return details_label; }

	public ModuleGUI getModule() { return module; }

	public void draw(Graphics2D g2)
	{
		if (update_needed)
		{
			title_label.update(g2);
			updateLayout();
			details_label.update(g2);
			// The new width is left margin, title, gap, details and right margin. For example, 15
			// + 80 + 120 gives 215. The details width is counted even when updateLayout has hidden
			// that label.
			int new_width = 3 * x_margin + title_label.width + details_label.width;
			setDimensions(new_width, height);
			update_needed = false;
		}
		super.draw(g2);
	}
}
