/*
 * Removes an annotation GUI from a painter's annotation list and its annotation from the
 * underlying module group, then repaints and refreshes the workflow menu. Undo puts both back. The
 * command keeps the same GUI object, so undo restores that instance rather than building a new
 * one.
 */
package ui.gui.commands;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGroupPainter;

public class DeleteAnnotationCommand implements Command {

    private ModuleGroupPainter moduleGroupPainter;
    private AnnotationGUI annotationGUI;

    public DeleteAnnotationCommand(ModuleGroupPainter mgp, AnnotationGUI _annotationGUI) {
        moduleGroupPainter = mgp;
        annotationGUI = _annotationGUI;
    }

    @Override
    public void execute() {
        // Buttons are removed here, and undo shows them again.
        annotationGUI.removeButtons();
        // The painter's GUI list and the module group's annotations are changed together so that
        // the view and the model stay in step.
        moduleGroupPainter.getAnnotations().remove(annotationGUI);
        moduleGroupPainter.getModuleGroup().removeAnnotation(annotationGUI.getAnnotation());
        moduleGroupPainter.repaint();
        moduleGroupPainter.getWorkflow().updateMenu();
    }

    @Override
    public void undo() {
        // The GUI is appended to the end of the painter's list, so its position in that list can
        // differ from where it was before deletion.
        annotationGUI.showButtons();
        moduleGroupPainter.getAnnotations().add(annotationGUI);
        moduleGroupPainter.getModuleGroup().addAnnotation(annotationGUI.getAnnotation());
        moduleGroupPainter.repaint();
        moduleGroupPainter.getWorkflow().updateMenu();
    }

    @Override
    public String getName() {
        return "Delete Annotation";
    }

    @Override
    public String getUndoName() {
        return "delete annotation";
    }

    @Override
    public String getRedoName() {
        return "delete annotation";
    }

    @Override
    public String toString() {
        return "Delete Annotation\n";
    }
}
