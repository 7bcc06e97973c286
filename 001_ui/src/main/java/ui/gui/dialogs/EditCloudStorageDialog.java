/*
 * Modal editor for a cloud module's store and its list of paths. populateData copies the module's
 * vendor and raw values into the combo box and the list model once, after the components and
 * listeners exist. storeValues writes them back: it sets the vendor's simple string and replaces
 * the module's values with new Variables built from the list entries. storeValues runs on OK and
 * also whenever the file browser returns files through remoteFilesSelected, which then passes the
 * module to the optional EditCloudStorageListener. Removing entries and typing paths change only
 * the list model until one of those two calls.
 */
package ui.gui.dialogs;

import cloud.CloudStorage;
import cloud.CloudStorage.Vendor;

import data.Variable;
import data.module.CloudStorageModule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.actions.EditCloudStorageListener;
import ui.gui.listeners.RemoteFileBrowserListener;

/**
 * Edits a cloud source or sink: its cloud store and the paths it reads or writes, stored as
 * "vendor:path". Paths are picked in the cloud file browser or typed in. Files picked in the
 * browser go into the module at once, and the listener is told, so the canvas follows while the
 * dialog is open.
 */
public class EditCloudStorageDialog extends JDialog implements RemoteFileBrowserListener {

    private CloudStorageModule module;
    /**
     * Optional, set after construction. It is only called from remoteFilesSelected, after the
     * picked files are stored.
     */
    private EditCloudStorageListener listener;
    /**
     * Set only by OK. Escape, Cancel and closing the window leave it false.
     */
    private boolean modified;

    public EditCloudStorageDialog(CloudStorageModule module) {
        super(PipelineFrame.getPipelineFrame(), true);
        if (module == null)
            throw new NullPointerException("Null parameter passed to EditCloudStorageDialog constructor");
        this.module = module;
        modified = false;
        initComponents();
        initLayout();
        initListeners();
        populateData();
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }

    public void setEditCloudStorageListener(EditCloudStorageListener listener) {
        this.listener = listener;
    }

    /**
     * @return true if OK stored the changes, false if the dialog was cancelled.
     */
    public boolean showDialog() {
        setVisible(true);
        return modified;
    }

    /**
     * The files picked in the cloud file browser; null when it was cancelled.
     */
    public void remoteFilesSelected(int originForm, List<String> fileNames) {
        // Null or empty means nothing was picked, so the module is not stored and the listener is
        // not called.
        if (fileNames == null || fileNames.isEmpty())
            return;
        // Each name gets the vendor now chosen in the combo box as a lower-cased prefix plus a
        // colon. For example, with a vendor whose simple string is Abc, "dir/a.txt" becomes
        // "abc:dir/a.txt".
        Vendor vendor = (Vendor) vendorComboBox.getSelectedItem();
        for (String name : fileNames) {
            listModel.addElement(vendor.toSimpleString().toLowerCase() + ":" + name);
        }
        // Storing here writes the whole list, so any pending removals and typed paths reach the
        // module together with the new files.
        storeValues();
        if (listener != null)
            listener.actionPerformed(module);
    }

    private void populateData() {
        String vendor = module.getVendor();
        // A null or empty vendor leaves the combo box on its current selection.
        if (vendor != null && vendor.length() > 0) {
            vendorComboBox.setSelectedItem(Vendor.fromSimipleString(vendor));
        }
        for (Variable v : module.getValues()) {
            // Raw values are shown exactly as stored, including any vendor prefix.
            listModel.addElement(v.getRawValue());
        }
    }

    private void storeValues() {
        // The cast holds because only Vendor items are added to the combo box, in initComponents.
        Vendor vendor = (Vendor) vendorComboBox.getSelectedItem();
        // The module gets the simple string as it is, while the path prefixes this dialog adds are
        // lower-cased.
        module.setVendor(vendor.toSimpleString());
        List<Variable> values = new LinkedList<Variable>();
        for (int i = 0; i < listModel.size(); i++) {
            // One new Variable per list entry, owned by the module's parent module. The old values
            // are replaced as a whole, in list order.
            Variable var = new Variable(module.getParentModule());
            var.setValue(listModel.get(i));
            values.add(var);
        }
        module.setValues(values);
    }

