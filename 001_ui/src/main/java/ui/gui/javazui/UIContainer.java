package ui.gui.javazui;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An object holding other objects. Children are positioned relative to the container's top-left
 * corner; drawing and mouse events are translated into that frame before being passed on.
 */
public class UIContainer extends UIBaseObject {

	protected List<UIBaseObject> objects;

	public UIContainer(int _x, int _y, int _width, int _height) {
		super(_x, _y, _width, _height);
		objects = new ArrayList<UIBaseObject>();
	}

	public void addObject(UIBaseObject object) {
		objects.add(object);
		update_needed = true;
	}

	public void removeObject(UIBaseObject object) {
		objects.remove(object);
		update_needed = true;
	}

	public void clearObjects() {
		objects.clear();
		update_needed = true;
	}

	public List<UIBaseObject> getObjects() {
		return objects;
	}

	/**
	 * Background is drawn first, then each child in the order added, then the foreground.
	 */
	@Override
	public void draw(Graphics2D g2) {
		if (!visible) {
			return;
		}
		g2.translate(x, y);
		drawBackground(g2);
		for (UIBaseObject o : objects) {
			if (o.isVisible()) {
				o.draw(g2);
			}
		}
		drawForeground(g2);
		g2.translate(-x, -y);
		redraw_needed = false;
	}

	public void drawBackground(Graphics2D g2) {
	}

	public void drawForeground(Graphics2D g2) {
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);
	}

	/**
	 * Every child hears the move, so each can clear its own hover flag.
	 */
	@Override
	public boolean mouseMoved(int m_x, int m_y) {
		boolean inside = contains(m_x, m_y);
		mouse_hover = inside;
		boolean handled = false;
		for (UIBaseObject o : objects) {
			if (o.mouseMoved(m_x - x, m_y - y)) {
				handled = true;
			}
		}
		return inside || handled;
	}

	@Override
	public boolean mousePressed(int m_x, int m_y) {
		if (!contains(m_x, m_y)) {
			return false;
		}
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i).mousePressed(m_x - x, m_y - y)) {
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean mouseDragged(int m_x, int m_y) {
		for (UIBaseObject o : objects) {
			if (o.mouseDragged(m_x - x, m_y - y)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased(int m_x, int m_y) {
		boolean handled = false;
		for (UIBaseObject o : objects) {
			if (o.mouseReleased(m_x - x, m_y - y)) {
				handled = true;
			}
		}
		return handled || contains(m_x, m_y);
	}

	@Override
	public boolean mouseDoubleClick(int m_x, int m_y) {
		if (!contains(m_x, m_y)) {
			return false;
		}
		for (int i = objects.size() - 1; i >= 0; i--) {
			if (objects.get(i).mouseDoubleClick(m_x - x, m_y - y)) {
				return true;
			}
		}
		return true;
	}
}
