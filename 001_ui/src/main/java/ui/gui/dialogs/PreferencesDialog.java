/*
 * A modal editor for client preferences. The constructor builds the widgets, lays them out,
 * attaches listeners, and then populateData copies the current values from the Preferences
 * singleton into them. Nothing is written while the user edits. okButtonAction checks the two
 * folder fields, gathers every value into one map, makes a single setPrefs call and sets modified.
 * Cancel and Escape dispose the dialog without storing, so showDialog returns false. The
 * usage-statistics combo box maps by index onto USAGE_OPTIONS, and only the third option enables
 * the Servers button.
 */
package ui.gui.dialogs;

import data.PreferencesConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;

import pipeline.Constants;
import pipeline.Preferences;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

/**
 * The preferences of the client (called Options on Windows): the personal library and temporary
 * folders, the author written into new modules, the local thread pool, smartlines, update checks
 * and the sending of usage statistics. Nothing is stored until OK; an empty folder is refused.
 */
public class PreferencesDialog extends JDialog {

    /** Values of KEY_SendingUsageStatsOption, as shown in the combo box. */
    private static final String[] USAGE_OPTIONS = { "all", "none", "custom" };
    /**
     * The combo box shows these in order, and the chosen index is stored as USAGE_OPTIONS at the
     * same index, so both arrays must keep the same length and order. Index 2 ("custom") is the
     * one that enables the Servers button.
     */
    private static final String[] USAGE_LABELS = { "Send to all servers", "Send to no server", "Choose servers" };

    /**
     * Stays false unless okButtonAction has stored the values.
     */
    private boolean modified;

    public PreferencesDialog() {
        super(PipelineFrame.getPipelineFrame(), true);
        initComponents();
        initLayout();
        initListeners();
        // Runs after layout and listeners, so every field it fills and the Servers button it
        // enables already exist.
        populateData();
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    /**
     * @return true if the preferences were stored, false if the dialog was cancelled.
     */
    public boolean showDialog() {
        setVisible(true);
        return modified;
    }

    private void initComponents() {
        // The title follows the platform, as the buttons' order does.
        setTitle(Constants.isWindows ? "Options" : "Preferences");
        panel = new JPanel();

        foldersLabel = boldLabel("Folders");
        personalLibLabel = ComponentFactory.label("Personal library:");
        personalLibField = ComponentFactory.textfield(28);
        personalLibField.setName("personalLibField");
        personalLibBrowseButton = ComponentFactory.button("Browse...");
        tempLabel = ComponentFactory.label("Temporary files:");
        tempField = ComponentFactory.textfield(28);
        tempField.setName("tempField");
        tempBrowseButton = ComponentFactory.button("Browse...");

        authorLabel = boldLabel("Module author");
        authorNameLabel = ComponentFactory.label("Full name:");
        authorNameField = ComponentFactory.textfield(28);
        authorEmailLabel = ComponentFactory.label("E-mail:");
        authorEmailField = ComponentFactory.textfield(28);
        authorWebsiteLabel = ComponentFactory.label("Website:");
        authorWebsiteField = ComponentFactory.textfield(28);

        executionLabel = boldLabel("Execution and updates");
        threadsLabel = ComponentFactory.label("Local threads:");
        // Starts at 1 and runs from 1 to 1024 in steps of 1; populateData replaces the starting
        // value with the stored one.
        threadsSpinner = ComponentFactory.spinner(new SpinnerNumberModel(1, 1, 1024, 1));
        smartlineCheckBox = ComponentFactory.checkbox("Enable smartline composition");
        updatesCheckBox = ComponentFactory.checkbox("Check for updates on start-up");
        betaCheckBox = ComponentFactory.checkbox("Include beta versions");

        usageLabel = ComponentFactory.label("Usage statistics:");
        usageComboBox = ComponentFactory.combobox();
        // Items are added in USAGE_LABELS order, so a combo box index is also an index into
        // USAGE_OPTIONS.
        for (String s : USAGE_LABELS) {
            usageComboBox.addItem(s);
        }
        usageServersButton = ComponentFactory.button("Servers...");

        separator = new JSeparator();
        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);
        okButton = ComponentFactory.button("OK");
        okButton.setName("okButton");
        cancelButton = ComponentFactory.button("Cancel");
    }

    /**
     * Returns a label in a bold copy of its default font, the same name and size.
     */
    private JLabel boldLabel(String text) {
        JLabel label = ComponentFactory.label(text);
        Font font = label.getFont();
        label.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        return label;
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);

        // Takes the widest of the seven row labels, so every field and the label-less checkboxes
        // start at one x. For example, a widest label of 110 gives fieldX = 20 + 110 + 5 = 135.
        int labelWidth = 0;
        for (JLabel l : new JLabel[] { personalLibLabel, tempLabel, authorNameLabel, authorEmailLabel,
            authorWebsiteLabel, threadsLabel, usageLabel }) {
            labelWidth = Math.max(labelWidth, l.getPreferredSize().width);
        }
        // fieldX must be set before the row() calls below, which read it.
        fieldX = panelMargin + labelWidth + dist;

