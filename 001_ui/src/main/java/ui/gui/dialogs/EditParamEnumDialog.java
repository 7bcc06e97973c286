/*
 * Modal dialog for choosing the values of one enumerated parameter. A cardinality of -1 gives a
 * multi-select list; any other cardinality gives that many combo boxes, at least one, each
 * offering "(none)" before the enumerations. The constructor builds the widgets, lays them out,
 * wires the listeners and then runs populateData to mark the parameter's current values. OK
 * collects the chosen strings, replaces the parameter's values with new Variables and sets the
 * flag that showDialog returns.
 */
package ui.gui.dialogs;

import data.Variable;
import data.parameter.Parameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

/**
 * Chooses the values of an enumerated parameter among its enumerations: one combo box per value
 * for a fixed cardinality, or a list with any number of selected entries for an unbounded one. A
 * combo box left at "(none)" gives no value.
 */
public class EditParamEnumDialog extends JDialog {

    /**
     * Placeholder item placed first in every combo box; OK turns it into no value.
     */
    private static final String NONE = "(none)";

    private Parameter param;
    private boolean modified;
    /**
     * Read once in the constructor. It decides which widgets exist: exactly one of valueList and
     * valueComboBoxes is created.
     */
    private int cardinality;

    public EditParamEnumDialog(Parameter param) {
        super(PipelineFrame.getPipelineFrame(), true);
        if (param == null)
            throw new NullPointerException("Null parameter passed to EditParamEnumDialog constructor");
        this.param = param;
        cardinality = param.getCardinality();
        modified = false;

        initComponents();
        initLayout();
        initListeners();
        populateData();
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * @return true if OK stored the values, false if the dialog was cancelled.
     */
    public boolean showDialog() {
        setVisible(true);
        return modified;
    }

    /**
     * Null enumerations become an empty array, giving an empty list, or boxes that hold only
     * "(none)".
     */
    private String[] enumerations() {
        String[] e = param.getEnumerations();
        return e == null ? new String[0] : e;
    }

    private void initComponents() {
        setTitle("Edit Values");
        panel = new JPanel();
        titleLabel = ComponentFactory.label(param.getName());
        Font font = titleLabel.getFont();
        titleLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));

        // -1 means any number of values.
        if (cardinality == -1) {
            valueList = new JList<String>(enumerations());
            valueList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            listScrollPane = new JScrollPane(valueList);
            listScrollPane.setPreferredSize(new Dimension(260, 160));
        } else {
            // Math.max keeps at least one box. Cardinality 3 gives three boxes, while 0 gives one.
            valueComboBoxes = new JComboBox[Math.max(cardinality, 1)];
            for (int i = 0; i < valueComboBoxes.length; i++) {
                valueComboBoxes[i] = ComponentFactory.combobox();
                valueComboBoxes[i].addItem(NONE);
                for (String s : enumerations()) {
                    valueComboBoxes[i].addItem(s);
                }
            }
        }
        okButton = ComponentFactory.button("OK");
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);
        panel.add(titleLabel);
        layout.putConstraint(north, titleLabel, panelMargin, north, panel);
        layout.putConstraint(west, titleLabel, panelMargin, west, panel);

        Component above = titleLabel;
        Component widest = titleLabel;
        // listScrollPane is non-null only in the -1 case, so this picks the list layout.
        if (listScrollPane != null) {
            panel.add(listScrollPane);
            layout.putConstraint(north, listScrollPane, vDist, south, above);
            layout.putConstraint(west, listScrollPane, panelMargin, west, panel);
            above = listScrollPane;
            widest = listScrollPane;
        } else {
            for (JComboBox box : valueComboBoxes) {
                panel.add(box);
                layout.putConstraint(north, box, vDist, south, above);
                layout.putConstraint(west, box, panelMargin, west, panel);
                above = box;
                // Tracks the widest component so the panel can be sized to fit it.
                if (box.getPreferredSize().width > widest.getPreferredSize().width)
                    widest = box;
            }
        }

        panel.add(okButton);
        panel.add(cancelButton);
        layout.putConstraint(north, okButton, 2 * vDist, south, above);
        layout.putConstraint(north, cancelButton, 2 * vDist, south, above);
        // On Windows OK sits left of Cancel; elsewhere Cancel sits left of OK. Either way the
        // first button starts at the left margin.
        layout.putConstraint(west, Constants.isWindows ? okButton : cancelButton, panelMargin, west, panel);
        layout.putConstraint(west, Constants.isWindows ? cancelButton : okButton, dist,
                east, Constants.isWindows ? okButton : cancelButton);
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        // The content width is the wider of the widest component and the two buttons plus their
        // gap. For example, a widest box of 150 against buttons of 60 + 70 + 5 = 135 gives 150.
        int width = Math.max(widest.getPreferredSize().width,
                okButton.getPreferredSize().width + cancelButton.getPreferredSize().width + dist);
        panel.setPreferredSize(null);
        // The title label's west edge is at the left margin, so adding margin plus width places
        // the panel's east edge to leave an equal margin on the right.
        layout.putConstraint(east, panel, panelMargin + width, west, titleLabel);
        // Enter triggers OK from anywhere in the dialog.
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void initListeners() {
        // Escape closes without storing, so modified stays false.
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

    private void populateData() {
        List<Variable> values = param.getValues();
        if (valueList != null) {
            List<Integer> indices = new LinkedList<Integer>();
            String[] e = enumerations();
            // For each current value, every enumeration equal to its raw value is selected; values
            // not among the enumerations are skipped. With enumerations {a, b, c} and values c, a,
            // the indices are 2 and 0.
            for (Variable v : values) {
                for (int i = 0; i < e.length; i++) {
                    if (e[i].equals(v.getRawValue()))
                        indices.add(i);
                }
            }
            int[] selected = new int[indices.size()];
            for (int i = 0; i < selected.length; i++)
                selected[i] = indices.get(i);
            valueList.setSelectedIndices(selected);
        } else {
            int i = 0;
            for (Variable v : values) {
                // Values beyond the number of boxes are not shown, and OK then stores only what
                // the boxes hold.
                if (i == valueComboBoxes.length)
                    break;
                valueComboBoxes[i++].setSelectedItem(v.getRawValue());
            }
        }
    }

    private void okButtonAction() {
        List<Variable> vals = new LinkedList<Variable>();
        List<String> chosen = new LinkedList<String>();
        if (valueList != null) {
            // getSelectedValuesList returns values in list order, not in the order they were
            // clicked.
            chosen.addAll(valueList.getSelectedValuesList());
        } else {
            for (JComboBox box : valueComboBoxes) {
                Object item = box.getSelectedItem();
                // Boxes left at "(none)" give nothing, and duplicates are kept. Boxes "(none)" and
                // "b" give one value; boxes "b" and "b" give two.
                if (item != null && !NONE.equals(item))
                    chosen.add(item.toString());
            }
        }
        for (String s : chosen) {
            // Each value becomes a new Variable owned by the parent module of the parameter's
            // module.
            Variable var = new Variable(param.getModule().getParentModule());
            var.setValue(s);
            vals.add(var);
        }
        // The parameter's values are replaced as a whole; no selection at all stores an empty
        // list.
        param.setValues(vals);
        modified = true;
        dispose();
    }

    /**
     * Pixel spacing: panelMargin around the panel, dist between the buttons, vDist between rows.
     */
    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JPanel panel;
    private SpringLayout layout;
    private JLabel titleLabel;
    private JList<String> valueList;
    private JScrollPane listScrollPane;
    private JComboBox[] valueComboBoxes;
    private JButton okButton, cancelButton;

    static final long serialVersionUID = 1L;
}
