/*
 * Lets a command manager mark the workflow modified and refresh menus.
 */
package ui.common;

public interface Workflow {

	public void setModified(boolean bool);
	
	public void updateMenu();
}