        // Each heading and row returns the component the next one hangs from. The first heading
        // gets null, so it is anchored to the panel's top.
        Component above = heading(foldersLabel, null);
        above = row(personalLibLabel, personalLibField, personalLibBrowseButton, above);
        above = row(tempLabel, tempField, tempBrowseButton, above);
        above = heading(authorLabel, above);
        above = row(authorNameLabel, authorNameField, null, above);
        above = row(authorEmailLabel, authorEmailField, null, above);
        above = row(authorWebsiteLabel, authorWebsiteField, null, above);
        above = heading(executionLabel, above);
        above = row(threadsLabel, threadsSpinner, null, above);
        // Checkbox rows have no label but still start at fieldX, lining up under the fields.
        above = row(null, smartlineCheckBox, null, above);
        above = row(null, updatesCheckBox, null, above);
        above = row(null, betaCheckBox, null, above);
        above = row(usageLabel, usageComboBox, usageServersButton, above);

        panel.add(separator);
        layout.putConstraint(north, separator, vDist, south, above);
        layout.putConstraint(west, separator, panelMargin, west, panel);
        // The separator ends at the first Browse button's right edge. The buttons and the panel's
        // east edge are tied to the separator, so that Browse button sets the dialog's width.
        layout.putConstraint(east, separator, 0, east, personalLibBrowseButton);

