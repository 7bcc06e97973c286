/*
 * Menu action "Decrease Font Size", bound to the menu shortcut key plus '[', that shrinks the
 * module name font shared by all module GUIs and repaints the current module group.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.module.AbstractModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class DecreaseFontSizeAction extends AbstractAction {
	static final long serialVersionUID = 1L;

	public DecreaseFontSizeAction() {
		putValue(Action.NAME, "Decrease Font Size");
		putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, GUIManager.MenuShortcutKeyMask));
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
		
		// The font size is static, so every module GUI is affected; for example, 12 becomes 10,
		// and no lower bound is checked here.
		AbstractModuleGUI.setModuleFontSize(AbstractModuleGUI.module_name_font.getSize()-2);
		// Only the current painter is repainted here.
		currMGP.repaint();
	}
}
