/*
 * Collects a value for each variable of a given set and writes them all back only when none is
 * left blank. The constructor sorts the variables with Variable.ORDER_SORT and builds one field
 * per variable, pre-filled with its raw value, into an insertion-ordered map, so layout, checking
 * and storing all follow that same order. initLayout pairs each field with a right-aligned name
 * label, and initListeners sends OK to okButtonAction and Cancel or Escape to cancelButtonAction.
 * showDialog blocks on the modal dialog and returns true only after an OK that passed the check.
 */
package ui.gui.dialogs;

import data.Variable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.workflow.WorkflowGUI;

/**
 * Asks for the values of the required variables before a run. Every field must be filled: OK with
 * an empty field is refused with a message and the dialog stays open. Secret variables get a
 * password field.
 */
public class EnterRequiredVariablesDialog extends JDialog {

    private boolean modified;
    /**
     * A LinkedHashMap, so keySet and values both iterate in the sorted order; initLayout relies on
     * them lining up index for index.
     */
    private Map<Variable, JTextField> fields;

    public EnterRequiredVariablesDialog(Set<Variable> variables) {
        super(PipelineFrame.getPipelineFrame(), true);
        if (variables == null)
            throw new NullPointerException("Null parameter passed to EnterRequiredVariablesDialog constructor");

        // Copying the set into a list gives it a fixed order; the sort decides the top-to-bottom
        // order of the rows.
        List<Variable> sorted = new ArrayList<Variable>(variables);
        Collections.sort(sorted, Variable.ORDER_SORT);
        fields = new LinkedHashMap<Variable, JTextField>();
        for (Variable v : sorted) {
            // The password field is typed as JTextField here, so both kinds share the map and the
            // getText calls in okButtonAction.
            JTextField field = v.isSecret() ? ComponentFactory.passwordfield(20) : ComponentFactory.textfield(20);
            field.setText(v.getRawValue());
            field.setName(v.getName());
            fields.put(v, field);
        }
        modified = false;

        initComponents();
        initLayout();
        initListeners();
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * @return true if every variable was given a value, false if the dialog was cancelled.
     */
    public boolean showDialog() {
        setVisible(true);
        return modified;
    }

    private void initComponents() {
        setTitle("Required Variables");
        panel = new JPanel();
        titleLabel = ComponentFactory.label("Please enter the values of the required variables.");
        Font font = titleLabel.getFont();
        titleLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        // A single space rather than empty text, so the label keeps the height of one line before
        // any message is shown.
        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);
        okButton = ComponentFactory.button("OK");
        okButton.setName("okButton");
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);

        panel.add(titleLabel);
        layout.putConstraint(north, titleLabel, panelMargin, north, panel);
        layout.putConstraint(west, titleLabel, panelMargin, west, panel);

        // Names in a column on the left, fields lined up on their right.
        int labelWidth = 0;
        List<JLabel> labels = new ArrayList<JLabel>();
        for (Variable v : fields.keySet()) {
            JLabel label = ComponentFactory.label(v.getName() + ":");
            labels.add(label);
            // The widest label decides where every field starts, so all fields share one left
            // edge: with labels 40 and 65 pixels wide, each field begins at 20 + 65 + 5 = 90
            // pixels.
            labelWidth = Math.max(labelWidth, label.getPreferredSize().width);
        }
        Component above = titleLabel;
        int i = 0;
        JTextField last = null;
        // values() walks the map in the same order keySet did above, so labels.get(i) is the name
        // of this field.
        for (JTextField field : fields.values()) {
            JLabel label = labels.get(i++);
            panel.add(label);
            panel.add(field);
            layout.putConstraint(north, field, vDist, south, above);
            layout.putConstraint(west, field, panelMargin + labelWidth + dist, west, panel);
            // The label sits 2 pixels below the field's top and ends dist pixels left of it, which
            // right-aligns the names against the fields.
            layout.putConstraint(north, label, 2, north, field);
            layout.putConstraint(east, label, -dist, west, field);
            above = field;
            last = field;
        }

        panel.add(errorLabel);
        panel.add(okButton);
        panel.add(cancelButton);
        layout.putConstraint(north, errorLabel, vDist, south, above);
        layout.putConstraint(west, errorLabel, panelMargin, west, panel);
        layout.putConstraint(north, okButton, vDist, south, errorLabel);
        layout.putConstraint(north, cancelButton, vDist, south, errorLabel);
        // With no variables there is no field, so the buttons and the panel's east edge fall back
        // to the title label.
        Component right = last != null ? last : titleLabel;
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, right);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, right);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, right);
        // Enter in any field presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void initListeners() {
        // Escape on any panel component cancels, exactly as the Cancel button does.
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        cancelButtonAction();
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
                cancelButtonAction();
            }
        });
    }

    /**
     * An empty field stops here: nothing is stored, the message names the variable and the
     * dialog stays open. Otherwise every value is stored and the dialog closes.
     */
    private void okButtonAction() {
        // The first pass only checks, so a blank field leaves every variable untouched; just the
        // first blank field in sorted order is named and focused. A field of only spaces counts as
        // blank, but a value that passes is stored as typed, spaces included.
        for (Map.Entry<Variable, JTextField> entry : fields.entrySet()) {
            if (entry.getValue().getText().trim().length() == 0) {
                errorLabel.setText("Please enter a value for " + entry.getKey().getName() + ".");
                entry.getValue().requestFocusInWindow();
                // Resizes the dialog so the longer message fits.
                pack();
                return;
            }
        }

        for (Map.Entry<Variable, JTextField> entry : fields.entrySet()) {
            entry.getKey().setValue(entry.getValue().getText());
        }
        // Marks the current workflow as modified; skipped when there is no main frame or no
        // current workflow.
        PipelineFrame mainFrame = PipelineFrame.getPipelineFrame();
        WorkflowGUI workflow = mainFrame == null ? null : mainFrame.getWorkflowArea().getCurrentWorkflow();
        if (workflow != null) {
            workflow.setModified(true);
        }
        modified = true;
        dispose();
    }

    private void cancelButtonAction() {
        // showDialog returns this false after Cancel or Escape.
        modified = false;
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
    private JLabel titleLabel, errorLabel;
    private JButton okButton, cancelButton;

    static final long serialVersionUID = 1L;
}
