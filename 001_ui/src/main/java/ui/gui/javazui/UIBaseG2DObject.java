package ui.gui.javazui;

import java.awt.Graphics2D;

/**
 * Adds a cached Graphics2D and an explicit update flag to UIBaseObject.
 */
public class UIBaseG2DObject extends UIBaseObject {
	// A Graphics2D instance kept by the object so that later operations, which may
	// happen outside a draw call, can reuse it.
	protected Graphics2D saved_g2;
	
	public UIBaseG2DObject(int _x, int _y, int _width, int _height) {
		super(_x, _y, _width, _height);
		// This resets the flag after the super constructor. The value is the same one the base
		// already set.
		update_needed = false;
		saved_g2 = null;
	}
	
	@Override
	public boolean isUpdateNeeded() {
		return update_needed;
	}
	
	/**
	 * This no-argument overload only sets the flag. The base class setUpdateNeeded(boolean) can
	 * also clear it.
	 */
	public void setUpdateNeeded() {
		update_needed = true;
	}
	
	public void clearUpdateNeeded() {
		update_needed = false;
	}
	
	public boolean hasSavedG2() {
		return saved_g2 != null;
	}
	
	/**
	 * Only the reference is stored. Nothing here disposes the stored context.
	 */
	public void setSavedG2(Graphics2D g2) {
		saved_g2 = g2;
	}
	
	public Graphics2D getSavedG2() {
		return saved_g2;
	}
	
	@Override
	public void update() {
		// The base update recomputes bounds before the flag is cleared.
		super.update();
		clearUpdateNeeded();
	}
}
