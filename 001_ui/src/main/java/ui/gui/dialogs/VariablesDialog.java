/*
 * Keeps a Swing dialog's table in step with the variables of the module group currently painted on
 * the workflow canvas. setCurrentModuleGroup rebuilds every row from the group, masking secret
 * values, then refreshes the Remove button and the column widths. refreshVariables and the
 * window-focus listener both go through it. Add and Remove hand a command, built over the shared
 * table model, to the current workflow's command manager instead of editing rows here.
 * currentModuleGroup and boldNames are the state that the buttons, the focus check and the cell
 * renderer share.
 */
package ui.gui.dialogs;

import data.Variable;
import data.module.ModuleGroup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.commands.AddVariableCommand;
import ui.gui.commands.DeleteVariableCommand;
import ui.gui.listeners.VariablesDialogListener;
import ui.gui.listeners.VariablesTableListener;
import ui.gui.table.VariablesTableModel;
import ui.gui.workflow.WorkflowGUI;

/**
 * The variables of the module group shown on the canvas of the current workflow. Every change
 * made in the table goes through the workflow's command manager, so it can be undone.
 */
public class VariablesDialog extends JDialog {

    public VariablesDialog() {
        // Owned by the main frame, which restoreGeometry also uses for centring when no location
        // is stored.
        super(PipelineFrame.getPipelineFrame());

        // Order matters: initLayout adds the components made here, and initListeners wires them.
        // restoreGeometry runs after the pack() in initLayout, so a stored size replaces the
        // packed one.
        initComponents();
        initLayout();
        initListeners();
        restoreGeometry();
    }

    /**
     * Shows the variables of the current workflow's current module group; with no workflow the
     * table is empty.
     */
    public void refreshVariables() {
        setCurrentModuleGroup(shownGroupOfCurrentWorkflow());
    }

    private ModuleGroup shownGroupOfCurrentWorkflow() {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // Null when no workflow is open, which leaves the table empty and Add disabled.
        return workflow == null ? null : workflow.getCurrentModuleGroupPainter().getModuleGroup();
    }

    /**
     * Fills the table with the variables of the module group, in their stored order.
     */
    public void setCurrentModuleGroup(ModuleGroup mg) {
        // The old rows and bold marks belong to the previous group, so both are dropped before
        // refilling, and the info label is cleared too.
        currentModuleGroup = mg;
        boldNames.clear();
        variablesModel.removeAll();
        setInfoLabel("");

        if (mg != null) {
            List<Variable> vars = mg.getAllVariables();
            // Sorts the list the group returned, so the rows follow the orders that
            // setVariableOrders last wrote.
            Collections.sort(vars, Variable.ORDER_SORT);
            for (Variable var : vars) {
                String value = var.getRawValue();
                if (var.isSecret()) {
                    // A secret value is never put in the model. A non-empty one shows as six
                    // asterisks and an empty or null one as an empty cell, so the cell never shows
                    // the secret's length.
                    value = value != null && value.length() > 0 ? "******" : "";
                }
                // Row layout is name, value, description, required, secret, owning group name, and
                // finally the Variable itself. setVariableOrders and removeButtonAction read the
                // Variable back from the COL_VARIABLE column.
                variablesModel.addRow(new Object[] { var.getName(), value, var.getDescription(),
                    var.isRequired(), var.isSecret(), var.getModuleGroup().getName(), var });
            }
        }

        // Add needs a group to add into. Remove's state follows the selection, which the refill
        // has just cleared.
        addButton.setEnabled(mg != null);
        rowSelectionChanged();
        packColumnWidth();
    }

    /**
     * Shows the named variables in bold, for example the ones that a paste just brought in.
     */
    public void boldVariables(List<String> names) {
        // Replaces the set rather than adding to it, and null just clears it. A repaint is enough
        // because the renderer reads boldNames on every paint.
        boldNames.clear();
        if (names != null) {
            boldNames.addAll(names);
        }
        variablesTable.repaint();
    }

    public void setInfoLabel(String text) {
        infoLabel.setText(text);
    }

    /**
     * Remove is only possible while a row is selected.
     */
    public void rowSelectionChanged() {
        removeButton.setEnabled(variablesTable.getSelectedRow() >= 0);
    }

