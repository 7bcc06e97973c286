/*
 * Creates an empty annotation and opens EditAnnotationDialog on it. Only when the dialog returns
 * true is the annotation placed and added to the current workflow as an AddAnnotationCommand
 * through its command manager. The no-argument constructor binds a shortcut and leaves the
 * position for the view centre.
 */
package ui.gui.actions;

import data.Annotation;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.commands.AddAnnotationCommand;
import ui.gui.dialogs.EditAnnotationDialog;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class InsertNewAnnotationAction extends AbstractAction {

	/**
	 * A value of -1 in xpos marks "place at the painter's view centre".
	 */
	private int xpos;
	private int ypos;

	static final long serialVersionUID = 1L;

	public InsertNewAnnotationAction() {
		super();
		putValue(NAME, "Annotation...");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, GUIManager.MenuShortcutKeyMask | InputEvent.SHIFT_MASK));
		xpos = -1;
		ypos = -1;
	}

	public InsertNewAnnotationAction(int xpos, int ypos) {
		super();
		putValue(NAME, "Annotation...");
		this.xpos = xpos;
		this.ypos = ypos;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		final WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		final ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		final Annotation annotation = new Annotation();

		final EditAnnotationDialog dlg = new EditAnnotationDialog(annotation);
		final boolean modified = dlg.showDialog();
		// When showDialog returns false, the new annotation is dropped and the workflow is left
		// unchanged.
		if (modified) {
			// Only xpos is tested, so an action built with (-1, 50) also lands at the view centre
			// and ignores ypos.
			if (xpos == -1) {
				final Point center = currMGP.getViewCenter();
				annotation.setPosition(center.x, center.y);
			} else {
				annotation.setPosition(xpos, ypos);
			}
			final AddAnnotationCommand aac = new AddAnnotationCommand(
					currMGP, annotation);
			workflow.getCommandManager().addCommand(aac);
		}

		return;
	}
}
