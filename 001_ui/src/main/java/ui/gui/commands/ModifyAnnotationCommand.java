package ui.gui.commands;

import data.Annotation;

import ui.common.Command;
import ui.gui.AnnotationGUI;

/**
 * Records an edit of an annotation as two frozen copies, before and after. Execute writes the
 * later copy into the annotation, undo the earlier one.
 */
public class ModifyAnnotationCommand implements Command {

    private AnnotationGUI annotationGUI;
    private Annotation before;
    private Annotation after;

    public ModifyAnnotationCommand(AnnotationGUI annotationGUI, Annotation before, Object after) {
        if (annotationGUI == null || before == null || after == null)
            throw new NullPointerException("ModifyAnnotationCommand constructor requires non-null arguments.");
        this.annotationGUI = annotationGUI;
        this.before = before;
        this.after = (Annotation) after;
    }

    @Override
    public void execute() {
        copy(after, annotationGUI.getAnnotation());
        annotationGUI.updateAnnotation();
    }

    @Override
    public void undo() {
        copy(before, annotationGUI.getAnnotation());
        annotationGUI.updateAnnotation();
    }

    /**
     * Copies everything an edit dialog can change; the position is left alone. The type goes
     * last, as setEncodedImage makes the annotation an image.
     */
    private static void copy(Annotation from, Annotation to) {
        to.setText(from.getText());
        to.setBackground(from.getBackground());
        to.setEncodedImage(from.getEncodedImage(), from.getWidth(), from.getHeight());
        to.setExpanded(from.isExpanded());
        to.setType(from.getType());
    }

    @Override
    public String getName() {
        return "Modify Annotation";
    }

    @Override
    public String getUndoName() {
        return "modify annotation";
    }

    @Override
    public String getRedoName() {
        return "modify annotation";
    }

    @Override
    public String toString() {
        return "Modify Annotation\n";
    }
}
