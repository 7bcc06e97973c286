/*
 * Reads the module group's annotation visibility before acting, turns the annotations off through
 * the toggle, and on undo turns them back on only when that reading said they had been shown; each
 * step repaints the painter.
 */
package ui.gui.commands;

import ui.common.Command;
import ui.gui.module.ModuleGroupPainter;

/**
 * Hides the annotations of a painter. Undo shows them again if they were shown before.
 */
public class HideAnnotationsCommand implements Command {

    private ModuleGroupPainter moduleGroupPainter;
    /**
     * Rewritten by every execute, so a redo takes the state at that moment; undo reads it and so
     * must follow an execute.
     */
    private boolean wereVisible;

    public HideAnnotationsCommand(ModuleGroupPainter moduleGroupPainter) {
        if (moduleGroupPainter == null)
            throw new NullPointerException("HideAnnotationsCommand constructor requires a painter.");
        this.moduleGroupPainter = moduleGroupPainter;
    }

    @Override
    public void execute() {
        wereVisible = moduleGroupPainter.getModuleGroup().areAnnotationsVisible();
        // changeAnnotationVisibility toggles, so it is called only while they are shown.
        if (wereVisible)
            moduleGroupPainter.changeAnnotationVisibility();
        moduleGroupPainter.repaint();
    }

    @Override
    public void undo() {
        // The second check keeps the toggle from hiding the annotations again when they became
        // visible by other means after execute ran.
        if (wereVisible && !moduleGroupPainter.getModuleGroup().areAnnotationsVisible())
            moduleGroupPainter.changeAnnotationVisibility();
        moduleGroupPainter.repaint();
    }

    @Override
    public String getName() {
        return "Hide Annotations";
    }

    @Override
    public String getUndoName() {
        return "hide annotations";
    }

    @Override
    public String getRedoName() {
        return "hide annotations";
    }

    @Override
    public String toString() {
        return "Hide Annotations\n";
    }
}
