/*
 * Contract for an undoable action that applies, reverts and names its undo and redo labels.
 */
package ui.common;

public interface Command {
	public void execute();
	public void undo();
	public String getName();
	public String getUndoName();
	public String getRedoName();
	@Override
	public String toString();
}
