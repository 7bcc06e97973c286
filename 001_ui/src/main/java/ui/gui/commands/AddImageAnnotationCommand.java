/*
 * Undoable addition of one image annotation, kept both in the painter's list of AnnotationGUI
 * wrappers and in the module group's annotations. One wrapper, built in the constructor, is added
 * by each execute and removed by undo. Repeated undo and redo therefore act on the same object.
 */
package ui.gui.commands;

import data.Annotation;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * An undoable edit for adding an image annotation
 *
 */
public class AddImageAnnotationCommand implements Command {

    private ModuleGroupPainter mgp;
    private AnnotationGUI imageAnnotationGUI;
    private Annotation imageAnnotation;

    public AddImageAnnotationCommand(ModuleGroupPainter mgp, Annotation imageAnnotation) {
        this.mgp = mgp;
        this.imageAnnotation = imageAnnotation;
        // Creating the wrapper once lets undo remove exactly what execute added.
        imageAnnotationGUI = new AnnotationGUI(imageAnnotation, mgp);
    }

    public void execute() {
        //redo adds the image annotation back to the workflow
        mgp.getAnnotations().add(imageAnnotationGUI);
        // The group model and the painter list change together, so painted and stored annotations
        // stay matched.
        mgp.getModuleGroup().addAnnotation(imageAnnotation);
        mgp.repaint();
    }

    public void undo() {
        //deletes the image annotation from the workflow
        mgp.getAnnotations().remove(imageAnnotationGUI);
        mgp.getModuleGroup().removeAnnotation(imageAnnotation);
        mgp.repaint();
    }

    public String getName() {
        return "Add Image Annotation";
    }

    public String getUndoName() {
        return "add image annotation";
    }

    public String getRedoName() {
        return "add image annotation";
    }

    @Override
    public String toString() {
        return "Add Image Annotation\n";
    }
}
