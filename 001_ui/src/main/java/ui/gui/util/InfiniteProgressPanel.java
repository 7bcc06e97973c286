package ui.gui.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Glass pane that dims its window and shows a turning ring of bars with a text below it while
 * the window is busy. Showing it (setVisible(true)) starts the animation and blocks mouse input
 * to the window; hiding it stops both.
 */
public class InfiniteProgressPanel extends JComponent {

	static final long serialVersionUID = 1L;

	protected static final int BARS = 12;

	protected String text;
	protected int step;
	private Timer timer;

	public InfiniteProgressPanel() {
		this("");
	}

	public InfiniteProgressPanel(String text) {
		this.text = text;
		setOpaque(false);
		// Swallows clicks so the window underneath cannot be used while busy.
		addMouseListener(new MouseAdapter() {});
		timer = new Timer(80, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				step = (step + 1) % BARS;
				repaint();
			}
		});
	}

	public void setText(String text) {
		this.text = text;
		repaint();
	}

	public String getText() {
		return text;
	}

	public void start() {
		setVisible(true);
	}

	public void stop() {
		setVisible(false);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			timer.start();
		} else {
			timer.stop();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(new Color(255, 255, 255, 160));
		g2.fillRect(0, 0, getWidth(), getHeight());

		int cx = getWidth() / 2;
		int cy = getHeight() / 2;
		for (int i = 0; i < BARS; i++) {
			// The bar at the current step is darkest, the ones behind it fade out.
			int age = (step - i + BARS) % BARS;
			int alpha = Math.max(30, 220 - age * 18);
			g2.setColor(new Color(60, 60, 60, alpha));
			Graphics2D bar = (Graphics2D) g2.create();
			bar.translate(cx, cy);
			bar.rotate(2 * Math.PI * i / BARS);
			bar.fillRoundRect(10, -2, 14, 4, 4, 4);
			bar.dispose();
		}

		if (text != null && text.length() > 0) {
			g2.setFont(getFont() != null ? getFont() : new Font("Dialog", Font.PLAIN, 12));
			Rectangle2D b = g2.getFontMetrics().getStringBounds(text, g2);
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(text, (float) (cx - b.getWidth() / 2), cy + 45);
		}
		g2.dispose();
	}
}
