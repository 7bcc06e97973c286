package ui.gui.panels;

/*
 * Lets the AcceptableFileTypesPanel trigger the editor's automatic file type selection
 */
public interface DataModuleEditor {
	/**
	 * Runs when the panel's Auto Select button is pressed.
	 */
	public void applyFileTypeAction();
}
