/*
 * Default implementation of UIObject that holds position, size and state flags and answers hit
 * tests from a cached bounds shape. setPosition and setDimensions change only x, y, width and
 * height, and the bounds rectangle catches up only when update() runs. Until then, contains and
 * getBounds reflect the last update. Drawing and the input handlers do nothing and return false,
 * so subclasses override the ones they need.
 */
package ui.gui.javazui;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class UIBaseObject implements UIObject {
	public int x, y, width, height;
	/**
	 * has_focus is not set in the constructor, so it starts false by Java's default.
	 */
	protected boolean visible, enable, selected, has_focus, mouse_hover, focusable, redraw_needed, update_needed;     // properties of the object.
	protected Shape bounds;
	
	public UIBaseObject(int _x, int _y, int _width, int _height) {
		x = _x;
		y = _y; 
		width = _width;
		height = _height;
		visible = true;
		enable = true;
		selected = false;
		mouse_hover = false;
		focusable = false;
		redraw_needed = false;
		update_needed = false;
		// This is a Float rectangle built from the int fields. update() casts bounds to
		// Rectangle2D, so any replacement shape must remain a Rectangle2D.
		bounds = new Rectangle2D.Float(x, y, width, height);
	}
	
	@Override
	public boolean isVisible() {
		return visible; 
	}
	
	@Override
	public boolean isEnable() { 
		return enable; 
	}
	
	@Override
	public boolean isSelected() { 
		return selected; 
	}
	
	@Override
	public boolean isMouseHover() {
		return mouse_hover; 
	}
	
	public boolean isUpdateNeeded() {
		return update_needed; 
	}
	
	@Override
	public boolean isRedrawNeeded() { 
		return redraw_needed; 
	}
	
	@Override
	public void setVisible(boolean b) { 
		visible = b; 
	}
	
	@Override
	public void setEnable(boolean b) { 
		enable = b; 
	}
	
	@Override
	public void setSelected(boolean b) { 
		selected = b; 
	}
	
	@Override
	public void setMouseHover(boolean b) { 
		mouse_hover = b; 
	}
	
	public void setUpdateNeeded(boolean b) {
		update_needed = b; 
	}
		
	@Override
	public void setRedrawNeeded(boolean b) {
		redraw_needed = b; 
	}
	
	@Override
	public void setPosition(int _x, int _y) {
		x = _x;
		y = _y; 
	}
	
	@Override
	public void setDimensions(int _width, int _height) {
		width = _width;
		height = _height; 
	}
	
	/**
	 * Copies the current fields into bounds and clears update_needed. For example, setPosition(10,
	 * 20) followed by update() moves the hit area to start at 10, 20.
	 */
	public void update() {
		((Rectangle2D)bounds).setRect(x, y, width, height);
		update_needed = false;	
	}
	
	public boolean contains(Point p) {
		return bounds.contains(p);
	}
	
	@Override
	public boolean contains(int m_x, int m_y) {	
		return bounds.contains(m_x, m_y); 
	}
	
	@Override
	public int getX() { 
		return x; 
	}
	
	@Override
	public int getY() { 
		return y; 
	}
	
	public int getWidth() { 
		return width; 
	}
	
	public int getHeight() { 
		return height; 
	}
	
	@Override
	public Rectangle getBounds() { 
		// Returns the integer rectangle enclosing the cached shape, which can differ from the
		// current x, y, width and height if update() has not run.
		return bounds.getBounds(); 
	}
	
	@Override
	public void draw(Graphics2D g2) {
		// unimplemented.
	}
	
	@Override
	public void setFocus(boolean b) {
		has_focus = b;		
	}
	
	@Override
	public boolean hasFocus() { 
		return has_focus;
	}
	
	@Override
	public void setFocusable(boolean b) {
		focusable = b; 
	}
	
	@Override
	public boolean isFocusable() {
		return focusable;
	}
	
	@Override
	public boolean mouseMoved(int m_x, int m_y) {
		return false; 
	}
	
	@Override
	public boolean mousePressed(int m_x, int m_y) {
		return false; 
	}
	
	@Override
	public boolean mouseDragged(int m_x, int m_y) {
		return false; 
	}
	
	@Override
	public boolean mouseReleased(int m_x, int m_y) {
		return false; 
	}
	
	@Override
	public boolean mouseDoubleClick(int m_x, int m_y) {
		return false; 
	}
	
	@Override
	public boolean keyPressed() {
		return false; 
	}
	
	@Override
	public boolean keyReleased() {
		return false; 
	}
}
