/*
 * Lets the user type a new value for one secret variable and applies it as a command on a row of
 * the variables table. The constructor needs a non-null variable and table model and keeps the row
 * index, which goes unchanged to EditVariableValueCommand; the password field starts with the
 * current raw value. OK builds a command only when the typed value differs from that raw value,
 * then hands it to the current workflow's command manager or, with no workflow, runs it directly.
 * Cancel and Escape close without changing anything.
 */
package ui.gui.dialogs;

import data.Variable;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.commands.EditVariableValueCommand;
import ui.gui.table.VariablesTableModel;
import ui.gui.workflow.WorkflowGUI;

/**
 * Enters the value of a secret variable. The value is typed into a password field and never
 * shown; the table keeps showing it masked. The change is undoable.
 */
public class EnterVariableValueDialog extends JDialog {

    private Variable variable;
    private VariablesTableModel tableModel;
    /**
     * Row of the variable in tableModel; the command edits the table at this row.
     */
    private int row;

    public EnterVariableValueDialog(Variable var, VariablesTableModel tableModel, int row) {
        super(PipelineFrame.getPipelineFrame(), true);
        if (var == null || tableModel == null)
            throw new NullPointerException("Null parameter passed to EnterVariableValueDialog constructor");
        variable = var;
        this.tableModel = tableModel;
        this.row = row;

        initComponents();
        initLayout();
        initListeners();
        // Centred over the main frame's variables dialog rather than the frame itself.
        setLocationRelativeTo(PipelineFrame.getPipelineFrame().getVariablesDialog());
    }

    public void showDialog() {
        setVisible(true);
    }

    private void initComponents() {
        setTitle("Enter Value");
        panel = new JPanel();
        titleLabel = ComponentFactory.label("Enter the value of the secret variable.");
        Font font = titleLabel.getFont();
        titleLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        nameLabel = ComponentFactory.label(variable.getName() + ":  ");
        valueField = ComponentFactory.passwordfield(20);
        // Pre-filled with the current value, so OK without typing leaves the variable as it is.
        valueField.setText(variable.getRawValue());
        okButton = ComponentFactory.button("OK");
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);
        panel.add(titleLabel);
        panel.add(nameLabel);
        panel.add(valueField);
        panel.add(okButton);
        panel.add(cancelButton);

        layout.putConstraint(north, titleLabel, panelMargin, north, panel);
        layout.putConstraint(west, titleLabel, panelMargin, west, panel);
        layout.putConstraint(north, valueField, vDist, south, titleLabel);
        layout.putConstraint(west, nameLabel, panelMargin, west, panel);
        // The name label is 2 pixels below the field's top, and the field starts dist pixels right
        // of the label.
        layout.putConstraint(north, nameLabel, 2, north, valueField);
        layout.putConstraint(west, valueField, dist, east, nameLabel);
        layout.putConstraint(north, okButton, vDist, south, valueField);
        layout.putConstraint(north, cancelButton, vDist, south, valueField);
        // On Windows Cancel is rightmost with OK to its left; elsewhere OK is rightmost.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, valueField);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, valueField);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        // The field's east edge sets both the buttons' right edge and the panel's width.
        layout.putConstraint(east, panel, panelMargin, east, valueField);
        // Enter in the password field presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void initListeners() {
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        dispose();
                    }
                }
            });
        }
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
    }

    /**
     * The value goes through the workflow's command manager, like an edit made in the table.
     */
    private void okButtonAction() {
        // getPassword returns a char array; it is turned into a String to compare with the raw
        // value and to pass to the command.
        String value = new String(valueField.getPassword());
        // An unchanged value creates no command, so nothing is added to the workflow's command
        // manager.
        if (!value.equals(variable.getRawValue())) {
            WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
            EditVariableValueCommand command = new EditVariableValueCommand(tableModel, row, value);
            // With a current workflow the command goes to its command manager; without one,
            // execute is called here so the edit still reaches the table.
            if (workflow != null) {
                workflow.getCommandManager().addCommand(command);
            } else {
                command.execute();
            }
        }
        dispose();
    }

    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JPanel panel;
    private SpringLayout layout;
    private JLabel titleLabel, nameLabel;
    private JPasswordField valueField;
    private JButton okButton, cancelButton;

    static final long serialVersionUID = 1L;
}
