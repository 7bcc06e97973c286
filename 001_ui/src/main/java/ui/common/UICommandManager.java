package ui.common;

import java.util.LinkedList;
import java.util.List;

/**
 * Linear undo and redo history. Commands before index are executed and not undone. Commands from
 * index on can be redone.
 */
public class UICommandManager {

	private List<Command> commands;
	private int index;	
	private boolean canUndo;
	private boolean canRedo;
	private Workflow workflow;

	public UICommandManager(Workflow workflow) {
		this.workflow = workflow;
		commands = new LinkedList<Command>();
		index = 0;
		canUndo = false;
		canRedo = false;
	}

	/*
	 * How to use this command manager properly:  Add a command only if it is 
	 * going to be executed immediately.  For example, if you run the command
	 * "cmd_A" and then decide to call "addCommand(cmd_A)" immediately after,
	 * undoCommand will not work properly.  The right way is to declare a new
	 * command in place and have the manager itself execute it.  To do this, 
	 * call "addCommand(new cmd_A())".  The manager will give this command an
	 * index and from then on, it is up to the user to call either the 
	 * undoCommand or redoCommand methods to manage the command stack.
	 */
	public void addCommand(Command command) {
		if (command == null){
			throw new NullPointerException();
		}

		//Clear redo stack if non-empty
		if (commands.size() > index) {
			// A new command discards everything that was undone, so those commands can no longer
			// be redone.
			while (commands.size() != index) {
				commands.remove(commands.size() - 1);
			}
		}

		//Add new command
		commands.add(command);
		index++;
		command.execute();		

		//Update button enable/disable status
		canUndo = true;
		if (commands.size() == index)
			canRedo = false;

		//Setting modified flag
		if(command.getName().equals("Add Module (New)")){
			// Adding a new module leaves the modified flag and the menu untouched.
			return;
		} else { 
			workflow.setModified(true);
			workflow.updateMenu();
		}
	}

	//Undo the last executed command
	public void undoCommand() {
		if (canUndo) {
			// Pre-decrement: with index 3, commands[2] is undone and index becomes 2.
			commands.get(--index).undo();
			canRedo = true;

			if (index == 0)
				canUndo = false;		
		}
	}

	//Redo the last undone command
	public void redoCommand() {
		if (canRedo) {
			// Re-executes the most recently undone command, then moves index past it.
			commands.get(index++).execute();

			if(commands.size() == index)
				canRedo = false;

			canUndo = true;
		}
	}

	//Clears the command history so that no operations can be undone or
	//redone until another is made.
	public void clearCommands() {
		// The modified flag is not reset here; only the menu is refreshed.
		commands.clear();
		index = 0;
		canUndo = false;
		canRedo = false;
		workflow.updateMenu();
	}

	public boolean canUndo() {
		return canUndo;
	}

	public boolean canRedo() {
		return canRedo;
	}
}
