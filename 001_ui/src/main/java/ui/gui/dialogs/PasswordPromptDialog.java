/*
 * A modal prompt for the password of a server connection, and for a username when none is known.
 * init stores the address and username, then builds the widgets, layout and listeners in that
 * order. askUsername decides both whether the username row is laid out and whether OK checks it,
 * so the two always agree. showDialog blocks until the dialog is disposed and returns the
 * password. OK sets the password, and the username when one was asked for. Cancel or Escape return
 * null instead. A caller reads getUsername after showDialog to learn which name to use.
 */
package ui.gui.dialogs;

import java.awt.Color;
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
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;

/**
 * Asks for the password of a server connection. When no username is known, a username field is
 * shown as well, and OK is refused until it is filled.
 */
public class PasswordPromptDialog extends JDialog {

    private String address;
    private String username;
    private String password;

    /**
     * Both constructors are modal and differ only in the type of parent they centre on.
     */
    public PasswordPromptDialog(JDialog parent, String address, String username) {
        super(parent, true);
        init(address, username);
        setLocationRelativeTo(parent);
    }

    public PasswordPromptDialog(PipelineFrame parent, String address, String username) {
        super(parent, true);
        init(address, username);
        setLocationRelativeTo(parent);
    }

    private void init(String address, String username) {
        this.address = address;
        this.username = username;
        // Starting from null means any close other than OK, such as the window's close box, makes
        // showDialog return null.
        password = null;
        initComponents();
        initLayout();
        initListeners();
    }

    /**
     * @return the password typed, or null if the prompt was cancelled.
     */
    public String showDialog() {
        // Blocks until dispose(), because the dialog is modal.
        setVisible(true);
        return password;
    }

    /**
     * The username given to the constructor, or the one typed when none was given.
     */
    public String getUsername() {
        return username;
    }

    private boolean askUsername() {
        // A null or empty name counts as unknown.
        return username == null || username.length() == 0;
    }

    private void initComponents() {
        setTitle("Password");
        panel = new JPanel();
        titleLabel = ComponentFactory.label("Connect to " + address);
        Font font = titleLabel.getFont();
        // A bold copy of the label's own font, keeping its name and size.
        titleLabel.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
        usernameLabel = ComponentFactory.label("Username:");
        usernameField = ComponentFactory.textfield(18);
        usernameField.setName("usernameField");
        passwordLabel = ComponentFactory.label("Password:");
        passwordField = ComponentFactory.passwordfield(18);
        passwordField.setName("passwordField");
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

        // Both field rows start at the same x: margin plus the wider label plus dist. Each label
        // is right-aligned dist pixels left of its field. For example, labels 62 and 66 wide put
        // both fields at 20 + 66 + 5 = 91.
        int labelWidth = Math.max(usernameLabel.getPreferredSize().width, passwordLabel.getPreferredSize().width);
        // Holds the component the next row hangs from: the title, or the username field when that
        // row is shown.
        Component above = titleLabel;
        if (askUsername()) {
            panel.add(usernameLabel);
            panel.add(usernameField);
            layout.putConstraint(north, usernameField, vDist, south, above);
            layout.putConstraint(west, usernameField, panelMargin + labelWidth + dist, west, panel);
            // The label's top sits 2 pixels below its field's top.
            layout.putConstraint(north, usernameLabel, 2, north, usernameField);
            layout.putConstraint(east, usernameLabel, -dist, west, usernameField);
            above = usernameField;
        }
        panel.add(passwordLabel);
        panel.add(passwordField);
        layout.putConstraint(north, passwordField, vDist, south, above);
        layout.putConstraint(west, passwordField, panelMargin + labelWidth + dist, west, panel);
        layout.putConstraint(north, passwordLabel, 2, north, passwordField);
        layout.putConstraint(east, passwordLabel, -dist, west, passwordField);

        panel.add(errorLabel);
        panel.add(okButton);
        panel.add(cancelButton);
        layout.putConstraint(north, errorLabel, vDist, south, passwordField);
        layout.putConstraint(west, errorLabel, panelMargin, west, panel);
        layout.putConstraint(north, okButton, vDist, south, errorLabel);
        layout.putConstraint(north, cancelButton, vDist, south, errorLabel);
        // Windows puts Cancel rightmost, other platforms put OK there; the right button's east
        // edge lines up with the password field.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, passwordField);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, passwordField);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        // The panel's south and east edges follow the OK button and password field, so pack() can
        // size the dialog.
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, passwordField);
        getRootPane().setDefaultButton(okButton);
        pack();
    }

    private void initListeners() {
        // Escape goes through cancelButtonAction rather than dispose() alone, so the password is
        // cleared.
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
     * An empty username, when one is asked for, is refused and the prompt stays open.
     */
    private void okButtonAction() {
        if (askUsername()) {
            // The username is stored trimmed, while the password below is kept exactly as typed.
            String typed = usernameField.getText().trim();
            if (typed.length() == 0) {
                errorLabel.setText("Please enter a username.");
                // Focus returns to the empty field so the user can type at once.
                usernameField.requestFocusInWindow();
                return;
            }
            username = typed;
        }
        // An empty password field gives "" rather than null, so a caller can tell an empty
        // password from a cancelled prompt.
        password = new String(passwordField.getPassword());
        dispose();
    }

    private void cancelButtonAction() {
        // Cancel and Escape both come here, so showDialog returns null for either.
        password = null;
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
    private JLabel titleLabel, usernameLabel, passwordLabel, errorLabel;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JButton okButton, cancelButton;

    static final long serialVersionUID = 1L;
}
