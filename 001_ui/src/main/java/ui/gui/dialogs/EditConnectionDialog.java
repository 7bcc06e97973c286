/*
 * Shows a modal dialog where the user creates or edits a connection's name, server address and
 * username, with an optional opt-in for usage statistics. Each constructor sets up conn and
 * newConnection, then calls initComponents, initLayout and initListeners in that order, because
 * each step uses fields or panel children made by the one before. showDialog blocks until a
 * button, the Escape key or closing the window disposes the dialog. It then returns the filled
 * ConnectionInfo after a valid save, or null after a cancel. The showUsageStats flag is set once
 * in initComponents and controls layout, populateData and saveButtonAction.
 */
package ui.gui.dialogs;

import data.PreferencesConstants;
import data.URL;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Preferences;
import pipeline.Userdata;

import ui.gui.ComponentFactory;

import util.NativeCalls;

public class EditConnectionDialog extends JDialog {

    /**
     * When editing, conn is the caller's own object, so a successful save writes the new values
     * straight into it. When inConn is null, a fresh ConnectionInfo is made and the dialog runs in
     * new-connection mode.
     */
    public EditConnectionDialog(JDialog parent, ConnectionInfo inConn) {
        super(parent, true);
        this.conn = inConn;
        if (inConn == null) {
            this.newConnection = true;
            this.conn = new ConnectionInfo();
        } else {
            this.newConnection = false;
        }

        initComponents();
        initLayout();
        initListeners();

        if (!newConnection) {
            this.setTitle("Edit Connection");
            populateData(inConn);
        } else {
            this.setTitle("New Connection");
        }

        this.setLocationRelativeTo(parent);
    }

    /**
     * Builds a new-connection dialog with the address and username already filled in.
     * conn.username must be set before initComponents, because the usage-stats decision checks it
     * with Constants.isGuestUsername.
     */
    public EditConnectionDialog(JDialog parent, String address, String username) {
        super(parent, true);
        this.conn = new ConnectionInfo();
        this.newConnection = true;
        conn.address = address;
        conn.username = username;

        initComponents();
        initLayout();
        initListeners();

        this.setTitle("New Connection");
        this.addressTextField.setText(address);
        this.usernameTextField.setText(username);

        this.setLocationRelativeTo(parent);
    }

    /**
     * setVisible(true) on this modal dialog does not return until dispose is called by save or
     * cancel, so the value returned is whatever those actions left in conn.
     */
    public ConnectionInfo showDialog() {
        this.setVisible(true);
        return conn;
    }

