/*
 * Contract shared by drawable widgets: painting with a Graphics2D, flags for visibility,
 * enablement, selection, hover and redraw, geometry and hit testing, focus, and mouse and key
 * handlers that each return a boolean.
 */
package ui.gui.javazui;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface UIObject {

	public void draw(Graphics2D g2);
	
	public boolean isVisible();
	public boolean isEnable();
	public boolean isSelected();
	public boolean isMouseHover();
	public boolean isRedrawNeeded();
	
	public void setVisible(boolean visible);
	public void setEnable(boolean enable);
	public void setSelected(boolean selected);
	public void setMouseHover(boolean mouse_hover);
	public void setRedrawNeeded(boolean need_redraw);
	
	public void setPosition(int _x, int _y);
	public void setDimensions(int _width, int _height);
	
	public boolean contains(int p_x, int p_y);
	
	public int getX();
	public int getY();
	public int getWidth();
	public int getHeight();
	
	public Rectangle getBounds();
	
	public void setFocus(boolean focus);
	public boolean hasFocus();
	
	public void setFocusable(boolean focusable);
	public boolean isFocusable();
	
	/**
	 * UILabel and UIStyledLabel return true from mouseMoved when the point is inside them, and
	 * update their hover flag either way.
	 */
	public boolean mouseMoved(int m_x, int m_y);
	public boolean mousePressed(int m_x, int m_y);
	public boolean mouseDragged(int m_x, int m_y);
	public boolean mouseReleased(int m_x, int m_y);
	public boolean mouseDoubleClick(int m_x, int m_y);
	
	public boolean keyPressed();
	public boolean keyReleased();
}
