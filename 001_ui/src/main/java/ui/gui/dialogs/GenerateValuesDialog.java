/*
 * Builds a numbered list of text values from a pattern in a modal dialog and returns it to the
 * caller as one string with a line break after each value. The static showDialog builds the dialog
 * and blocks on setVisible until the dialog is disposed, then reads result. The Generate button
 * passes the pattern and the four spinner values to generate, and stores its text in result only
 * when it is not null. Cancel and Escape close the dialog and leave result as "". The constructor
 * must run initComponents, initLayout and initListeners in that order, because each step uses
 * components the one before it created.
 */
package ui.gui.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;

/**
 * Generates a numbered series of values for a data module from a pattern: each # in the pattern
 * is replaced by the numbers from the first to the last in the given step, padded with zeros to
 * the given width. For example "sub#.img" from 1 to 3 with width 2 gives sub01.img, sub02.img and
 * sub03.img.
 */
public class GenerateValuesDialog extends JDialog {

    /**
     * Stays "" unless okButtonAction stores a generated list, so closing the window by any other
     * route returns "".
     */
    private String result = "";

    private GenerateValuesDialog(JDialog owner) {
        super(owner, true);
        initComponents();
        initLayout();
        initListeners();
        setLocationRelativeTo(owner);
    }

    /**
     * @return the generated values, one per line with a line break after each, or "" if the
     *         dialog was cancelled.
     */
    public static String showDialog(JDialog owner) {
        GenerateValuesDialog dialog = new GenerateValuesDialog(owner);
        // The dialog is modal, so this call blocks until dispose runs; result is read only after
        // that.
        dialog.setVisible(true);
        return dialog.result;
    }

    /**
     * The values for the pattern, one per line. Null if the pattern has no #, or the step does
     * not lead from first to last.
     */
    static String generate(String pattern, int first, int last, int step, int width) {
        // The long product is negative when the step points away from last. For example, first 1,
        // last 10 and step -1 give 9 * -1 = -9, so the method returns null. When first equals last
        // the product is 0 and one value is produced.
        if (pattern == null || !pattern.contains("#") || step == 0 || ((long) last - first) * step < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // The loop test depends on the sign of the step, so a negative step counts down to last
        // inclusive. For example, 10 to 4 with step -3 gives 10, 7 and 4.
        for (int n = first; step > 0 ? n <= last : n >= last; n += step) {
            // Only the digits are padded and the minus sign goes in front afterwards, so width
            // counts digits. For example, -7 with width 3 gives "-007", and with width 1 no
            // padding is added.
            String number = Integer.toString(Math.abs(n));
            while (number.length() < width) {
                number = "0" + number;
            }
            if (n < 0) {
                number = "-" + number;
            }
            // Every # in the pattern takes the same number. For example, "a#b#" with 5 gives
            // "a5b5".
            sb.append(pattern.replace("#", number)).append('\n');
        }
        return sb.toString();
    }

    private void initComponents() {
        setTitle("Generate Values");
        panel = new JPanel();
        patternLabel = ComponentFactory.label("Pattern (# for the number):");
        patternField = ComponentFactory.textfield(28);
        patternField.setName("patternField");
        fromLabel = ComponentFactory.label("From:");
        fromSpinner = ComponentFactory.spinner(new SpinnerNumberModel(1, -1000000, 1000000, 1));
        toLabel = ComponentFactory.label("To:");
        toSpinner = ComponentFactory.spinner(new SpinnerNumberModel(10, -1000000, 1000000, 1));
        stepLabel = ComponentFactory.label("Step:");
        stepSpinner = ComponentFactory.spinner(new SpinnerNumberModel(1, -1000000, 1000000, 1));
        widthLabel = ComponentFactory.label("Digits:");
        // Width starts at 1, which means no zero padding.
        widthSpinner = ComponentFactory.spinner(new SpinnerNumberModel(1, 1, 12, 1));
        // The single space gives the error row its height before any message is shown, so the
        // dialog does not resize when an error appears.
        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);
        okButton = ComponentFactory.button("Generate");
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);
        // All components are added here, before any constraints are set and before initListeners
        // goes through the panel's children.
        for (Component c : new Component[] { patternLabel, patternField, fromLabel, fromSpinner, toLabel, toSpinner,
            stepLabel, stepSpinner, widthLabel, widthSpinner, errorLabel, okButton, cancelButton }) {
            panel.add(c);
        }
        layout.putConstraint(north, patternLabel, panelMargin, north, panel);
        layout.putConstraint(west, patternLabel, panelMargin, west, panel);
        layout.putConstraint(north, patternField, dist, south, patternLabel);
        layout.putConstraint(west, patternField, panelMargin, west, panel);

        Component left = null;
        JLabel[] labels = { fromLabel, toLabel, stepLabel, widthLabel };
        JSpinner[] spinners = { fromSpinner, toSpinner, stepSpinner, widthSpinner };
        for (int i = 0; i < 4; i++) {
            layout.putConstraint(north, spinners[i], vDist, south, patternField);
            // The 3-pixel offset lines up each label's text with the text inside its spinner.
            layout.putConstraint(north, labels[i], 3, north, spinners[i]);
            if (left == null) {
                layout.putConstraint(west, labels[i], panelMargin, west, panel);
            } else {
                layout.putConstraint(west, labels[i], 2 * dist, east, left);
            }
            layout.putConstraint(west, spinners[i], dist, east, labels[i]);
            left = spinners[i];
        }

        layout.putConstraint(north, errorLabel, vDist, south, fromSpinner);
        layout.putConstraint(west, errorLabel, panelMargin, west, panel);
        layout.putConstraint(north, okButton, vDist, south, errorLabel);
        layout.putConstraint(north, cancelButton, vDist, south, errorLabel);
        // The pattern field spans the row of spinners below it.
        layout.putConstraint(east, patternField, 0, east, widthSpinner);
        Component right = widthSpinner;
        // On Windows Cancel is the rightmost button; on other systems Generate is.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, right);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, right);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        // Tying the panel's south and east edges to the last button and the last spinner, plus the
        // margin, lets pack size the dialog to fit its contents.
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, widthSpinner);
        // Enter in the pattern field triggers Generate.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void initListeners() {
        // Only components already in the panel get the Escape listener, so this must run after
        // initLayout.
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        // Escape does not touch result, which still holds "" because only a
                        // successful Generate sets it.
                        dispose();
                    }
                }
            });
        }
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result = "";
                dispose();
            }
        });
    }

    private void okButtonAction() {
        String values = generate(patternField.getText(), (Integer) fromSpinner.getValue(), (Integer) toSpinner.getValue(),
                (Integer) stepSpinner.getValue(), (Integer) widthSpinner.getValue());
        // Generate returns null for a missing #, a step of 0, or a step that points away from
        // last. The message is chosen by whether the pattern contains #, so a step of 0 shows the
        // step message. The dialog stays open so the user can correct the input.
        if (values == null) {
            errorLabel.setText(patternField.getText().contains("#") ? "The step does not lead from the first number to the last."
                    : "The pattern needs a # where the number goes.");
            return;
        }
        result = values;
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
    private JLabel patternLabel, fromLabel, toLabel, stepLabel, widthLabel, errorLabel;
    private JTextField patternField;
    private JSpinner fromSpinner, toSpinner, stepSpinner, widthSpinner;
    private JButton okButton, cancelButton;

    static final long serialVersionUID = 1L;
}
