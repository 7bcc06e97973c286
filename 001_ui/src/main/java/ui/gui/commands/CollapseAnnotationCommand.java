/*
 * Collapses the annotation under the mouse in a module group painter and records that annotation
 * on the painter. Undo then expands the same annotation even if the hover has moved by then. Both
 * directions refresh the annotation GUI, show its buttons and repaint.
 */
package ui.gui.commands;

import data.Annotation;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGroupPainter;

public class CollapseAnnotationCommand implements Command {

    private ModuleGroupPainter moduleGroupPainter;

    public CollapseAnnotationCommand(ModuleGroupPainter moduleGroupPainter) {

        this.moduleGroupPainter = moduleGroupPainter;
    }

    @Override
    public void execute() {
        AnnotationGUI annotationGUI = moduleGroupPainter.getHoveredAnnotation();
        // Stored before the change because undo reads this painter field, not the current hover;
        // an annotation must be hovered, since its result is used without a null check.
        moduleGroupPainter.setLastExpandedOrCollapsedAnnotation(annotationGUI);

        Annotation annotation = annotationGUI.getAnnotation();
        annotation.setExpanded(false);

        annotationGUI.update();
        annotationGUI.showButtons();
        moduleGroupPainter.repaint();
    }

    @Override
    public void undo() {
        AnnotationGUI annotationGUI = moduleGroupPainter.getLastExpandedOrCollapsedAnnotation();
        Annotation annotation = annotationGUI.getAnnotation();
        annotation.setExpanded(true);

        annotationGUI.update();
        annotationGUI.showButtons();
        moduleGroupPainter.repaint();
    }

    @Override
    public String getName() {
        return "Collapse annotation";
    }

    @Override
    public String getUndoName() {
        return "expand annotation";
    }

    @Override
    public String getRedoName() {
        return "collapse annotation";
    }
}
