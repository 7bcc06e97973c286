/*
 * Deletes a list of modules as one undoable step by holding a DeleteModuleCommand for each. The
 * constructor executes each one and then reverts them in reverse order, leaving the painter
 * unchanged; execute deletes in list order and undo restores in reverse.
 */
package ui.gui.commands;

import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

public class DeleteModuleListCommand implements Command
{
	public DeleteModuleListCommand(ModuleGroupPainter moduleGroupPainter,List<ModuleGUI> modGUIs)
	{
		for(ModuleGUI mg: modGUIs)
		{
			DeleteModuleCommand dmc = new DeleteModuleCommand(moduleGroupPainter, mg);
			dmcs.add(dmc);
			dmc.execute();
		}
		//Reverse the whole thing
		for(int i=dmcs.size()-1;i>=0;i--)
			dmcs.get(i).undo();			
	}
	
	@Override
	public void execute() {
		for(DeleteModuleCommand dmc: dmcs)
			dmc.execute();
	}

	@Override
	public void undo() {
		// The reverse order undoes the latest deletion first.
		for(int i=dmcs.size()-1;i>=0;i--)
			dmcs.get(i).undo();
	}

	@Override
	public String getName() {
		return "Delete Modules";
	}

	@Override
	public String getUndoName() {
		return "delete modules";
	}

	@Override
	public String getRedoName() {
		return "delete modules";
	}
	
	private List<DeleteModuleCommand> dmcs = new LinkedList<DeleteModuleCommand>();

}
