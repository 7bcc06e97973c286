/*
 * Groups a delete command for each given annotation into one undoable step. The constructor runs
 * every delete and then undoes them in reverse, so building the command leaves the painter as it
 * was; execute replays the deletes in input order and undo restores them last-first.
 */
package ui.gui.commands;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGroupPainter;

public class DeleteAnnotationListCommand implements Command 								  
{
	public DeleteAnnotationListCommand(ModuleGroupPainter moduleGroupPainter,Collection<AnnotationGUI> annotationGUIs)
	{
		for(AnnotationGUI a: annotationGUIs)
		{
			DeleteAnnotationCommand dac = new DeleteAnnotationCommand(moduleGroupPainter,a);
			dacs.add(dac);
			dac.execute();
		}
		
		//Reverse the whole thing
		for(int i=dacs.size()-1;i>=0;i--)
			dacs.get(i).undo();		
	}
	
	@Override
	public void execute()
	{
		for(DeleteAnnotationCommand dac: dacs)
			dac.execute();		
	}

	@Override
	public void undo()
	{
		// The reverse order mirrors execute, so the annotations come back in the opposite order to
		// their removal.
		for(int i=dacs.size()-1;i>=0;i--)
			dacs.get(i).undo();
	}
	
	@Override
	public String getName()
	{
		return "Delete Annotations";
	}

	@Override
	public String getUndoName() {
		return "delete annotations";
	}

	@Override
	public String getRedoName() {
		return "delete annotations";
	}
	
	private List<DeleteAnnotationCommand> dacs = new LinkedList<DeleteAnnotationCommand>();
}
