/*
 * A modal dialog over the main frame that takes a URL, checks it and hands it to a
 * LoadWorkflowThread. The constructor must call its three init steps in order: initComponents
 * creates the widgets, initLayout adds them to the panel and packs, and initListeners attaches
 * Escape handling to the panel's children, which exist only after layout. showDialog blocks until
 * the dialog is disposed by Open, Cancel or Escape. Empty or malformed input only writes a message
 * into errorLabel and leaves the dialog open.
 */
package ui.gui.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

import util.LoadWorkflowThread;

/**
 * Opens a workflow (.pipe or .rdf) from a URL. An empty or malformed URL is refused and the
 * dialog stays open; a good one is loaded in the background and the dialog closes.
 */
public class OpenFromURLDialog extends JDialog {

    public OpenFromURLDialog() {
        super(PipelineFrame.getPipelineFrame(), true);
        initComponents();
        initLayout();
        initListeners();
        // Placed after pack() in initLayout, so the dialog's final size is known when it is
        // centred on the frame.
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    public void showDialog() {
        // The dialog was made modal in the constructor, so this call returns only after dispose().
        setVisible(true);
    }

    private void initComponents() {
        setTitle("Open From URL");
        panel = new JPanel();
        urlLabel = ComponentFactory.label("URL:");
        urlField = ComponentFactory.textfield(36);
        urlField.setName("urlField");
        // A single space rather than an empty string, so the packed label already has a line's
        // height and the buttons below don't move when a message is set.
        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);
        openButton = ComponentFactory.button("Open");
        openButton.setName("openButton");
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);
        panel.add(urlLabel);
        panel.add(urlField);
        panel.add(errorLabel);
        panel.add(openButton);
        panel.add(cancelButton);

        // Only the field is anchored to the panel's top; the label is hung from the field, its top
        // 2 pixels lower.
        layout.putConstraint(north, urlField, panelMargin, north, panel);
        layout.putConstraint(west, urlLabel, panelMargin, west, panel);
        layout.putConstraint(north, urlLabel, 2, north, urlField);
        layout.putConstraint(west, urlField, dist, east, urlLabel);
        layout.putConstraint(north, errorLabel, vDist, south, urlField);
        layout.putConstraint(west, errorLabel, panelMargin, west, panel);
        layout.putConstraint(north, openButton, vDist, south, errorLabel);
        layout.putConstraint(north, cancelButton, vDist, south, errorLabel);
        // The button order follows the platform: on Windows Cancel is rightmost, elsewhere Open
        // is. The right button's east edge lines up with the field's, and the other button sits
        // dist (5) pixels to its left.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, urlField);
            layout.putConstraint(east, openButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, openButton, 0, east, urlField);
            layout.putConstraint(east, cancelButton, -dist, west, openButton);
        }
        // Tying the panel's south and east edges to the lowest button and the field, plus the
        // 20-pixel margin, lets pack() take its size from these constraints.
        layout.putConstraint(south, panel, panelMargin, south, openButton);
        layout.putConstraint(east, panel, panelMargin, east, urlField);
        // Enter in the text field presses Open.
        getRootPane().setDefaultButton(openButton);
        pack();
    }

    private void initListeners() {
        // Only components already in the panel get the Escape listener, so this must run after
        // initLayout.
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        dispose();
                    }
                }
            });
        }
        openButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                openButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
    }

    private void openButtonAction() {
        // Surrounding spaces are dropped first, so input of only spaces counts as empty.
        String text = urlField.getText().trim();
        if (text.length() == 0) {
            errorLabel.setText("Please enter a URL.");
            return;
        }
        URL url;
        try {
            // This checks syntax and protocol only; for example, text with no scheme such as
            // "host/flow.pipe" throws with a "no protocol" message, which is shown after the
            // prefix.
            url = new URL(text);
        } catch (MalformedURLException e) {
            errorLabel.setText("This is not a valid URL: " + e.getMessage());
            return;
        }
        // The dialog closes without waiting for the thread's load to finish.
        new LoadWorkflowThread(url).start();
        dispose();
    }

    /**
     * Spacing in pixels: the margin around the panel, the horizontal gap and the gap between rows.
     */
    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;

    /**
     * Short aliases for the SpringLayout edge names used in putConstraint.
     */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JPanel panel;
    private SpringLayout layout;
    private JLabel urlLabel, errorLabel;
    private JTextField urlField;
    private JButton openButton, cancelButton;

    static final long serialVersionUID = 1L;
}
