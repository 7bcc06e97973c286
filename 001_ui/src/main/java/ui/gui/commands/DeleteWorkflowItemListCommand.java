/*
 * Deletes a mixed selection of workflow items as one undoable step. The constructor sorts the
 * items into annotations and modules, logging a warning for any other type, and builds a list
 * delete command for each non-empty group. execute runs the annotation deletes before the module
 * deletes, and undo reverts both; each is followed by a refresh of the painter's own module GUI
 * when it has one.
 */
package ui.gui.commands;

import data.WorkflowItem;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

public class DeleteWorkflowItemListCommand implements Command
{
	//Here the workflowItems need to be divided into AnnotationGUI and ModuleGUI datastructures
	public DeleteWorkflowItemListCommand(ModuleGroupPainter mgp,List<WorkflowItem> workflowItems)
	{			
		List<AnnotationGUI> annotations = new LinkedList<AnnotationGUI>();
		List<ModuleGUI> modules = new LinkedList<ModuleGUI>();
		
		this.mgp = mgp;
		
		for(WorkflowItem wi: workflowItems)
		{
			if(wi instanceof AnnotationGUI)
				annotations.add((AnnotationGUI)wi);
			else 
				if(wi instanceof ModuleGUI)
					modules.add((ModuleGUI)wi);
				else
					logger.warning("A workflowItem type that is not known was passed to the DeleteWorkflowItemListCommand class constructor");
		}
		
		// A group with no items gets no command, so its field stays null; execute and undo skip
		// null fields.
		if(annotations.size() > 0)
			dalc = new DeleteAnnotationListCommand(mgp,annotations);
		
		if(modules.size() > 0)
			dmlc = new DeleteModuleListCommand(mgp,modules);
		
		
	}
	
	@Override
	public void execute()
	{
		if(dalc != null)
			dalc.execute();
		if(dmlc != null)
			dmlc.execute();
		//update the relevant modulePainter to update the sea of parameters
		if(mgp.getModuleGUISelf() != null)
		mgp.getModuleGUISelf().updateModule();
	}

	@Override
	public void undo() {
		// Undo follows the same annotation-then-module order as execute rather than reversing it.
		if(dalc != null)
			dalc.undo();
		if(dmlc != null)
			dmlc.undo();
		//update the relevant modulePainter to update the sea of parameters
		if(mgp.getModuleGUISelf() != null)
		mgp.getModuleGUISelf().updateModule();
	}

	@Override
	public String getName() {
		return "Delete WorkflowItems";
	}

	@Override
	public String getUndoName() {
		return "delete workflowItems";
	}

	@Override
	public String getRedoName() {
		return "delete workflowItems";
	}
	
	private DeleteAnnotationListCommand dalc = null;
	private DeleteModuleListCommand dmlc = null;
	
	private ModuleGroupPainter mgp = null;
	
	private final static Logger logger = Logger.getLogger(DeleteWorkflowItemListCommand.class.getName());
}
