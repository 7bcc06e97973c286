package ui.gui.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import server.terminal.gui.panels.WorkflowPanel;

/**
 * Table cell renderer for OS X. Rows alternate between white and a light blue, as in native OS X
 * tables, and cells get a small inner margin. Built with a WorkflowPanel, the renderer paints
 * overtime workflows yellow, as the panel's own renderer does on other platforms.
 */
public class OSXTableCellRenderer extends DefaultTableCellRenderer {

    private static final Color EVEN_ROW_COLOR = Color.WHITE;
    private static final Color ODD_ROW_COLOR = new Color(237, 243, 254);

    private WorkflowPanel workflowPanel;

    static final long serialVersionUID = 1L;

    public OSXTableCellRenderer() {
        super();
    }

    public OSXTableCellRenderer(WorkflowPanel workflowPanel) {
        this();
        this.workflowPanel = workflowPanel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

        if (workflowPanel != null && workflowPanel.isWorkflowOvertime(value)) {
            c.setBackground(isSelected ? Color.YELLOW.darker() : Color.YELLOW);
        } else if (isSelected) {
            c.setBackground(table.getSelectionBackground());
        } else {
            c.setBackground(row % 2 == 0 ? EVEN_ROW_COLOR : ODD_ROW_COLOR);
        }
        return c;
    }
}
