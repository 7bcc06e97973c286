package ui.gui.module;

import data.module.Module;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A viewer module, which opens the results in a viewer program on this computer: drawn like a
 * program module, in green.
 */
public class ViewerModuleGUI extends ConcreteModuleGUI {

	static final long serialVersionUID = 1L;

	public ViewerModuleGUI(Module m, ModuleGroupPainter parentMGP) {
		super(m, parentMGP);
		color1 = new Color(200, 225, 190);
		color2 = new Color(110, 170, 100, 230);
		color3 = new Color(30, 100, 30);
		update();
	}

	/**
	 * A viewer runs on this computer, so no host line is drawn.
	 */
	@Override
	protected void drawModuleInfo(Graphics2D g2, int x, int y) {
		hostAndPort = null;
	}
}
