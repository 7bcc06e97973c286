/*
 * Opens an edit dialog for the selected annotation and records the change as a
 * ModifyAnnotationCommand. It copies the annotation before the dialog and picks the text or image
 * dialog by the annotation's type. If the dialog reports a change, it builds the command from the
 * before and after copies, refreshes the annotation view, repaints and marks the workflow
 * modified.
 */
package ui.gui.actions;

import data.Annotation;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import ui.gui.AnnotationGUI;
import ui.gui.PipelineFrame;
import ui.gui.commands.ModifyAnnotationCommand;
import ui.gui.dialogs.EditAnnotationDialog;
import ui.gui.dialogs.EditImageAnnotationDialog;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

public class EditAnnotationAction extends AbstractAction{

    static final long serialVersionUID = 1L;
    
    public EditAnnotationAction() {
        putValue(AbstractAction.NAME, "Edit Annotation...");
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
        AnnotationGUI selectedAnnotation = currMGP.getSelectedAnnotation();
        // The copy is taken before the dialog gets the live annotation, so it keeps the state from
        // before the edit for the command.
        Annotation original = selectedAnnotation.getAnnotation().clone();
        boolean modified = false;
        
        // Every annotation that is not text goes to the image dialog.
        if (selectedAnnotation.getAnnotation().isTypeText())
            modified = new EditAnnotationDialog(selectedAnnotation.getAnnotation()).showDialog();
        else
            modified = new EditImageAnnotationDialog(selectedAnnotation.getAnnotation()).showDialog();
        
        if (modified) {
            // A second clone gives the command its own after-edit object rather than the live
            // annotation.
            ModifyAnnotationCommand mac = new ModifyAnnotationCommand(selectedAnnotation, original, selectedAnnotation.getAnnotation().clone());
            workflow.getCommandManager().addCommand(mac);
            selectedAnnotation.updateAnnotation();
            currMGP.repaint();
            workflow.setModified(true);
        }
        
    }

}
