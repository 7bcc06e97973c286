package ui.gui.module;

import data.module.Module;
import data.module.WebServiceModule;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A module that calls an operation of a web service: drawn like a program module, in orange,
 * with the operation under its name.
 */
public class WebServiceModuleGUI extends ConcreteModuleGUI {

	static final long serialVersionUID = 1L;

	public WebServiceModuleGUI(Module m, ModuleGroupPainter parentMGP) {
		super(m, parentMGP);
		color1 = new Color(240, 215, 180);
		color2 = new Color(215, 150, 80, 230);
		color3 = new Color(130, 70, 10);
		update();
	}

	@Override
	protected void drawModuleInfo(Graphics2D g2, int x, int y) {
		String operation = ((WebServiceModule) module).getSelectedOperation();
		hostAndPort = operation;
		if (operation != null && operation.length() > 0) {
			y += 5 + module_author_font.getSize();
			g2.setFont(module_author_font);
			g2.setColor(Color.GRAY);
			g2.drawString(operation, x, y);
		}
	}
}
