/*
 * Edits the condition source code of a conditional module together with its concrete inputs, which
 * are shown as table rows. The constructor builds the widgets, lays them out and attaches
 * listeners before it fills them from the module, because populateData needs the text area and the
 * table model to exist. Nothing reaches the module until okEditAction runs, and the dialog calls
 * it only after preOkEditAction has ended any open cell edit and accepted non-blank code.
 * okEditAction then walks the table rows from top to bottom and writes each row's name, required
 * flag and row index back onto the parameter object stored in that row.
 */
package ui.gui.panels;

import data.module.ConditionalModule;
import data.parameter.ConcreteParameter;
import data.parameter.Parameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.FontManager;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.listeners.ModuleParamTableListener;
import ui.gui.table.ConditionalParameterTableModel2;

/**
 * The Conditions tab of a conditional module: the conditions as source code (see
 * programming.Parser), with the module's inputs listed beside it. A double click on an input puts
 * its ID into the code at the caret. Rows can be dragged into another order, which becomes the
 * order of the inputs. The module needs at least one condition.
 */
public class EditConditionsPanel extends JPanel implements ModuleEditor {

    /**
     * The module being edited; only okEditAction writes to it.
     */
    private ConditionalModule module;
    /**
     * The layout handed in by the dialog; every placement made in initLayout is a constraint on
     * it.
     */
    private SpringLayout layout;

    public EditConditionsPanel(EditModuleDialog owner, ConditionalModule module, SpringLayout layout) {
        this.module = module;
        this.layout = layout;
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    private void populateData() {
        sourceArea.setText(module.getSourceCode());
        // Clears the rows of an earlier fill, so calling this again does not list the inputs
        // twice.
        while (inputsModel.getRowCount() > 0) {
            inputsModel.removeRow(0);
        }
        for (Parameter p : module.getInputs()) {
            // Only concrete parameters get a row, which is what lets okEditAction cast the stored
            // parameter back to ConcreteParameter.
            if (p instanceof ConcreteParameter) {
                // The parameter object itself is kept in the row, so okEditAction can write the
                // edits back to that same object.
                inputsModel.addRow(new Object[] { p.getName(), p.getID(), p.isRequired(), p, p });
            }
        }
    }

    private void initComponents() {
        sourceLabel = ComponentFactory.label("Conditions:");
        sourceArea = ComponentFactory.textarea();
        // A fixed-width font for the code.
        sourceArea.setFont(FontManager.getInstance().getFont("Courier", Font.PLAIN, 12));
        sourceArea.setLineWrap(true);
        sourceScrollPane = new JScrollPane(sourceArea);
        sourceScrollPane.setPreferredSize(new Dimension(320, 220));
        inputsLabel = ComponentFactory.label("Inputs (double click to insert):");
        inputsModel = new ConditionalParameterTableModel2();
        inputsTable = new JTable(inputsModel);
        inputsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        inputsScrollPane = new JScrollPane(inputsTable);
        inputsScrollPane.setPreferredSize(new Dimension(220, 220));
        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);
    }

    private void initLayout() {
        setLayout(layout);
        add(sourceLabel);
        add(sourceScrollPane);
        add(inputsLabel);
        add(inputsScrollPane);
        add(errorLabel);
        layout.putConstraint(north, sourceLabel, panelMargin, north, this);
        layout.putConstraint(west, sourceLabel, panelMargin, west, this);
        layout.putConstraint(north, sourceScrollPane, dist, south, sourceLabel);
        layout.putConstraint(west, sourceScrollPane, panelMargin, west, this);
        // The code pane stretches from the left margin to twice dist short of the inputs pane, so
        // it takes whatever width the inputs pane leaves.
        layout.putConstraint(east, sourceScrollPane, -2 * dist, west, inputsScrollPane);
        layout.putConstraint(south, sourceScrollPane, -vDist, north, errorLabel);
        layout.putConstraint(north, inputsLabel, panelMargin, north, this);
        layout.putConstraint(west, inputsLabel, 0, west, inputsScrollPane);
        layout.putConstraint(north, inputsScrollPane, dist, south, inputsLabel);
        layout.putConstraint(east, inputsScrollPane, -panelMargin, east, this);
        // Both panes end at the same height, just above the error label, which is anchored to the
        // panel's bottom.
        layout.putConstraint(south, inputsScrollPane, 0, south, sourceScrollPane);
        layout.putConstraint(west, errorLabel, panelMargin, west, this);
        layout.putConstraint(south, errorLabel, -panelMargin, south, this);
    }

    private void initListeners() {
        // One listener serves the table's selection, click and drag events.
        ModuleParamTableListener listener = new ModuleParamTableListener(inputsTable, inputsModel, this);
        inputsTable.getSelectionModel().addListSelectionListener(listener);
        inputsTable.addMouseListener(listener);
        inputsTable.addMouseMotionListener(listener);
        inputsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = inputsTable.rowAtPoint(e.getPoint());
                // rowAtPoint gives -1 for a click below the last row, so such double clicks are
                // ignored.
                if (e.getClickCount() == 2 && row >= 0) {
                    // The ID cell's text goes in at the caret, so with the caret at offset 4 the
                    // ID starts at offset 4; focus then returns to the code so typing can go on.
                    sourceArea.insert((String) inputsModel.getValueAt(row, ConditionalParameterTableModel2.COLUMN_ID),
                            sourceArea.getCaretPosition());
                    sourceArea.requestFocusInWindow();
                }
            }
        });
    }

    public boolean preOkEditAction() {
        // Ends an open cell edit, so a value still being typed is in the model before okEditAction
        // reads it.
        if (inputsTable.isEditing())
            inputsTable.getCellEditor().stopCellEditing();
        // Code made only of spaces or newlines counts as no condition.
        if (sourceArea.getText().trim().length() == 0) {
            errorLabel.setText("Please enter at least one condition.");
            return false;
        }
        // Resets to a single space, as set at creation, rather than to empty text.
        errorLabel.setText(" ");
        return true;
    }

    /**
     * Stores the code, and the names, required flags and order of the inputs as the table shows
     * them.
     */
    public void okEditAction() {
        module.setSourceCode(sourceArea.getText());
        for (int i = 0; i < inputsModel.getRowCount(); i++) {
            ConcreteParameter p = (ConcreteParameter) inputsModel.getValueAt(i, ConditionalParameterTableModel2.COLUMN_ORIG);
            // A name that is blank after trimming keeps the parameter's old name.
            String name = ((String) inputsModel.getValueAt(i, ConditionalParameterTableModel2.COLUMN_NAME)).trim();
            if (name.length() > 0) {
                p.setName(name);
            }
            p.setRequired((Boolean) inputsModel.getValueAt(i, ConditionalParameterTableModel2.COLUMN_REQUIRED));
            // The row index becomes the order, so three rows get 0, 1 and 2 in the order they are
            // shown.
            p.setOrder(i);
        }
    }

    public void cancelEditAction() {
    }

    /**
     * The Parameters tab may have added or renamed inputs since this tab was built, but those
     * reach the module only on OK; the list shows the module as it stands.
     */
    public void tabActivated() {
        sourceArea.requestFocusInWindow();
    }

    /**
     * Spacing in pixels: the margin to the panel edges, the gap between a label and its pane, and
     * the gap above the error label.
     */
    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JLabel sourceLabel, inputsLabel, errorLabel;
    private JTextArea sourceArea;
    private JScrollPane sourceScrollPane, inputsScrollPane;
    private ConditionalParameterTableModel2 inputsModel;
    private JTable inputsTable;

    static final long serialVersionUID = 1L;
}
