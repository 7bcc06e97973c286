/*
 * Deletes one module from a painter as an undoable step, together with every connection line on
 * its nodes and every export of its parameters. The constructor records these as child commands
 * before anything changes, so the lists reflect the module's links at construction time. execute
 * removes the lines, then the exports, then the module from both the painter's GUI list and the
 * module group. undo re-adds the module first and then restores the exports and the lines.
 */
package ui.gui.commands;

import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;

public class DeleteModuleCommand implements Command {

	private List<RemoveConnectionCommand> rccList;
	private List<RemoveParameterExportCommand> rpecList;
	private ModuleGroupPainter moduleGroupPainter;
	private ModuleGUI modGUI;
	
	public DeleteModuleCommand(ModuleGroupPainter mgp, ModuleGUI modGUI){
		// Null arguments throw at once rather than failing later inside execute or undo.
		if(mgp == null || modGUI == null)
			throw new NullPointerException("DeleteModuleCommand constructor requires non-null arguments.");
		moduleGroupPainter = mgp;
		this.modGUI = modGUI;
		
		rccList = new LinkedList<RemoveConnectionCommand>();
		rpecList = new LinkedList<RemoveParameterExportCommand>();
		
		Map<Parameter, ModuleConnectNode> connectNodes = modGUI.getConnectNodes();
		
		Set<Parameter> keySet = connectNodes.keySet();
		for(Parameter key: keySet){
			ModuleConnectNode mcn = connectNodes.get(key);
			List<ModuleConnectLine> mcLines = mcn.getConnectionLines();
			
			RemoveConnectionCommand rcc = null;
			for(ModuleConnectLine mcl: mcLines){
				rcc = new RemoveConnectionCommand(moduleGroupPainter, mcl);
				rccList.add(rcc);
			}
			
			// Exports are recorded only for parameters that are exported when the command is
			// built.
			if(key.isExported()){
				RemoveParameterExportCommand rpec = new RemoveParameterExportCommand(mcn);
				rpecList.add(rpec);
			}
		}
	}

	@Override
	public void execute() {
		for(RemoveConnectionCommand rcc: rccList)
			rcc.execute();
		
		for(RemoveParameterExportCommand rpec: rpecList)
			rpec.execute();
		
		moduleGroupPainter.getModuleGUIs().remove(modGUI);
		moduleGroupPainter.getModuleGroup().removeModule(modGUI.getModule());
	}

	@Override
	public void undo() {
		// The module is put back before its exports and lines are restored, the reverse of
		// execute's order.
		moduleGroupPainter.getModuleGUIs().add(modGUI);
		moduleGroupPainter.getModuleGroup().addModule(modGUI.getModule());
		
		for(RemoveParameterExportCommand rpec: rpecList)
			rpec.undo();
		
		for(RemoveConnectionCommand rcc: rccList)
			rcc.undo();
	}

	@Override
	public String getName() {
		return "Delete Module";
	}

	@Override
	public String getUndoName() {
		return "delete module";
	}

	@Override
	public String getRedoName() {
		return "delete module";
	}

}
