/*
 * Creates an annotation with a white background and edits it in EditImageAnnotationDialog. When
 * the dialog returns true, the annotation is placed at a fixed point or the view centre and added
 * to the current workflow as an AddImageAnnotationCommand. The no-argument constructor also binds
 * a shortcut.
 */
package ui.gui.actions;

import data.Annotation;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

import ui.gui.AnnotationGUI;
import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.commands.AddImageAnnotationCommand;
import ui.gui.dialogs.EditImageAnnotationDialog;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class InsertNewImageAnnotationAction extends AbstractAction {

	/**
	 * A value of -1 in xpos means "place at the current view centre"; the two-argument constructor
	 * supplies a fixed position.
	 */
	private int xpos;
	private int ypos;

	static final long serialVersionUID = 1L;

	public InsertNewImageAnnotationAction() {
		super();
		putValue(NAME, "Image...");
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A, GUIManager.MenuShortcutKeyMask | InputEvent.SHIFT_MASK));
		xpos = -1;
		ypos = -1;
	}

	public InsertNewImageAnnotationAction(int xpos, int ypos) {
		super();
		putValue(NAME, "Image...");
		this.xpos = xpos;
		this.ypos = ypos;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		final WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
		final ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();

		final Annotation annotation = new Annotation();
		// The background is set before the dialog opens, converted by AnnotationGUI.convertColor
		// into the value passed to setBackground.
		annotation.setBackground(AnnotationGUI.convertColor(Color.WHITE));

		final EditImageAnnotationDialog dlg = new EditImageAnnotationDialog(annotation);
		final boolean modified = dlg.showDialog();

		if (modified) {
			// Only xpos is tested, so ypos is ignored whenever xpos is -1.
			if (xpos == -1) {
				Point center = currMGP.getViewCenter();
				annotation.setPosition(center.x, center.y);
			} else {
				annotation.setPosition(xpos, ypos);
			}
			final AddImageAnnotationCommand aiac = new AddImageAnnotationCommand(
					currMGP, annotation);
			workflow.getCommandManager().addCommand(aiac);
		}

		return;
	}
}
