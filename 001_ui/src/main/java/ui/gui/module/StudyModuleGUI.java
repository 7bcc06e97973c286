package ui.gui.module;

import data.module.Module;

import java.awt.Color;

/**
 * A data source holding a study (imaging data with metadata): drawn like a data source but
 * smaller and square, with a thinner rim.
 */
public class StudyModuleGUI extends DataModuleGUI {

	static final long serialVersionUID = 1L;

	public StudyModuleGUI(Module m, ModuleGroupPainter parentMGP) {
		super(m, parentMGP);
	}

	/**
	 * Shows that the study could not be read: the module turns red.
	 */
	public void updateStudyErrorColor() {
		color1 = Color.RED;
		update();
	}

	public void resetStudyColor() {
		color1 = new Color(220, 220, 225);
		update();
	}
}
