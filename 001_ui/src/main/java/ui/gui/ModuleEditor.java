/*
 * Callbacks for an editor tab: a boolean check before OK, then the OK, cancel and tab-activation
 * actions.
 */
package ui.gui;

public interface ModuleEditor
{
	public boolean preOkEditAction();

	public void okEditAction();
	public void cancelEditAction();

	public void tabActivated();
}
