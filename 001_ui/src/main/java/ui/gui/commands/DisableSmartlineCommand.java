/*
 * Removes smartline modules from a selection and, where possible, joins the modules they sat
 * between. The constructor keeps only module GUIs whose module is a SmartlineModule and wraps them
 * in one DeleteWorkflowItemListCommand. For each smartline, execute finds the node feeding its
 * input and the node fed by its output, and plans a direct connection between them when
 * WorkflowDesigner allows it. It then deletes the smartlines and makes the planned connections.
 * undo restores the smartlines and then undoes those connections.
 */
package ui.gui.commands;

import data.WorkflowItem;
import data.module.SmartlineModule;
import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import ui.common.Command;
import ui.gui.module.ModuleConnectLine;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowDesigner;

public class DisableSmartlineCommand implements Command
{

	public DisableSmartlineCommand(ModuleGroupPainter mgp, List<WorkflowItem> workflowItems)
	{
		List<WorkflowItem> workflowSmartlineItems = new LinkedList<WorkflowItem>();
		makeConnectionCmds = new LinkedList<MakeConnectionCommand>();
		
		this.mgp = mgp;

		for (WorkflowItem wi: workflowItems)
		{
			if (wi instanceof ModuleGUI) {
				ModuleGUI mgui = (ModuleGUI)wi;
				
				if(mgui.getModule() instanceof SmartlineModule) {
					modules.add(mgui);
					workflowSmartlineItems.add(mgui);
				}
			}
		}

		// The delete command is built even when no smartline was found, and in that case it holds
		// no child commands.
		delWorkflowCmd = new DeleteWorkflowItemListCommand(mgp, workflowSmartlineItems);
	}

	@Override
	public void execute()
	{
		makeConnectionCmds.clear();
		// Check if we can re-establish a connection line from the previous module to the following module.
		for(ModuleGUI mgui : modules) {
			SmartlineModule smodule = (SmartlineModule) mgui.getModule();
			
			Parameter input_p = smodule.getInputParameter();
			Parameter output_p = smodule.getOutputParameter();
			
			Map<Parameter, ModuleConnectNode> connectNodes = mgui.getConnectNodes();
			
			ModuleConnectNode input_node = connectNodes.get(input_p);
			ModuleConnectNode output_node = connectNodes.get(output_p);
			
			// Each smartline's input and output nodes must carry at least one line here, and only
			// the first line of each is used.
			ModuleConnectLine input_line = input_node.getConnectionLines().get(0);
			ModuleConnectLine output_line = output_node.getConnectionLines().get(0);
			
			ModuleConnectNode parent_node = null;
			if(input_line.getNode1().equals(input_node))
				parent_node = input_line.getNode2();
			else
				parent_node = input_line.getNode1();
			
			ModuleConnectNode child_node = null;
			if(output_line.getNode1().equals(output_node))
				child_node = output_line.getNode2();
			else
				child_node = output_line.getNode1();
			
			int smartline_flag = 2;
			boolean ignoreAlreadyConnected = true;
			String response = WorkflowDesigner.canBeConnected(parent_node.getParameter(), child_node.getParameter(), smartline_flag, ignoreAlreadyConnected);
			
			// A null response means the check found no reason to refuse the connection; otherwise
			// the link is not recreated.
			if(response == null){ //these two nodes can be connected
				MakeConnectionCommand mcc = new MakeConnectionCommand(mgp, parent_node, child_node);
				makeConnectionCmds.add(mcc);
			}
		}
		
		// Connections are planned before the deletion, while the smartline's lines still point to
		// its neighbours, but they are made only after it.
		if(delWorkflowCmd != null) {
			delWorkflowCmd.execute();
			
			for(MakeConnectionCommand mcc : makeConnectionCmds)
				mcc.execute();
		}
	}

	@Override
	public void undo()
	{
		if(delWorkflowCmd != null) {
			delWorkflowCmd.undo();
		}
		
		for(MakeConnectionCommand mcc : makeConnectionCmds)
			mcc.undo();
	}

	@Override
	public String getName()
	{
		return "Disable Smartline";
	}

	@Override
	public String getUndoName() {
		return "disable Smartline";
	}

	@Override
	public String getRedoName() {
		return "disable Smartline";
	}

	private ModuleGroupPainter mgp = null;
	private DeleteWorkflowItemListCommand delWorkflowCmd;
	private List<MakeConnectionCommand> makeConnectionCmds;

	private List<ModuleGUI> modules = new LinkedList<ModuleGUI>();

	@SuppressWarnings("unused")
	private static Logger logger = Logger.getLogger(DisableSmartlineCommand.class.getName()); 
}