    private void initComponents() {
        this.setResizable(false);

        panel = new JPanel();
        // header label and separator
        if (newConnection) {
            newConnectionLabel = ComponentFactory.label("New Connection");
        } else {
            newConnectionLabel = ComponentFactory.label("Edit Connection");
        }
        newConnectionSeparator = new JSeparator(SwingConstants.HORIZONTAL);
        // The separator's preferred width of 250 fixes the right edge that the text fields,
        // buttons and panel are all tied to in initLayout, so it effectively sets the dialog's
        // width.
        newConnectionSeparator.setPreferredSize(new Dimension(250, 10));
        newConnectionSeparator.setForeground(new Color(180, 180, 180));

        // Fields to enter connection name, host address and user name
        int fieldHeight = 0;
        nameLabel = ComponentFactory.label("Name:");
        nameTextField = ComponentFactory.textfield(20);
        // The name field's preferred height is reused as the maximum height of all three fields,
        // so they can stretch sideways but not vertically.
        fieldHeight = nameTextField.getPreferredSize().height;
        nameTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, fieldHeight));
        addressLabel = ComponentFactory.label("Server Address:");
        addressTextField = ComponentFactory.textfield(20);
        addressTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, fieldHeight));
        usernameLabel = ComponentFactory.label("Username:");
        usernameTextField = ComponentFactory.textfield(20);
        usernameTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, fieldHeight));

        // check box to opt in/out for sending usage stats
        if (newConnection
                && Preferences.getPreferences()
                        .getPref(PreferencesConstants.KEY_SendingUsageStatsOption).equals("custom")
                && !Constants.isGuestUsername(conn.username)) {

            // The check box is offered only for a new connection whose usage-stats preference is
            // "custom" and whose username is not a guest name; in every other case showUsageStats
            // is false.
            showUsageStats = true;
        } else {
            showUsageStats = false;
        }
        // The check box is always created, hidden and selected by default; initLayout adds and
        // shows it only when showUsageStats is true.
        sendUsageStatsCheckBox = ComponentFactory.checkbox("Send anonymous usage statistics");
        sendUsageStatsCheckBox.setVisible(false);
        sendUsageStatsCheckBox.setSelected(true);

        // save, cancel and help
        saveButton = ComponentFactory.button("Save");
        cancelButton = ComponentFactory.button("Cancel");
        helpButton = ComponentFactory.button("Help");

        // set default button
        this.getRootPane().setDefaultButton(saveButton);
    }

    private void initLayout() {
        this.getContentPane().add(panel);

        // layout components
        layout = new SpringLayout();
        panel.setLayout(layout);

        panel.add(newConnectionLabel);
        layout.putConstraint(west, newConnectionLabel, panelMargin, west, panel);
        layout.putConstraint(north, newConnectionLabel, 10, north, panel);
        panel.add(newConnectionSeparator);
        // The separator starts dist pixels right of the header label and sits on the label's
        // bottom edge, forming a rule after the title.
        layout.putConstraint(west, newConnectionSeparator, dist, east, newConnectionLabel);
        layout.putConstraint(north, newConnectionSeparator, 0, south, newConnectionLabel);

        panel.add(nameLabel);
        layout.putConstraint(west, nameLabel, panelMargin, west, panel);
        layout.putConstraint(north, nameLabel, 22, south, newConnectionLabel);
        panel.add(nameTextField);
        // Each field's east edge is bound to the separator's east edge, so all three fields end at
        // the same x position.
        layout.getConstraints(nameTextField).setConstraint(east,
                layout.getConstraint(east, newConnectionSeparator));
        // All three fields are anchored to addressLabel rather than to their own labels, so their
        // left edges line up in one column.
        layout.putConstraint(west, nameTextField, dist, east, addressLabel);
        layout.putConstraint(north, nameTextField, 20, south, newConnectionLabel);

        panel.add(addressLabel);
        layout.putConstraint(west, addressLabel, panelMargin, west, panel);
        layout.putConstraint(north, addressLabel, 10, south, nameTextField);
        panel.add(addressTextField);
        layout.getConstraints(addressTextField).setConstraint(east,
                layout.getConstraint(east, newConnectionSeparator));
        layout.putConstraint(west, addressTextField, dist, east, addressLabel);
        layout.putConstraint(north, addressTextField, vDist, south, nameTextField);

        panel.add(usernameLabel);
        layout.putConstraint(west, usernameLabel, panelMargin, west, panel);
        layout.putConstraint(north, usernameLabel, 10, south, addressTextField);
        panel.add(usernameTextField);
        layout.getConstraints(usernameTextField).setConstraint(east,
                layout.getConstraint(east, newConnectionSeparator));
        layout.putConstraint(west, usernameTextField, dist, east, addressLabel);
        layout.putConstraint(north, usernameTextField, vDist, south, addressTextField);

        if (showUsageStats) {
            sendUsageStatsCheckBox.setVisible(true);
            panel.add(sendUsageStatsCheckBox);
            layout.putConstraint(west, sendUsageStatsCheckBox, 0, west, usernameTextField);
            layout.putConstraint(north, sendUsageStatsCheckBox, vDist, south, usernameTextField);
        }

        panel.add(saveButton);
        panel.add(cancelButton);
        if (showUsageStats) {
            // The buttons sit vDist below the check box when it is shown, and otherwise directly
            // below the username field.
            layout.putConstraint(north, saveButton, vDist, south, sendUsageStatsCheckBox);
            layout.putConstraint(north, cancelButton, vDist, south, sendUsageStatsCheckBox);
        } else {
            layout.putConstraint(north, saveButton, vDist, south, usernameTextField);
            layout.putConstraint(north, cancelButton, vDist, south, usernameTextField);
        }

        // On Windows, Cancel is placed at the right edge with Save to its left. Elsewhere the
        // order is reversed, with Save at the edge.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, newConnectionSeparator);
            layout.putConstraint(east, saveButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, saveButton, 0, east, newConnectionSeparator);
            layout.putConstraint(east, cancelButton, -dist, west, saveButton);
        }

        // Help button
        panel.add(helpButton);
        if (showUsageStats) {
            layout.putConstraint(north, helpButton, vDist, south, sendUsageStatsCheckBox);
        } else {
            layout.putConstraint(north, helpButton, vDist, south, usernameTextField);
        }
        layout.putConstraint(west, helpButton, 0, west, newConnectionSeparator);

        // The panel's bottom and right edges are set panelMargin beyond the Save button and the
        // separator, which gives pack a preferred size with 20 pixels of padding.
        layout.putConstraint(south, panel, panelMargin, south, saveButton);
        layout.putConstraint(east, panel, panelMargin, east, newConnectionSeparator);

        this.validate();
        this.pack();
    }

    private void initListeners() {
        // escape key on any component of the dialog cancels it
        Component[] allComps = panel.getComponents();
        // Only components already added to the panel get the Escape listener. This is why
        // initListeners must run after initLayout, and why the check box is covered only when it
        // was added.
        for (int i = 0; i < allComps.length; i++) {
            allComps[i].addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        cancelButtonAction();
                    }
                }
            });
        }

        // add window closing listener
        this.addWindowListener(new WindowAdapter() {
            // Closing the window goes through cancelButtonAction, so showDialog returns null just
            // as it does for Cancel.
            @Override
            public void windowClosing(WindowEvent e) {
                cancelButtonAction();
            }
        });

        // buttons
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveButtonAction();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelButtonAction();
            }
        });

        helpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                helpButtonAction();
            }
        });
    }

    /**
     * Called only when editing. The stored sendUsageStats value is copied to the check box only
     * when the box is shown.
     */
    private void populateData(ConnectionInfo inConn) {
        this.nameTextField.setText(inConn.name);
        this.addressTextField.setText(inConn.address);
        this.usernameTextField.setText(inConn.username);
        if (showUsageStats) {
            sendUsageStatsCheckBox.setSelected(inConn.sendUsageStats);
        }
    }

    /**
     * The checks run in order: name, address, username, port, then duplicates. Each failure shows
     * an error and returns without disposing, so the dialog stays open for correction.
     */
    public void saveButtonAction() {
        if (nameTextField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Please enter a name for the connection.",
                    "Missing connection name", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (addressTextField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Please enter a server address.",
                    "Invalid server address", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (usernameTextField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(this, "Please enter a username.", "Missing username",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The text after the first colon must parse as an integer. For example, "host:abc" throws
        // NumberFormatException, and "host:" splits to just ["host"], so addressParts[1] throws an
        // index exception; both are caught and reported. If the port equals URL.DEFAULT_PORT, the
        // field is cut back to the host so the default port is not stored.
        if (addressTextField.getText().contains(":")) {
            String[] addressParts = addressTextField.getText().split(":");
            try {
                if (Integer.parseInt(addressParts[1]) == URL.DEFAULT_PORT) {
                    addressTextField.setText(addressParts[0]);
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        "Invalid port number specified. Please enter valid port number.",
                        "Invalid port number", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Check to avoid adding duplicate connections.
        String name = nameTextField.getText().trim();
        // Address and username are trimmed, joined and lower-cased, so the duplicate test ignores
        // case.
        String addressAndUsername =
                (addressTextField.getText().trim() + usernameTextField.getText().trim())
                        .toLowerCase();
        // This key is built from conn's values before the edit. In edit mode, the first stored
        // connection that matches it is taken to be the record being edited and is skipped once,
        // so it does not clash with itself.
        String existingAddressAndUsername = (conn.address + conn.username).toLowerCase();
        Userdata userdata = Userdata.getUserdata();
        boolean foundCurrentConnection = false;
        for (ConnectionInfo c : userdata.getConnections()) {
            if (!newConnection && !foundCurrentConnection
                    && existingAddressAndUsername.equals((c.address + c.username).toLowerCase())) {
                foundCurrentConnection = true;
                continue;
            }

            // The name comparison is exact and case-sensitive against the stored name, unlike the
            // address and username check below.
            if (name.equals(c.name)) {
                JOptionPane
                        .showMessageDialog(
                                this,
                                "Connection with same name already exist\nPlease choose another name",
                                "Duplicate name", JOptionPane.ERROR_MESSAGE);
                return;
            } else if (addressAndUsername.equals((c.address + c.username).toLowerCase())) {
                JOptionPane
                        .showMessageDialog(
                                this,
                                "Connection with same address and username already exist\nPlease choose another server address or username",
                                "Server already exist", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // update record with changes
        conn.name = name;
        conn.address = addressTextField.getText().trim();
        conn.username = usernameTextField.getText().trim();
        // Every save clears the stored password, whatever it held before.
        conn.password = "";
        if (showUsageStats) {
            conn.sendUsageStats = sendUsageStatsCheckBox.isSelected();
        } else if (newConnection) {
            // When the check box is hidden, a new connection sends usage statistics; an edited
            // one keeps its choice.
            conn.sendUsageStats = true;
        }

        // Disposing ends the modal wait, so showDialog returns the updated conn.
        dispose();
    }

    /**
     * Setting conn to null makes showDialog return null. When editing, the caller's object keeps
     * its old values, because fields are only written in saveButtonAction.
     */
    public void cancelButtonAction() {
        conn = null;
        dispose();
    }

    /**
     * Opens the system browser at the help URL that Constants chooses for this dialog.
     */
    public void helpButtonAction() {
        NativeCalls.openBrowser(Constants.getHelpURL(this));
    }

    /**
     * Pixel spacing for the layout: dist is the horizontal gap between neighbours, vDist the
     * vertical gap between rows, and panelMargin the padding around the content.
     */
    private final int dist = 6;
    private final int vDist = 8;
    private final int panelMargin = 20;
    /**
     * Short aliases for the SpringLayout edge names, used to keep the putConstraint calls compact.
     */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JLabel newConnectionLabel;
    private JSeparator newConnectionSeparator;
    private JLabel nameLabel;
    private JTextField nameTextField;
    private JLabel addressLabel;
    private JTextField addressTextField;
    private JLabel usernameLabel;
    private JTextField usernameTextField;
    private JCheckBox sendUsageStatsCheckBox;
    /**
     * Fixed once in initComponents; initLayout, populateData and saveButtonAction all read it to
     * decide whether the check box takes part.
     */
    private boolean showUsageStats;

    private JButton saveButton;
    private JButton cancelButton;
    private JButton helpButton;

    private JPanel panel;
    private SpringLayout layout;
    /**
     * The record that the dialog fills: the caller's object when editing, a new one otherwise, and
     * null after a cancel.
     */
    private ConnectionInfo conn;
    private boolean newConnection;

    static final long serialVersionUID = 1L;
}
