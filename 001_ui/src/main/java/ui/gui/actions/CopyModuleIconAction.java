/*
 * Copies the icon data of a selected module onto the main frame's module-icon clipboard, which is
 * separate from the system clipboard. The action registers itself as the clipboard owner and
 * ignores losing ownership.
 */
package ui.gui.actions;

import data.module.Module;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import ui.gui.ModuleIconTransferable;
import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class CopyModuleIconAction extends AbstractAction implements
		ClipboardOwner {
	static final long serialVersionUID = 1L;

	public CopyModuleIconAction() {
		putValue(Action.NAME, "Copy Icon");
		// Shift+Alt+C keeps this apart from the plain Copy shortcut.
		putValue(Action.ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.SHIFT_MASK | ActionEvent.ALT_MASK));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		WorkflowGUI workflow = PipelineFrame.getPipelineFrame()
				.getWorkflowArea().getCurrentWorkflow();
		ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
		// Only the first module in the selection set's iteration order is used; an empty selection
		// makes next() throw NoSuchElementException, so a module must be selected.
		ModuleGUI moduleGUI = currMGP.getSelectedModules()
				.iterator().next();
		Module module = moduleGUI.getModule();

		ModuleIconTransferable transferable_icon = new ModuleIconTransferable(
				module.getIconData());

		PipelineFrame.getPipelineFrame().getModuleIconClipboard()
				.setContents(transferable_icon, this);
	}

	/**
	 * Nothing is held that would need releasing when another owner replaces the contents.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// nothing
	}
}
