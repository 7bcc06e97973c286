/*
 * Disables one parameter of a module as an undoable step, first clearing everything attached to
 * it. execute removes the parameter's export, removes each connection line on its node, and
 * deletes any smartline module at the far end. It then marks the parameter disabled and
 * recursively disables enabled dependent parameters through nested instances of this command.
 * Every child command is kept in a list that undo replays, and both paths end by refreshing the
 * module graphic and the painter's overview box.
 */
package ui.gui.commands;

import data.parameter.Parameter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.module.ModuleOverviewBox;
import ui.gui.module.ModuleOverviewParameter;

public class DisableParameterCommand implements Command {

	private ModuleGroupPainter moduleGroupPainter;
	private ModuleConnectNode node;
	private Parameter parameter;
	private ModuleOverviewParameter parameter_overview;
	private LinkedList<Command> commands;
	private RemoveParameterExportCommand rpec;
	
	public DisableParameterCommand(ModuleGroupPainter mgp, ModuleGUI _moduleGUI, Parameter _p){
		moduleGroupPainter = mgp;
		node = _moduleGUI.getNode(_p);
		parameter = _p;
		commands = new LinkedList<Command>();
	}
	
	/**
	 * Resolves the module GUI and the parameter from the node and delegates to the main
	 * constructor.
	 */
	public DisableParameterCommand(ModuleGroupPainter mgp, ModuleConnectNode _node){
		this(mgp, _node.getModuleGUI(), _node.getParameter());
	}
	
	public DisableParameterCommand(ModuleGroupPainter mgp, ModuleGUI _moduleGUI, Parameter _p, 
			ModuleOverviewParameter _parameter_overview){
		this(mgp, _moduleGUI, _p);
		parameter_overview = _parameter_overview;
	}
		
	/**
	 * Dependents are looked up by name in the same module. Only those still enabled get a nested
	 * command, which is executed at once and recorded for undo.
	 */
	public void disableDependents(){
		List<String> dependents = parameter.getDependents();
		if(dependents != null){
			for(String s : dependents){
				Parameter p = (node.getModuleGUI().getModule()).getParameter(s);
				
				if(p.isEnabled()){
					Command c = new DisableParameterCommand(moduleGroupPainter, node.getModuleGUI(), p);
					c.execute();
					
					commands.add(c);
				}
			}
		}
	}
	
	@Override
	public void execute() {
		
		// Clearing the list lets a redo rebuild the child commands from the current links instead
		// of replaying stale ones.
		commands.clear();
		
		// remove associated parameter export if any
		if(parameter.isExported()){
			rpec = new RemoveParameterExportCommand(node);
			rpec.execute();
		}
		
		// remove associated connection lines
		if(node != null){
			// The lines are copied before the loop, since each RemoveConnectionCommand may alter
			// the node's own list.
			List<ModuleConnectLine> lines = new ArrayList<ModuleConnectLine>(node.getConnectionLines());
			
			for(ModuleConnectLine line : lines){
				Command c = new RemoveConnectionCommand(moduleGroupPainter, line);
				commands.add(c);
				c.execute();
				
				// Picks the line end that is not this node; for example, if node1 is this node,
				// the other end is node2.
				ModuleConnectNode other_node = line.getNode1();
				if(other_node == node)
					other_node = line.getNode2();
				
				// if smartline
				if(other_node.isSmartlineNode()){
					DeleteModuleCommand dmc = new DeleteModuleCommand(moduleGroupPainter, other_node.getModuleGUI());
					commands.add(dmc);
					dmc.execute();
				}
			}
		}
		
		// disable the actual parameter
		parameter.setEnabled(false);
		disableDependents();  // disable dependent parameters of this parameter
		
		// refresh module graphic
		if(node != null){
			node.getModuleGUI().updateModule();
		}
		
		// refresh overview part GUI
		ModuleOverviewBox overview_box = moduleGroupPainter.getModuleOverviewBox();
		if(overview_box != null){
			overview_box.updateParameterBox();
		}
	}

	@Override
	public void undo() {
		// enable the actual parameter
		parameter.setEnabled(true);
		
		for(Command c : commands)
			c.undo();
		
		if(node != null){
			// add graphic node
			((node.getModuleGUI()).getConnectNodes()).put(parameter, node);
			node.getModuleGUI().updateModule();
		}
		
		// refresh overview part GUI
		ModuleOverviewBox overview_box = moduleGroupPainter.getModuleOverviewBox();
		if(overview_box != null){
			overview_box.updateParameterBox();
		}
		
		// The export is restored last, after the lines and the node map are back.
		if(rpec != null)
			rpec.undo();
	}

	@Override
	public String getName() {
		return "Disable Parameter Node";
	}

	@Override
	public String getUndoName() {
		return "Disable Parameter Node";
	}

	@Override
	public String getRedoName() {
		return "Disable Parameter Node";
	}
	
	@Override
	public String toString(){
		String s = "Disable Parameter Node\n";
		return s;
	}
}