    /**
     * The variables take the order of the table rows, after a row has been dragged.
     */
    public void setVariableOrders() {
        // The row index becomes the order. After a drag that leaves rows A, C, B, those variables
        // get orders 0, 1, 2 in that sequence.
        for (int i = 0; i < variablesModel.getRowCount(); i++) {
            Variable var = (Variable) variablesModel.getValueAt(i, VariablesTableModel.COL_VARIABLE);
            var.setOrder(i);
        }
        // Flags the workflow as modified, so the new order counts as an unsaved change. With no
        // workflow open, only the Variable objects change.
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        if (workflow != null) {
            workflow.setModified(true);
        }
    }

    /**
     * Makes each column as wide as its widest cell or header.
     */
    public void packColumnWidth() {
        for (int col = 0; col < variablesTable.getColumnCount(); col++) {
            TableColumn column = variablesTable.getColumnModel().getColumn(col);
            // Starts from the header's width, rendered with the header's own renderer at row -1.
            int width = variablesTable.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(variablesTable, column.getHeaderValue(), false, false, -1, col)
                    .getPreferredSize().width;
            for (int row = 0; row < variablesTable.getRowCount(); row++) {
                // prepareRenderer goes through BoldNameRenderer for String cells, so bold names
                // are measured at their bold width.
                Component c = variablesTable.prepareRenderer(variablesTable.getCellRenderer(row, col), row, col);
                width = Math.max(width, c.getPreferredSize().width);
            }
            // Ten pixels of padding over the widest measured cell or header.
            column.setPreferredWidth(width + 10);
        }
    }

    private void initComponents() {
        setTitle("Variables");
        panel = new JPanel();

        variablesModel = new VariablesTableModel();
        variablesTable = new JTable(variablesModel);
        // Single selection, because removeButtonAction deletes just the one selected row.
        variablesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        variablesTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        // Only columns whose class is String get the bold renderer. Other column classes keep
        // their default renderers.
        variablesTable.setDefaultRenderer(String.class, new BoldNameRenderer());
        tableScrollPane = new JScrollPane(variablesTable);
        tableScrollPane.setPreferredSize(new Dimension(560, 200));

        addButton = ComponentFactory.button("Add");
        addButton.setName("addVariableButton");
        removeButton = ComponentFactory.button("Remove");
        removeButton.setName("removeVariableButton");
        infoLabel = ComponentFactory.label("");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);

        panel.add(tableScrollPane);
        panel.add(addButton);
        panel.add(removeButton);
        panel.add(infoLabel);

        // The table fills the width between the margins and stretches down to dist above the
        // buttons, which are pinned to the bottom margin. Remove and the info label line up to the
        // right of Add.
        layout.putConstraint(north, tableScrollPane, panelMargin, north, panel);
        layout.putConstraint(west, tableScrollPane, panelMargin, west, panel);
        layout.putConstraint(east, tableScrollPane, -panelMargin, east, panel);
        layout.putConstraint(south, tableScrollPane, -dist, north, addButton);

        layout.putConstraint(south, addButton, -panelMargin, south, panel);
        layout.putConstraint(west, addButton, panelMargin, west, panel);
        layout.putConstraint(north, removeButton, 0, north, addButton);
        layout.putConstraint(west, removeButton, dist, east, addButton);
        // The label is four pixels lower than the top of Add so its text sits roughly level with
        // the button text.
        layout.putConstraint(north, infoLabel, 4, north, addButton);
        layout.putConstraint(west, infoLabel, 2 * dist, east, removeButton);

