/*
 * Runs a modal dialog over the pipeline frame for editing one annotation's text and background
 * colour. The constructor builds the components, lays them out and wires the listeners, in that
 * order, because layout and listeners both need the components to exist. The colour swatch label
 * holds the working colour until OK. OK checks the text, writes the text and colour into the
 * annotation, and sets the flag that showDialog returns once the modal dialog closes. Cancel,
 * Escape or closing the window leaves the annotation as it was and the flag false.
 */
package ui.gui.dialogs;

import data.Annotation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.AnnotationGUI;
import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

/**
 * Edits a text annotation: its text and its background colour. An annotation without text is
 * refused. The annotation is changed only when OK is pressed.
 */
public class EditAnnotationDialog extends JDialog {

    private Annotation annotation;
    private boolean modified;

    public EditAnnotationDialog(Annotation annotation) {
        super(PipelineFrame.getPipelineFrame(), true);
        // Checked first because initComponents reads the annotation's text and background straight
        // away.
        if (annotation == null)
            throw new NullPointerException("Null parameter passed to EditAnnotationDialog constructor");
        this.annotation = annotation;
        modified = false;

        initComponents();
        initLayout();
        initListeners();
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * @return true if OK stored the changes, false if the dialog was cancelled.
     */
    public boolean showDialog() {
        // setVisible blocks here while the modal dialog is open, so modified already holds the
        // outcome when it is returned.
        setVisible(true);
        return modified;
    }

    private void initComponents() {
        setTitle("Annotation");
        panel = new JPanel();
        textLabel = ComponentFactory.label("Text:");
        // A null text is shown as an empty area.
        textArea = ComponentFactory.textarea(annotation.getText() == null ? "" : annotation.getText());
        textArea.setName("textArea");
        textArea.setRows(8);
        textArea.setColumns(36);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textScrollPane = new JScrollPane(textArea);

        backgroundTextLabel = ComponentFactory.label("Background:");
        backgroundLabel = ComponentFactory.label("");
        // The label has no text, so its fixed preferred size is what gives the swatch its area.
        // Opacity is needed for its background colour to be painted at all.
        backgroundLabel.setOpaque(true);
        backgroundLabel.setPreferredSize(new Dimension(40, 18));
        backgroundLabel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        // convertColor turns the stored background into an AWT Color. A missing background, or a
        // null from the conversion, leaves the swatch on a fixed default colour.
        Color bg = annotation.getBackground() == null ? null : AnnotationGUI.convertColor(annotation.getBackground());
        backgroundLabel.setBackground(bg == null ? new Color(255, 255, 204) : bg);
        backgroundButton = ComponentFactory.button("Choose...");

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
        panel.add(textLabel);
        panel.add(textScrollPane);
        panel.add(backgroundTextLabel);
        panel.add(backgroundLabel);
        panel.add(backgroundButton);
        panel.add(errorLabel);
        panel.add(okButton);
        panel.add(cancelButton);

        // The constraints stack one column down from the top-left margin: text label, text area,
        // background row, error line, buttons.
        layout.putConstraint(north, textLabel, panelMargin, north, panel);
        layout.putConstraint(west, textLabel, panelMargin, west, panel);
        layout.putConstraint(north, textScrollPane, dist, south, textLabel);
        layout.putConstraint(west, textScrollPane, panelMargin, west, panel);
        layout.putConstraint(north, backgroundButton, vDist, south, textScrollPane);
        layout.putConstraint(west, backgroundTextLabel, panelMargin, west, panel);
        // Both labels sit 4 pixels below the button's top so that their text roughly lines up with
        // the button's text.
        layout.putConstraint(north, backgroundTextLabel, 4, north, backgroundButton);
        layout.putConstraint(west, backgroundLabel, dist, east, backgroundTextLabel);
        layout.putConstraint(north, backgroundLabel, 4, north, backgroundButton);
        layout.putConstraint(west, backgroundButton, dist, east, backgroundLabel);
        layout.putConstraint(north, errorLabel, vDist, south, backgroundButton);
        layout.putConstraint(west, errorLabel, panelMargin, west, panel);
        layout.putConstraint(north, okButton, vDist, south, errorLabel);
        layout.putConstraint(north, cancelButton, vDist, south, errorLabel);
        // On Windows the buttons run OK then Cancel, with Cancel flush right; elsewhere they run
        // Cancel then OK, with OK flush right. Both right edges line up with the text area.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, textScrollPane);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, textScrollPane);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        // Tying the panel's south and east edges to the buttons and the text area, plus the
        // margin, gives SpringLayout a preferred size for pack() to use.
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, textScrollPane);
        pack();
    }

    private void initListeners() {
        // Escape is caught on each child because key events go to whichever child has focus. This
        // runs after initLayout, so getComponents already returns every child.
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        cancelButtonAction();
                    }
                }
            });
        }
        backgroundButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                changeBGColor();
            }
        });
        // A click on the swatch opens the same chooser as the Choose button.
        backgroundLabel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                changeBGColor();
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelButtonAction();
            }
        });
    }

    /**
     * A null result means the chooser was cancelled; only the swatch changes here.
     */
    private void changeBGColor() {
        // The chooser opens on the swatch's current colour.
        Color newColor = JColorChooser.showDialog(panel, "Choose Background Color", backgroundLabel.getBackground());
        if (newColor != null)
            backgroundLabel.setBackground(newColor);
    }

    private void okButtonAction() {
        // Whitespace-only text counts as empty. For example, "  \n" trims to length 0, so the
        // message is shown and the dialog stays open with nothing stored.
        if (textArea.getText().trim().length() == 0) {
            errorLabel.setText("Please enter the text of the annotation.");
            return;
        }
        // The untrimmed text is stored, so surrounding whitespace is kept.
        annotation.setText(textArea.getText());
        // The swatch colour is written on every OK, even if it was never changed. An annotation
        // that had no background therefore gets the default colour.
        annotation.setBackground(AnnotationGUI.convertColor(backgroundLabel.getBackground()));
        modified = true;
        dispose();
    }

    private void cancelButtonAction() {
        // Escape and Cancel both end here without touching the annotation.
        modified = false;
        dispose();
    }

    /**
     * Pixel spacing: panelMargin around the panel edges, dist between neighbours on a row, vDist
     * between rows.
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
    private JLabel textLabel, backgroundTextLabel, backgroundLabel, errorLabel;
    private JTextArea textArea;
    private JScrollPane textScrollPane;
    private JButton backgroundButton, okButton, cancelButton;

    static final long serialVersionUID = 1L;
}
