package ui.gui;

import data.Annotation;
import data.Position;
import data.WorkflowItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import ui.gui.module.ModuleGroupPainter;
import ui.gui.util.ImageUtils;

/**
 * A note on the canvas: a text annotation is drawn as a coloured note with its text wrapped to
 * the note's width, an image annotation as its image. A collapsed annotation shows only a small
 * folded corner. The small button at the top right collapses or expands it.
 */
public class AnnotationGUI implements WorkflowItem {

	public static final int TEXT_WIDTH = 200;
	public static final int COLLAPSED_SIZE = 20;
	public static final int BUTTON_SIZE = 10;
	private static final int MARGIN = 6;

	private static final Font font = FontManager.getInstance().getFont("Gill Sans", Font.PLAIN, 12);

	private Annotation annotation;
	private ModuleGroupPainter mgp;
	private boolean selected;
	private boolean buttons_visible;
	private Rectangle bounds;
	private BufferedImage image;
	private List<String> lines;

	public AnnotationGUI(Annotation annotation, ModuleGroupPainter mgp) {
		this.annotation = annotation;
		this.mgp = mgp;
		bounds = new Rectangle();
		lines = new ArrayList<String>();
		update();
	}

	/**
	 * An annotation without a painter, e.g. one copied into a new group.
	 */
	public AnnotationGUI(Object annotation) {
		this((Annotation) annotation, null);
	}

	/**
	 * Annotations keep their background as "#rrggbb": this gives that form of a colour.
	 */
	public static String convertColor(Color c) {
		if (c == null) {
			return null;
		}
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	/**
	 * The colour of an annotation background given as "#rrggbb"; white when it cannot be read.
	 */
	public static Color convertColor(String s) {
		if (s == null) {
			return Color.WHITE;
		}
		try {
			return Color.decode(s.trim());
		} catch (NumberFormatException e) {
			return Color.WHITE;
		}
	}

	public Annotation getAnnotation() {
		return annotation;
	}

	public ModuleGroupPainter getModuleGroupPainter() {
		return mgp;
	}

	public void setModuleGroupPainter(ModuleGroupPainter mgp) {
		this.mgp = mgp;
	}

	/**
	 * Re-reads the annotation after an edit: the image is decoded again and the text rewrapped.
	 */
	public void updateAnnotation() {
		image = null;
		update();
		if (mgp != null) {
			mgp.repaint();
		}
	}

	/**
	 * Recomputes the size from the annotation: collapsed, image, or wrapped text.
	 */
	public void update() {
		Position p = annotation.getPosition();
		int ax = p == null ? 0 : p.x;
		int ay = p == null ? 0 : p.y;
		if (!annotation.isExpanded()) {
			bounds.setBounds(ax, ay, COLLAPSED_SIZE, COLLAPSED_SIZE);
			return;
		}
		if (!annotation.isTypeText()) {
			if (image == null) {
				image = ImageUtils.getIconImage(annotation.getEncodedImage());
			}
			if (image != null) {
				bounds.setBounds(ax, ay, image.getWidth() + 2 * MARGIN, image.getHeight() + 2 * MARGIN);
				return;
			}
		}
		lines = wrap(annotation.getText());
		FontMetrics fm = metrics();
		int line_height = fm == null ? font.getSize() + 3 : fm.getHeight();
		bounds.setBounds(ax, ay, TEXT_WIDTH, Math.max(COLLAPSED_SIZE, lines.size() * line_height + 2 * MARGIN + BUTTON_SIZE));
	}

	private FontMetrics metrics() {
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = scratch.createGraphics();
		FontMetrics fm = g2.getFontMetrics(font);
		g2.dispose();
		return fm;
	}

	private List<String> wrap(String text) {
		List<String> result = new ArrayList<String>();
		if (text == null) {
			return result;
		}
		FontMetrics fm = metrics();
		int max = TEXT_WIDTH - 2 * MARGIN;
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && fm.stringWidth(candidate) > max) {
					result.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			result.add(line.toString());
		}
		return result;
	}

	public void draw(Graphics2D g2) {
		update();
		Color bg = convertColor(annotation.getBackground());
		if (!annotation.isExpanded()) {
			g2.setColor(bg);
			g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g2.setColor(Color.GRAY);
			g2.setStroke(new BasicStroke(1));
			g2.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g2.drawLine(bounds.x + bounds.width - 6, bounds.y, bounds.x + bounds.width, bounds.y + 6);
		} else if (image != null && !annotation.isTypeText()) {
			g2.setColor(bg);
			g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
			g2.drawImage(image, bounds.x + MARGIN, bounds.y + MARGIN, null);
		} else {
			g2.setColor(bg);
			g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
			g2.setColor(Color.DARK_GRAY);
			g2.setFont(font);
			FontMetrics fm = g2.getFontMetrics();
			int ly = bounds.y + MARGIN + BUTTON_SIZE / 2 + fm.getAscent();
			for (String line : lines) {
				g2.drawString(line, bounds.x + MARGIN, ly);
				ly += fm.getHeight();
			}
		}
		if (selected) {
			g2.setColor(Color.YELLOW.darker());
			g2.setStroke(new BasicStroke(2));
			g2.drawRect(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
		}
		if (buttons_visible && annotation.isExpanded()) {
			Rectangle b = getButtonBounds();
			g2.setColor(Color.GRAY);
			g2.setStroke(new BasicStroke(1));
			g2.drawRect(b.x, b.y, b.width, b.height);
			g2.drawLine(b.x + 2, b.y + b.height / 2, b.x + b.width - 2, b.y + b.height / 2);
		}
	}

	/**
	 * The collapse button at the top right corner of an expanded annotation.
	 */
	public Rectangle getButtonBounds() {
		return new Rectangle(bounds.x + bounds.width - BUTTON_SIZE - 3, bounds.y + 3, BUTTON_SIZE, BUTTON_SIZE);
	}

	public boolean isButtonsVisible() {
		return buttons_visible;
	}

	public void showButtons() {
		buttons_visible = true;
	}

	public void removeButtons() {
		buttons_visible = false;
	}

	public Rectangle getBounds() {
		return new Rectangle(bounds);
	}

	public boolean contains(int px, int py) {
		return bounds.contains(px, py);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public Position getPosition() {
		return annotation.getPosition();
	}

	public void setPosition(int px, int py) {
		annotation.setPosition(Math.max(0, px), Math.max(0, py));
		update();
	}
}