        Dimension d = tableScrollPane.getPreferredSize();
        int buttonHeight = addButton.getPreferredSize().height;
        // Preferred size is the table plus one button row, the gap and both margins. For example,
        // with button height h it is 584 wide and 200 + h + 5 + 24 high.
        panel.setPreferredSize(new Dimension(d.width + 2 * panelMargin, d.height + buttonHeight + dist + 2 * panelMargin));
        pack();
    }

    private void initListeners() {
        // One listener object serves selection, mouse and drag events, sharing the table and model
        // that this dialog also edits.
        VariablesTableListener tableListener = new VariablesTableListener(this, variablesTable, variablesModel);
        variablesTable.getSelectionModel().addListSelectionListener(tableListener);
        variablesTable.addMouseListener(tableListener);
        variablesTable.addMouseMotionListener(tableListener);

        VariablesDialogListener dialogListener = new VariablesDialogListener(this);
        // Keys are heard on the table as well as on the dialog, since the table holds focus while
        // it is in use.
        addComponentListener(dialogListener);
        variablesTable.addKeyListener(dialogListener);
        addKeyListener(dialogListener);

        // Another workflow or group may have come to the canvas while the dialog was in the
        // background; the table follows it when the dialog is used again.
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                // Reference comparison: only a different group object reloads the table, so an
                // ordinary focus change does not rebuild it.
                if (shownGroupOfCurrentWorkflow() != currentModuleGroup) {
                    refreshVariables();
                }
            }
        });

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addButtonAction();
            }
        });

        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeButtonAction();
            }
        });
    }

    /**
     * Puts the dialog where and as large as it was last time (stored by VariablesDialogListener).
     */
    private void restoreGeometry() {
        // Values are stored as "w,h" and "x,y". The size is applied first, and a missing location
        // falls through to centring on the main frame.
        Userdata userdata = Userdata.getUserdata();
        try {
            String location = userdata.getData("varFrameLocation");
            String size = userdata.getData("varFrameSize");
            if (size != null) {
                String[] wh = size.split(",");
                // A value without a comma throws ArrayIndexOutOfBoundsException, and a non-number
                // throws NumberFormatException. Both are RuntimeExceptions and are caught below.
                setSize(Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()));
            }
            if (location != null) {
                String[] xy = location.split(",");
                setLocation(new Point(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())));
                // Returning here skips the centring. No stored location, or a parse failure, ends
                // in centring, though a size that parsed before the failure stays applied.
                return;
            }
        } catch (RuntimeException e) {
            // A malformed stored value just leaves the default geometry.
        }
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    private void addButtonAction() {
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // There is nothing to add into without an open workflow and a shown group.
        if (workflow == null || currentModuleGroup == null) {
            return;
        }
        // Edits are refused while the workflow runs. The message stays until the next successful
        // edit or table refill clears it.
        if (!workflow.isEditable()) {
            setInfoLabel("The workflow can't be edited while it runs.");
            return;
        }
        // The command is given the table model and the group, so the dialog itself does not touch
        // the rows.
        workflow.getCommandManager().addCommand(new AddVariableCommand(variablesModel, currentModuleGroup));
        setInfoLabel("");
        // The new row may be wider than the current columns.
        packColumnWidth();
    }

    private void removeButtonAction() {
        int row = variablesTable.getSelectedRow();
        WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
        // Needs a selected row. Unlike Add, this does not check currentModuleGroup, because the
        // Variable comes from the row itself.
        if (row < 0 || workflow == null) {
            return;
        }
        if (!workflow.isEditable()) {
            setInfoLabel("The workflow can't be edited while it runs.");
            return;
        }
        // The Variable object in the row, not its name, identifies what to delete.
        Variable var = (Variable) variablesModel.getValueAt(row, VariablesTableModel.COL_VARIABLE);
        workflow.getCommandManager().addCommand(new DeleteVariableCommand(variablesModel, var));
        setInfoLabel("");
        // Re-checks the selection after the command, which may have removed the selected row.
        rowSelectionChanged();
    }

    /**
     * Draws the cells of the variables named in boldNames in bold.
     */
    private class BoldNameRenderer extends DefaultTableCellRenderer {
        static final long serialVersionUID = 1L;

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The view row is passed straight to the model without conversion, so every cell of a
            // row is bold exactly when that row's name is in boldNames.
            Object name = variablesModel.getValueAt(row, VariablesTableModel.COL_NAME);
            Font font = c.getFont();
            // Derived from the component's current font, so only the style changes while the
            // family and size stay.
            c.setFont(boldNames.contains(name) ? font.deriveFont(Font.BOLD) : font.deriveFont(Font.PLAIN));
            return c;
        }
    }

    private JPanel panel;
    private SpringLayout layout;
    private JTable variablesTable;
    private VariablesTableModel variablesModel;
    private JScrollPane tableScrollPane;
    private JButton addButton;
    private JButton removeButton;
    private JLabel infoLabel;

    /**
     * The group whose variables fill the table, or null when no workflow is open. Add and the
     * focus check compare against it.
     */
    private ModuleGroup currentModuleGroup;
    /**
     * Names drawn in bold, matched against the name column on every paint.
     */
    private Set<String> boldNames = new HashSet<String>();

    /**
     * Pixels between the panel edge and its contents. dist is the gap between the table, the
     * buttons and the label.
     */
    private int panelMargin = 12;
    private int dist = 5;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    static final long serialVersionUID = 1L;
}
