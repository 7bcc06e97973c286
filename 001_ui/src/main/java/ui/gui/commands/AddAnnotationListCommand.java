/*
 * Undoable addition of a batch of annotations, which then become the selection. The selection
 * current at construction is saved so undo can restore it. execute must run before undo, because
 * undo walks the wrappers that execute got back from the painter.
 */
package ui.gui.commands;

import data.Annotation;

import java.util.List;
import java.util.Set;

import ui.common.Command;
import ui.gui.AnnotationGUI;
import ui.gui.module.ModuleGroupPainter;

/**
 * An undoable edit for adding a list of Annotations
 *
 */
public class AddAnnotationListCommand implements Command {

    private ModuleGroupPainter mgp;
    private List<Annotation> annotations;
    private List<AnnotationGUI> added_annotations;
    private Set<AnnotationGUI> previously_selected;

    public AddAnnotationListCommand(ModuleGroupPainter mgp, List<Annotation> annotations) {
        this.mgp = mgp;
        this.annotations = annotations;
        // Captured at construction, before execute changes the selection.
        previously_selected = mgp.getSelectedAnnotations();
    }

    public void execute() {
        //redo adds the annotations back to the workflow
        added_annotations = mgp.addAnnotations(annotations);
        mgp.setSelectedAnnotations(added_annotations);
        mgp.repaint();
    }

    public void undo() {
        //deletes the annotations from the workflow
        for (AnnotationGUI a : added_annotations) {
            // Each removal goes through a DeleteAnnotationCommand that is run directly and not
            // recorded.
            Command dac = new DeleteAnnotationCommand(mgp, a);
            dac.execute();
        }
        mgp.setSelectedAnnotations(previously_selected);
    }

    public String getName() {
        return "Add Annotations";
    }

    public String getUndoName() {
        // The count comes from the requested list, so three annotations give "add 3 annotations".
        return "add " + annotations.size() + " annotations";
    }

    public String getRedoName() {
        return "add " + annotations.size() + " annotations";
    }

    @Override
    public String toString() {
        return "Add Annotations\n";
    }
}
