/*
 * Collapses every annotation in a module group painter and asks the painter of each nested module
 * group to collapse its own annotations. Undo expands them all the same way. No earlier expanded
 * state is recorded, so undo expands every annotation, including any that were already collapsed.
 */
package ui.gui.commands;

import data.Annotation;

import java.util.List;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupGUI;
import ui.gui.module.ModuleGroupPainter;

public class CollapseAnnotationsCommand implements Command {

    private ModuleGroupPainter moduleGroupPainter;

    public CollapseAnnotationsCommand(ModuleGroupPainter moduleGroupPainter) {

        this.moduleGroupPainter = moduleGroupPainter;
    }

    @Override
    public void execute() {
        // The expanded flag is set on the annotation data first, and the GUI is then updated to
        // match it.
        List<AnnotationGUI> annotationGUIs = moduleGroupPainter.getAnnotations();
        for(AnnotationGUI annotationGUI : annotationGUIs) {
            Annotation annotation = annotationGUI.getAnnotation();
            annotation.setExpanded(false);

            annotationGUI.update();
        }

        List<ModuleGUI> moduleGUIs = moduleGroupPainter.getModuleGUIs();

        // Only module GUIs that are module groups have a nested painter; how far the change goes
        // below that level is left to collapseOrExpandAnnotations.
        for(ModuleGUI m : moduleGUIs) {
            if(m instanceof ModuleGroupGUI){
                ModuleGroupPainter nestedGroupPainter= m.getModuleGroupPainter();
                nestedGroupPainter.collapseOrExpandAnnotations(false);
            }
        }

        moduleGroupPainter.repaint();
    }

    @Override
    public void undo() {
        List<AnnotationGUI> annotationGUIs = moduleGroupPainter.getAnnotations();
        for(AnnotationGUI annotationGUI : annotationGUIs) {
            Annotation annotation = annotationGUI.getAnnotation();
            annotation.setExpanded(true);

            annotationGUI.update();
        }

        List<ModuleGUI> moduleGUIs = moduleGroupPainter.getModuleGUIs();

        // Mirrors execute with true, so the annotations of nested groups are expanded as well.
        for(ModuleGUI m : moduleGUIs) {
            if(m instanceof ModuleGroupGUI){
                ModuleGroupPainter nestedGroupPainter= m.getModuleGroupPainter();
                nestedGroupPainter.collapseOrExpandAnnotations(true);
            }
        }

        moduleGroupPainter.repaint();
    }

    @Override
    public String getName() {
        return "Collapse annotations";
    }

    @Override
    public String getUndoName() {
        return "expand annotations";
    }

    @Override
    public String getRedoName() {
        return "collapse annotations";
    }
}
