/*
 * Lets the user build the list of values of one file or directory parameter and writes them back
 * to it on OK. The constructor takes a non-null parameter, builds the widgets, lays them out and
 * wires the listeners, and only then loads the parameter's current raw values into the list model.
 * Browse, Add and Remove change only that list model; nothing reaches the parameter until OK turns
 * every entry into a new Variable and replaces the parameter's values in one call. showDialog
 * blocks because the dialog is modal, then reports through the modified flag whether OK ran;
 * Cancel and Escape only dispose, leaving it false.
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
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.EditParameterValue;
import ui.gui.PipelineFrame;

/**
 * Edits the values of a file or directory parameter that takes any number of them. Local files
 * are chosen with a file chooser and stored as pipeline://localhost/ URLs; a path or URL can
 * also be typed in. Each value is one entry of the list.
 */
public class EditParamIDFDialog extends JDialog {

    /**
     * The parameter being edited; never null after construction, and only okButtonAction writes to
     * it.
     */
    private Parameter param;
    /**
     * Set to true only by okButtonAction and read by showDialog once the modal dialog has closed.
     */
    private boolean modified;

    public EditParamIDFDialog(Parameter param) {
        // Modal and owned by the main frame, so setVisible in showDialog does not return until the
        // dialog is disposed.
        super(PipelineFrame.getPipelineFrame(), true);
        if (param == null)
            throw new NullPointerException("Null parameter passed to EditParamIDFDialog constructor");
        this.param = param;
        modified = false;

        // Order matters: initLayout adds the components initComponents creates, and initListeners
        // attaches the Escape handler to each component already on the panel.
        initComponents();
        initLayout();
        initListeners();
        // The list model exists only after initComponents, so the current values are loaded last,
        // as raw values and in the parameter's order.
        for (Variable v : param.getValues()) {
            listModel.addElement(v.getRawValue());
        }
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
     * Any parameter type other than exactly "Directory" counts as files, for both the title and
     * the chooser's selection mode.
     */
    private boolean isDirectory() {
        return "Directory".equals(param.getParameterType());
    }

    private void initComponents() {
        setTitle("Edit Values");
        panel = new JPanel();
        titleLabel = ComponentFactory.label(param.getName() + (isDirectory() ? " (directories)" : " (files)"));
        Font font = titleLabel.getFont();
        // Same face and size as the factory label's font, only bold.
        titleLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        listModel = new DefaultListModel<String>();
        valueList = new JList<String>(listModel);
        listScrollPane = new JScrollPane(valueList);
        listScrollPane.setPreferredSize(new Dimension(420, 180));
        browseButton = ComponentFactory.button("Add Local...");
        removeButton = ComponentFactory.button("Remove");
        pathField = ComponentFactory.textfield(28);
        addPathButton = ComponentFactory.button("Add");
        okButton = ComponentFactory.button("OK");
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);
        for (Component c : new Component[] { titleLabel, listScrollPane, browseButton, removeButton, pathField,
            addPathButton, okButton, cancelButton }) {
            panel.add(c);
        }
        // Everything stacks downward from the title; the list's east edge sets the dialog's width,
        // and the OK/Cancel pair is aligned to it.
        layout.putConstraint(north, titleLabel, panelMargin, north, panel);
        layout.putConstraint(west, titleLabel, panelMargin, west, panel);
        layout.putConstraint(north, listScrollPane, vDist, south, titleLabel);
        layout.putConstraint(west, listScrollPane, panelMargin, west, panel);
        layout.putConstraint(north, browseButton, dist, south, listScrollPane);
        layout.putConstraint(west, browseButton, panelMargin, west, panel);
        layout.putConstraint(north, removeButton, dist, south, listScrollPane);
        layout.putConstraint(west, removeButton, dist, east, browseButton);
        layout.putConstraint(north, pathField, vDist, south, browseButton);
        layout.putConstraint(west, pathField, panelMargin, west, panel);
        layout.putConstraint(north, addPathButton, vDist, south, browseButton);
        layout.putConstraint(west, addPathButton, dist, east, pathField);
        layout.putConstraint(north, okButton, 2 * vDist, south, pathField);
        layout.putConstraint(north, cancelButton, 2 * vDist, south, pathField);
        // On Windows Cancel sits at the right edge with OK to its left; elsewhere OK is rightmost
        // with Cancel to its left.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, listScrollPane);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, listScrollPane);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        // Pinning the panel's south and east edges to its children gives the panel a preferred
        // size, which pack then uses to size the dialog.
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, listScrollPane);
        pack();
    }

    private void initListeners() {
        // Escape on any panel component closes the dialog as Cancel does, so modified stays false.
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        dispose();
                    }
                }
            });
        }
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser comes from EditParameterValue; multi-selection and the file or
                // directory mode are set to match this parameter before every showing.
                JFileChooser chooser = EditParameterValue.getFileChooser();
                chooser.setMultiSelectionEnabled(true);
                chooser.setFileSelectionMode(isDirectory() ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
                if (chooser.showDialog(EditParamIDFDialog.this, "Select") == JFileChooser.APPROVE_OPTION) {
                    for (File f : chooser.getSelectedFiles()) {
                        listModel.addElement("pipeline://localhost/" + f.getAbsolutePath());
                    }
                }
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // getSelectedIndices is in increasing order, so removal runs from the highest
                // index down and never shifts an index still to be removed; with {1, 3} selected,
                // removing 3 first leaves 1 pointing at the same entry.
                int[] selected = valueList.getSelectedIndices();
                for (int i = selected.length - 1; i >= 0; i--) {
                    listModel.remove(selected[i]);
                }
            }
        });
        // One listener serves both the Add button and Enter in the path field. The trimmed text is
        // added as typed, with no prefix or check, and the field is cleared only when something
        // was added.
        ActionListener addPath = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String text = pathField.getText().trim();
                // A blank entry adds nothing.
                if (text.length() > 0) {
                    listModel.addElement(text);
                    pathField.setText("");
                }
            }
        };
        addPathButton.addActionListener(addPath);
        pathField.addActionListener(addPath);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
    }

    /**
     * Rebuilds the whole value list in list order, each entry as a new Variable created with the
     * parameter's module's parent module, then replaces the parameter's values in one call. With
     * no entries an empty list is passed.
     */
    private void okButtonAction() {
        List<Variable> vals = new LinkedList<Variable>();
        for (int i = 0; i < listModel.size(); i++) {
            Variable var = new Variable(param.getModule().getParentModule());
            var.setValue(listModel.get(i));
            vals.add(var);
        }
        param.setValues(vals);
        // Set before dispose, so showDialog, which returns once the dialog is disposed, sees true.
        modified = true;
        dispose();
    }

    /**
     * Spacing in pixels: margin around the panel's contents, horizontal gap between neighbours,
     * vertical gap between rows.
     */
    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    /**
     * Short names for the SpringLayout edge keys used throughout initLayout.
     */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JPanel panel;
    private SpringLayout layout;
    private JLabel titleLabel;
    private DefaultListModel<String> listModel;
    private JList<String> valueList;
    private JScrollPane listScrollPane;
    private JTextField pathField;
    private JButton browseButton, removeButton, addPathButton, okButton, cancelButton;

    static final long serialVersionUID = 1L;
}
