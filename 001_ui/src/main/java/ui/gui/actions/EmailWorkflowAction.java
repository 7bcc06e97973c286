/*
 * Passes a workflow file to the main frame's email handler. The no-argument constructor leaves the
 * file null, and that null is passed on as is.
 */
package ui.gui.actions;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;

import ui.gui.PipelineFrame;

public class EmailWorkflowAction extends AbstractAction{
    /**
     * Null unless the File constructor was used.
     */
    private File file;
    static final long serialVersionUID = 1L;
    
    public EmailWorkflowAction() {
        putValue(AbstractAction.NAME, "Send By Email...");
    }
    
    public EmailWorkflowAction(File file) {
        putValue(AbstractAction.NAME, "Send By Email...");
        this.file = file;
    }
    
    public void actionPerformed(ActionEvent e) {
        PipelineFrame.getPipelineFrame().emailWorkflowAction(file);
    }
}
