/*
 * Undoable addition of one annotation to the module group shown by a ModuleGroupPainter. The
 * wrapper is built once in the constructor, so execute and undo add and remove the very same
 * AnnotationGUI. This keeps the painter's list and the group's data in step.
 */
package ui.gui.commands;

import data.Annotation;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * An undoable edit for adding an Annotation
 *
 */
public class AddAnnotationCommand implements Command {

    private ModuleGroupPainter mgp;
    private Annotation annotation;
    private AnnotationGUI annotationGUI;

    public AddAnnotationCommand(ModuleGroupPainter mgp, Annotation _annotation) {
        this.mgp = mgp;
        annotation = _annotation;
        // Built here rather than in execute, so every redo reuses one wrapper and undo removes
        // that same object.
        annotationGUI = new AnnotationGUI(annotation, mgp);

    }

    public void execute() {
        //redo adds the annotation back to the workflow
        mgp.getAnnotations().add(annotationGUI);
        // The painter's view list and the group's model change together, and undo reverses both.
        mgp.getModuleGroup().addAnnotation(annotation);
        mgp.repaint();
    }

    public void undo() {
        //deletes the annotation from the workflow
        mgp.getAnnotations().remove(annotationGUI);
        mgp.getModuleGroup().removeAnnotation(annotation);
        mgp.repaint();
    }

    public String getName() {
        return "Add Annotation";
    }

    public String getUndoName() {
        return "add annotation";
    }

    public String getRedoName() {
        return "add annotation";
    }

    @Override
    public String toString(){
        return "Add Annotation\n";
    }
}