    private void initComponents() {
        // The title and the path label depend on whether the module is a source or a sink.
        setTitle(module.isSource() ? "Cloud Source" : "Cloud Sink");
        panel = new JPanel();
        vendorLabel = ComponentFactory.label("Cloud storage:");
        vendorComboBox = ComponentFactory.combobox();
        // The combo box offers only the vendors returned by getCloudVendors.
        for (Vendor v : CloudStorage.Vendor.getCloudVendors()) {
            vendorComboBox.addItem(v);
        }
        pathsLabel = ComponentFactory.label(module.isSource() ? "Files to read:" : "Folders to write to:");
        listModel = new DefaultListModel<String>();
        pathList = new JList<String>(listModel);
        listScrollPane = new JScrollPane(pathList);
        // This preferred size sets the dialog's width, since the panel's east edge and the buttons
        // are tied to this pane.
        listScrollPane.setPreferredSize(new Dimension(420, 150));
        browseButton = ComponentFactory.button("Browse...");
        removeButton = ComponentFactory.button("Remove");
        pathField = ComponentFactory.textfield(28);
        addButton = ComponentFactory.button("Add");
        okButton = ComponentFactory.button("OK");
        cancelButton = ComponentFactory.button("Cancel");
    }

    private void initLayout() {
        layout = new SpringLayout();
        panel.setLayout(layout);
        getContentPane().add(panel);
        for (Component c : new Component[] { vendorLabel, vendorComboBox, pathsLabel, listScrollPane, browseButton,
            removeButton, pathField, addButton, okButton, cancelButton }) {
            panel.add(c);
        }
        layout.putConstraint(north, vendorComboBox, panelMargin, north, panel);
        layout.putConstraint(west, vendorLabel, panelMargin, west, panel);
        // The label sits 3 pixels below the combo box's top so their text lines up.
        layout.putConstraint(north, vendorLabel, 3, north, vendorComboBox);
        layout.putConstraint(west, vendorComboBox, dist, east, vendorLabel);
        layout.putConstraint(north, pathsLabel, vDist, south, vendorComboBox);
        layout.putConstraint(west, pathsLabel, panelMargin, west, panel);
        layout.putConstraint(north, listScrollPane, dist, south, pathsLabel);
        layout.putConstraint(west, listScrollPane, panelMargin, west, panel);
        layout.putConstraint(north, browseButton, dist, south, listScrollPane);
        layout.putConstraint(west, browseButton, panelMargin, west, panel);
        layout.putConstraint(north, removeButton, dist, south, listScrollPane);
        layout.putConstraint(west, removeButton, dist, east, browseButton);
        layout.putConstraint(north, pathField, vDist, south, browseButton);
        layout.putConstraint(west, pathField, panelMargin, west, panel);
        layout.putConstraint(north, addButton, vDist, south, browseButton);
        layout.putConstraint(west, addButton, dist, east, pathField);
        // Double row spacing separates OK and Cancel from the path field.
        layout.putConstraint(north, okButton, 2 * vDist, south, pathField);
        layout.putConstraint(north, cancelButton, 2 * vDist, south, pathField);
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, listScrollPane);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, listScrollPane);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, listScrollPane);
        pack();
    }

    private void initListeners() {
        // Escape closes without storing.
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
                // A sink writes into folders, so only folders can be picked for it.
                new CloudFileBrowser().open(!module.isSource(), true, EditCloudStorageDialog.this,
                        (Vendor) vendorComboBox.getSelectedItem());
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int[] selected = pathList.getSelectedIndices();
                // getSelectedIndices is ascending, so removing from the highest index down keeps
                // the lower indices valid. With {1, 3}, removing 3 first and then 1 deletes the
                // right entries; removing 1 first would have moved the old entry 3 to index 2.
                for (int i = selected.length - 1; i >= 0; i--) {
                    listModel.remove(selected[i]);
                }
            }
        });
        // One listener serves both the Add button and Enter in the path field.
        ActionListener add = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Blank input is ignored and the field is left as it is.
                String text = pathField.getText().trim();
                if (text.length() > 0) {
                    // Any colon in the text counts as a prefix, so "x:y" is added unchanged, while
                    // "dir/a" with vendor Abc becomes "abc:dir/a".
                    Vendor vendor = (Vendor) vendorComboBox.getSelectedItem();
                    // A typed path without a vendor prefix belongs to the chosen store.
                    listModel.addElement(text.contains(":") ? text : vendor.toSimpleString().toLowerCase() + ":" + text);
                    // The field is cleared only after a path was added.
                    pathField.setText("");
                }
            }
        };
        addButton.addActionListener(add);
        pathField.addActionListener(add);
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

    private void okButtonAction() {
        // OK stores the list and vendor before marking the dialog modified.
        storeValues();
        modified = true;
        dispose();
    }

    /**
     * Pixel spacing: panelMargin around the panel, dist between neighbours, vDist between rows.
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
    private JLabel vendorLabel, pathsLabel;
    private JComboBox vendorComboBox;
    private DefaultListModel<String> listModel;
    private JList<String> pathList;
    private JScrollPane listScrollPane;
    private JTextField pathField;
    private JButton browseButton, removeButton, addButton, okButton, cancelButton;

    static final long serialVersionUID = 1L;
}
