/*
 * Builds one ErrorDetails per validation exception, stacked top to bottom in fixed 640 by 40 rows,
 * paints them in list order with antialiasing, and hands every mouse move or press to all rows
 * before repainting.
 */
package ui.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import validation.exceptions.ValidationException;

/**
 * Lists the validation errors and warnings of a workflow, one ErrorDetails row each.
 */
public class ErrorsPanel extends JPanel {

	static final long serialVersionUID = 1L;

	private static final int ROW_WIDTH = 640;
	private static final int ROW_HEIGHT = 40;

	private final List<ErrorDetails> rows;

	public ErrorsPanel() {
		rows = new ArrayList<ErrorDetails>();
		setBackground(Color.WHITE);
		// One adapter is registered as both mouse and motion listener, because moves arrive
		// through the motion listener and presses through the mouse listener.
		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				for (ErrorDetails row : rows) row.mouseMoved(e.getX(), e.getY());
				repaint();
			}
			@Override
			public void mousePressed(MouseEvent e) {
				for (ErrorDetails row : rows) row.mousePressed(e.getX(), e.getY());
				repaint();
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	public void setValidationExceptions(List<ValidationException> exceptions) {
		rows.clear();
		int y = 0;
		for (ValidationException e : exceptions) {
			ErrorDetails row = new ErrorDetails(0, y, ROW_WIDTH, ROW_HEIGHT);
			row.init(e);
			rows.add(row);
			y += ROW_HEIGHT;
		}
		// Three exceptions end at y = 120, giving 640 by 120; an empty list still asks for one row
		// height, 640 by 40.
		setPreferredSize(new Dimension(ROW_WIDTH, Math.max(ROW_HEIGHT, y)));
		revalidate();
		repaint();
	}

	/**
	 * The preferred size from the last setValidationExceptions call is kept.
	 */
	public void clearValidationExceptions() {
		rows.clear();
		repaint();
	}

	public int getErrorCount() {
		return rows.size();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (ErrorDetails row : rows) {
			row.draw(g2);
		}
	}
}
