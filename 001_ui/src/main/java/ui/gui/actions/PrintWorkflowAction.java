/*
 * Prints the current workflow's canvas on a single page. The action builds a PrinterJob whose
 * printable shifts drawing to the page's imageable area and scales the module group painter down
 * to fit. The job runs only after the user confirms the print dialog.
 */
package ui.gui.actions;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

/**
 * Prints the canvas of the current workflow on one page, scaled down to fit when it is larger
 * than the page.
 */
public class PrintWorkflowAction extends AbstractAction {

    static final long serialVersionUID = 1L;

    public PrintWorkflowAction() {
        putValue(AbstractAction.NAME, "Print...");
        putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, GUIManager.MenuShortcutKeyMask));
    }

    public void actionPerformed(ActionEvent e) {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        if (workflow == null)
            return;
        // The painter is captured when the action fires, so the printable draws this canvas even
        // if another workflow becomes current later.
        final ModuleGroupPainter mgp = workflow.getCurrentModuleGroupPainter();

        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(workflow.getTitle() == null ? "Workflow" : workflow.getTitle());
        job.setPrintable(new Printable() {
            public int print(Graphics g, PageFormat pf, int page) {
                // Only page index 0 exists, so the job stops after one page.
                if (page > 0)
                    return NO_SUCH_PAGE;
                Graphics2D g2 = (Graphics2D) g;
                g2.translate(pf.getImageableX(), pf.getImageableY());
                // Scale is the smaller ratio of page to canvas, capped at 1 so small canvases
                // print at their natural size. For example, a 1200x800 canvas on a 468x648 area
                // gives min(0.39, 0.81) = 0.39. Math.max(1, ...) keeps a zero-sized canvas from
                // giving an infinite ratio.
                double scale = Math.min(1.0, Math.min(pf.getImageableWidth() / Math.max(1, mgp.getWidth()),
                        pf.getImageableHeight() / Math.max(1, mgp.getHeight())));
                g2.scale(scale, scale);
                mgp.printAll(g2);
                return PAGE_EXISTS;
            }
        });

        // Cancelling the print dialog prints nothing.
        if (job.printDialog()) {
            try {
                job.print();
            } catch (PrinterException ex) {
                // A printer failure is shown to the user in an error dialog rather than thrown.
                JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(),
                        "The workflow could not be printed:\n" + ex.getMessage(), "Print", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
