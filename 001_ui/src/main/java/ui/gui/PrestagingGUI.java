/*
 * Draws a "Staging files..." overlay in the top-left of the current module group painter while
 * prestaging runs, with a spinning character and a progress line. updatePrestaging is the entry
 * point: it turns the overlay on with the first update that still has files to go, and off when
 * none remain. Turning it on starts a fade timer, which then hands over to an animation timer that
 * cycles the spinner and asks the painter to repaint. draw and isDirty tell the painter what to
 * redraw and when.
 */
package ui.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import javax.swing.Timer;

import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.TransferProgressCalculator;

/**
 * GUI for displaying prestaging status
 */

public class PrestagingGUI
{

	private WorkflowGUI workflow;

	private boolean dirty;

	private Graphics2D graphics2d;
	private Rectangle bounds;
	private boolean is_prestaging;
	private String prestagingText;
	private Font font1;
	private Font font2;
	private NumberFormat formatter;
	private Color blackFilter;
	private Timer fadeTimer;
	private FadeAction fadeAction;
	private Timer animationTimer;
	private String animationChar = "|";

	/**
	 * Creates a new prestaging GUI instance
	 * @param workflow
	 */
	public PrestagingGUI(WorkflowGUI workflow)
	{

		// A null workflow is rejected here, since draw and both timer actions call into it.
		if (workflow == null)
		{
			throw new IllegalArgumentException();
		}

		this.workflow = workflow;
		prestagingText = "";
		// The formatter always shows one decimal, so a percentage of 25 prints as "25.0".
		formatter = NumberFormat.getNumberInstance();
		formatter.setMaximumFractionDigits(1);
		formatter.setMinimumFractionDigits(1);

		font1 = FontManager.getInstance().getFont("Lucida Grande", Font.BOLD, 18);

		font2 = FontManager.getInstance().getFont("Lucida Grande", Font.BOLD, 14);

		blackFilter = new Color(0, 0, 0, 0);
		fadeTimer = new Timer(100, new FadeAction());
		animationTimer = new Timer(333, new AnimationAction());

		dirty = true;
	}

	public void draw(Graphics2D g2)
	{
		if (is_prestaging)
		{

			ModuleGroupPainter mgp = workflow.getCurrentModuleGroupPainter();
			// Adding the viewport's view position keeps the overlay at the visible top-left corner
			// even after the canvas is scrolled.
			int tlx = mgp.getViewport().getViewPosition().x + 15;
			int tly = mgp.getViewport().getViewPosition().y + 30;

			g2.setColor(Color.GREEN);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setFont(font1);
			FontRenderContext frc = g2.getFontRenderContext();

			// Measure the text
			Rectangle2D stagingFilesRect = font1.getStringBounds("Staging files...", frc);
			Rectangle2D animationRect = font1.getStringBounds(animationChar, frc);

			g2.setFont(font2);
			frc = g2.getFontRenderContext();
			Rectangle2D prestagingRect = font2.getStringBounds(prestagingText, frc);

			// draw the prestaging text and animation character
			g2.setFont(font1);
			g2.drawString("Staging files...", tlx, tly + (int) stagingFilesRect.getHeight());
			g2.drawString(animationChar, tlx + (int) stagingFilesRect.getWidth() + 15,
					tly + (int) stagingFilesRect.getHeight());

			g2.setFont(font2);
			// The progress line sits 20 pixels below the baseline of the "Staging files..." line.
			g2.drawString(prestagingText, tlx, tly + (int) stagingFilesRect.getHeight() + 20);

			// The repaint area is a fixed 400 by 50 box, not the measured text, so very long
			// progress text can run past it.
			bounds = new Rectangle(tlx, tly, 400, 50);
		}

		// The dirty flag is cleared even when nothing is drawn.
		dirty = false;
	}

	public Rectangle getBounds()
	{
		return bounds;
	}

	public boolean isDirty()
	{
		// The overlay only counts as dirty while prestaging, so after resetPrestaging nothing asks
		// for a redraw.
		return dirty && is_prestaging;
	}

	public boolean isPrestaging()
	{
		return is_prestaging;
	}

	public void updatePrestaging(int totalFiles, int numFilesToGo, long completedBytes, long totalBytes)
	{

		// Zero files to go ends prestaging and stops both timers. Any other count starts the fade
		// only on the first such update.
		if (numFilesToGo == 0)
		{
			is_prestaging = false;
			blackFilter = new Color(0, 0, 0, 0);
			fadeTimer.stop();
			animationTimer.stop();
		}
		else if (!is_prestaging)
		{
			is_prestaging = true;
			blackFilter = new Color(0, 0, 0, 0);
			fadeTimer.start();
		}

		// For example, 50 of 200 bytes gives 25.0; with 3 files and 1 to go the text begins "2 of
		// 3 complete.".
		double percentComplete = (double) completedBytes / (double) totalBytes * 100.0;

		StringBuilder sb = new StringBuilder();
		sb.append((totalFiles - numFilesToGo)).append(" of ").append(totalFiles).append(
				" complete. ");
		sb.append(TransferProgressCalculator.getTransferProgress(completedBytes, totalBytes)).append(" ");
		sb.append(" (").append(formatter.format(percentComplete)).append(" %)");

		prestagingText = sb.toString();
		dirty = true;
	}

	public void resetPrestaging()
	{
		is_prestaging = false;
		blackFilter = new Color(0, 0, 0, 0);
		fadeTimer.stop();
		animationTimer.stop();
		dirty = true;
	}

	private class FadeAction implements ActionListener
	{

		float[] components = new float[4];

		public FadeAction()
		{

		}

		public void actionPerformed(ActionEvent e)
		{
			blackFilter.getComponents(components);
			// Every 100 ms the alpha rises by 0.1. Once it reaches 0.8, the fade stops and the
			// spinner animation takes over.
			if (components[3] >= .8f)
			{
				fadeTimer.stop();
				animationTimer.start();
				return;
			}

			components[3] += .1f;
			blackFilter = new Color(0, 0, 0, components[3]);
			workflow.getCurrentModuleGroupPainter().repaint();
		}
	}

	private class AnimationAction implements ActionListener
	{

		private int animationState;

		public AnimationAction()
		{
			animationState = 0;
			// Field initializers run before this constructor body, so state_1 already holds "|"
			// here.
			animationChar = state_1;
		}

		public void actionPerformed(ActionEvent e)
		{
			switch (animationState)
			{

				case 0:
					animationChar = state_1;
					break;
				case 1:
					animationChar = state_2;
					break;
				case 2:
					animationChar = state_3;
					break;
				case 3:
					animationChar = state_4;
					break;
				default:
					animationChar = state_1;

			}

			// The spinner only moves on while this workflow is the current one. Otherwise it stays
			// on its current frame and no repaint is asked for.
			if (workflow.isCurrentWorkflow())
			{
				workflow.getCurrentModuleGroupPainter().repaint();
				animationState++;
				animationState = animationState % 4;
			}

		}

		private String state_1 = "|";
		private String state_2 = "/";
		private String state_3 = "-";
		private String state_4 = "\\";
	}

}
