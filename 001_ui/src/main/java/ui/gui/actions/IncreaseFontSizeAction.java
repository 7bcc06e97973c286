/*
 * Raises the shared module-name font by two points and repaints the current workflow's module
 * group painter. The action is bound to the menu shortcut key plus the closing bracket.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.module.AbstractModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class IncreaseFontSizeAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public IncreaseFontSizeAction() {
		super();
		putValue(NAME, "Increase Font Size");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, GUIManager.MenuShortcutKeyMask));
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		// The size is a static setting on AbstractModuleGUI, so a font of 12 becomes 14 for every
		// module GUI, though only this painter is repainted here.
		final ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		// Increase the font size.
		AbstractModuleGUI.setModuleFontSize(AbstractModuleGUI.module_name_font.getSize() + 2);
		currMGP.repaint();
	}
}
