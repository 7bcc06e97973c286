/*
 * Menu action "Copy Output" that hands the work to the main frame's copyOutputAction.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ui.gui.PipelineFrame;

public class CopyOutputAction extends AbstractAction {

	static final long serialVersionUID = 1L;

	public CopyOutputAction() {
		putValue(Action.NAME, "Copy Output");
		// Starts disabled until enabled elsewhere.
		setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
		mainFrame.copyOutputAction();
	}
}