        panel.add(errorLabel);
        panel.add(okButton);
        panel.add(cancelButton);
        layout.putConstraint(north, errorLabel, vDist, south, separator);
        layout.putConstraint(west, errorLabel, panelMargin, west, panel);
        layout.putConstraint(north, okButton, vDist, south, errorLabel);
        layout.putConstraint(north, cancelButton, vDist, south, errorLabel);
        // Windows puts Cancel rightmost, other platforms put OK there.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, separator);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, separator);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        // The panel's south and east edges follow the OK button and the separator, so pack() can
        // size the dialog.
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, separator);
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    /**
     * The first heading sits 20 pixels below the panel's top. Later ones sit 2 × vDist = 12 pixels
     * below the row above, twice the normal row gap.
     */
    private Component heading(JLabel label, Component above) {
        panel.add(label);
        if (above == null) {
            layout.putConstraint(north, label, panelMargin, north, panel);
        } else {
            layout.putConstraint(north, label, 2 * vDist, south, above);
        }
        layout.putConstraint(west, label, panelMargin, west, panel);
        return label;
    }

    /**
     * The field goes vDist below above, at fieldX. A label, when given, is right-aligned dist
     * pixels left of the field, its top 3 pixels lower. A button, when given, sits dist pixels
     * right of the field with the same top. The field is returned, so the next row hangs from the
     * field's bottom.
     */
    private Component row(JLabel label, Component field, JButton button, Component above) {
        panel.add(field);
        layout.putConstraint(north, field, vDist, south, above);
        layout.putConstraint(west, field, fieldX, west, panel);
        if (label != null) {
            panel.add(label);
            layout.putConstraint(north, label, 3, north, field);
            layout.putConstraint(east, label, -dist, west, field);
        }
        if (button != null) {
            panel.add(button);
            layout.putConstraint(north, button, 0, north, field);
            layout.putConstraint(west, button, dist, east, field);
        }
        return field;
    }

    private void initListeners() {
        // Escape disposes without storing, so modified keeps its false value. Only components
        // already in the panel get this listener.
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        dispose();
                    }
                }
            });
        }
        personalLibBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseFolder(personalLibField);
            }
        });
        tempBrowseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chooseFolder(tempField);
            }
        });
        usageComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the third entry, "custom", enables the button.
                usageServersButton.setEnabled(usageComboBox.getSelectedIndex() == 2);
            }
        });
        usageServersButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A new servers dialog is built on each click, with this dialog as its parent.
                SendingUsageStatsServersDialog serversDialog = new SendingUsageStatsServersDialog(PreferencesDialog.this);
                serversDialog.setVisible(true);
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel stores nothing.
                modified = false;
                dispose();
            }
        });
    }

    private void chooseFolder(JTextField field) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // The chooser opens in the folder already typed; an empty field leaves the chooser's
        // default folder.
        if (field.getText().length() > 0) {
            chooser.setCurrentDirectory(new File(field.getText()));
        }
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The field gets the chosen folder's absolute path; cancelling the chooser leaves the
            // text as it was.
            field.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void populateData() {
        Preferences prefs = Preferences.getPreferences();
        personalLibField.setText(prefs.getPref(PreferencesConstants.KEY_PersonalLibraryLocation));
        tempField.setText(prefs.getPref(PreferencesConstants.KEY_TempFileLocation));
        authorNameField.setText(prefs.getPref(PreferencesConstants.KEY_ModuleAuthorFullName));
        authorEmailField.setText(prefs.getPref(PreferencesConstants.KEY_ModuleAuthorEmail));
        authorWebsiteField.setText(prefs.getPref(PreferencesConstants.KEY_ModuleAuthorWebsite));
        // The stored value is trimmed and parsed, so "8 " gives 8. A null value throws on trim and
        // a non-number throws NumberFormatException; either way the spinner falls back to the
        // number of available processors.
        try {
            threadsSpinner.setValue(Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_MaximumThreadPoolSize).trim()));
        } catch (RuntimeException e) {
            threadsSpinner.setValue(Runtime.getRuntime().availableProcessors());
        }
        // Boolean.parseBoolean is true only for "true" in any case; null or any other text leaves
        // the box unchecked.
        smartlineCheckBox.setSelected(Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_SmartlineCompositionEnabled)));
        updatesCheckBox.setSelected(Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_CheckForUpdatesOnStartUp)));
        betaCheckBox.setSelected(Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_CheckForBetaUpdatesOnStartUp)));

        // Finds the stored option's index in USAGE_OPTIONS. A null or unknown value matches
        // nothing and leaves index 0, "all".
        String usage = prefs.getPref(PreferencesConstants.KEY_SendingUsageStatsOption);
        int index = 0;
        for (int i = 0; i < USAGE_OPTIONS.length; i++) {
            if (USAGE_OPTIONS[i].equals(usage)) {
                index = i;
            }
        }
        usageComboBox.setSelectedIndex(index);
        // Set here directly instead of relying on the combo box listener.
        usageServersButton.setEnabled(index == 2);
    }

    /**
     * The two folders must be given; an empty one is refused with a message and nothing is
     * stored. Otherwise every preference is stored and written to disk at once.
     */
    private void okButtonAction() {
        // Only emptiness after trimming is checked here; whether the folder exists is not.
        if (personalLibField.getText().trim().length() == 0) {
            errorLabel.setText("Please choose a personal library folder.");
            return;
        }
        if (tempField.getText().trim().length() == 0) {
            errorLabel.setText("Please choose a folder for temporary files.");
            return;
        }

        // Every value is gathered first so one setPrefs call stores them all together.
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put(PreferencesConstants.KEY_PersonalLibraryLocation, personalLibField.getText().trim());
        values.put(PreferencesConstants.KEY_TempFileLocation, tempField.getText().trim());
        values.put(PreferencesConstants.KEY_ModuleAuthorFullName, authorNameField.getText().trim());
        values.put(PreferencesConstants.KEY_ModuleAuthorEmail, authorEmailField.getText().trim());
        values.put(PreferencesConstants.KEY_ModuleAuthorWebsite, authorWebsiteField.getText().trim());
        // The spinner's number as text, for example 4 becomes "4".
        values.put(PreferencesConstants.KEY_MaximumThreadPoolSize, threadsSpinner.getValue().toString());
        values.put(PreferencesConstants.KEY_SmartlineCompositionEnabled, Boolean.toString(smartlineCheckBox.isSelected()));
        values.put(PreferencesConstants.KEY_CheckForUpdatesOnStartUp, Boolean.toString(updatesCheckBox.isSelected()));
        values.put(PreferencesConstants.KEY_CheckForBetaUpdatesOnStartUp, Boolean.toString(betaCheckBox.isSelected()));
        // The combo box index is turned back into the option string, for example index 2 becomes
        // "custom".
        values.put(PreferencesConstants.KEY_SendingUsageStatsOption, USAGE_OPTIONS[usageComboBox.getSelectedIndex()]);
        Preferences.getPreferences().setPrefs(values, true);

        // Set only after setPrefs has returned.
        modified = true;
        dispose();
    }

    private int panelMargin = 20;
    private int dist = 5;
    /**
     * The row gap here is 6 pixels; headings use twice this.
     */
    private int vDist = 6;
    /**
     * Computed in initLayout from the widest label and used by every row().
     */
    private int fieldX;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JPanel panel;
    private SpringLayout layout;
    private JLabel foldersLabel, personalLibLabel, tempLabel, authorLabel, authorNameLabel, authorEmailLabel,
            authorWebsiteLabel, executionLabel, threadsLabel, usageLabel, errorLabel;
    private JTextField personalLibField, tempField, authorNameField, authorEmailField, authorWebsiteField;
    private JButton personalLibBrowseButton, tempBrowseButton, usageServersButton, okButton, cancelButton;
    private JSpinner threadsSpinner;
    private JCheckBox smartlineCheckBox, updatesCheckBox, betaCheckBox;
    private JComboBox usageComboBox;
    private JSeparator separator;

    static final long serialVersionUID = 1L;
}
