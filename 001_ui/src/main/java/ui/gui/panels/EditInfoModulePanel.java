/*
 * Edits a module's general information in one form. The text fields are filled from the module,
 * while authors and citations are kept in working lists that are edited through separate dialogs.
 * Everything is written back only by okEditAction, after preOkEditAction has accepted a non-blank
 * name. The constructor runs initComponents, initLayout, initListeners and populateData in that
 * order; each is protected so a subclass can extend it, and because the constructor calls them, a
 * subclass's overrides run before that subclass's own constructor body. row stacks the rows one
 * below another, and lastRow keeps the bottom one so subclasses can build beneath it.
 */
package ui.gui.panels;

import data.Author;
import data.Citation;
import data.module.Module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.dialogs.CitationsDialog;
import ui.gui.dialogs.EditAuthorsDialog;
import ui.gui.dialogs.EditModuleDialog;

/**
 * The Info tab of the module editor: name, package, version, description, website, tags, authors
 * and citations. Authors and citations are edited in their own dialogs. Nothing reaches the module
 * before OK; a module without a name is refused.
 */
public class EditInfoModulePanel extends JPanel implements ModuleEditor {

    /**
     * The dialog that owns the tab; it is passed to the authors and citations dialogs as their
     * parent.
     */
    protected EditModuleDialog owner;
    protected Module module;
    protected SpringLayout layout;

    /** Working copies, written to the module on OK. */
    private List<Author> authors;
    private List<Citation> citations;

    public EditInfoModulePanel(EditModuleDialog owner, Module module, SpringLayout layout) {
        this.owner = owner;
        this.module = module;
        this.layout = layout;
        // The lists are copied, so the dialogs work on the copies and the module's own lists stay
        // as they are until okEditAction hands the copies over.
        authors = new LinkedList<Author>(module.getModuleAuthors());
        citations = new LinkedList<Citation>(module.getCitations());

        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    /**
     * Shows the citations as they stand, after the citations dialog changed them.
     */
    public void populateCitations() {
        // One citation per line; setting the caret to the start makes the area show the first
        // line.
        StringBuilder sb = new StringBuilder();
        for (Citation c : citations) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(c.getCitationText());
        }
        citationsArea.setText(sb.toString());
        citationsArea.setCaretPosition(0);
    }

    private void populateAuthors() {
        StringBuilder sb = new StringBuilder();
        for (Author a : authors) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(a.getFullName());
            // The email follows the full name in angle brackets and is left out when it is null or
            // empty.
            if (a.getEmail() != null && a.getEmail().length() > 0)
                sb.append(" <").append(a.getEmail()).append('>');
        }
        authorsArea.setText(sb.toString());
        authorsArea.setCaretPosition(0);
    }

    protected void populateData() {
        nameField.setText(module.getName());
        packageField.setText(module.getPackageName());
        versionField.setText(module.getPackageVersion());
        descriptionArea.setText(module.getDescription());
        descriptionArea.setCaretPosition(0);
        uriField.setText(module.getURI());
        // Tags are joined with a comma and a space, the form that okEditAction splits again, so a
        // tag holding a comma would come back as two tags.
        StringBuilder tags = new StringBuilder();
        for (String t : module.getTags()) {
            if (tags.length() > 0)
                tags.append(", ");
            tags.append(t);
        }
        tagsField.setText(tags.toString());
        populateAuthors();
        populateCitations();
    }

    protected void initComponents() {
        nameLabel = ComponentFactory.label("Name:");
        nameField = ComponentFactory.textfield(30);
        nameField.setName("nameField");
        packageLabel = ComponentFactory.label("Package:");
        packageField = ComponentFactory.textfield(18);
        versionLabel = ComponentFactory.label("Version:");
        versionField = ComponentFactory.textfield(6);
        descriptionLabel = ComponentFactory.label("Description:");
        descriptionArea = ComponentFactory.textarea();
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionScrollPane = new JScrollPane(descriptionArea);
        descriptionScrollPane.setPreferredSize(new Dimension(360, 80));
        uriLabel = ComponentFactory.label("Website:");
        uriField = ComponentFactory.textfield(30);
        tagsLabel = ComponentFactory.label("Tags:");
        tagsField = ComponentFactory.textfield(30);
        tagsField.setToolTipText("Separate the tags with commas");

        authorsLabel = ComponentFactory.label("Authors:");
        authorsArea = ComponentFactory.textarea();
        authorsArea.setEditable(false);
        authorsArea.setBackground(getBackground());
        authorsScrollPane = new JScrollPane(authorsArea);
        authorsScrollPane.setPreferredSize(new Dimension(360, 50));
        authorsButton = ComponentFactory.button("Edit...");

        citationsLabel = ComponentFactory.label("Citations:");
        citationsArea = ComponentFactory.textarea();
        citationsArea.setEditable(false);
        citationsArea.setBackground(getBackground());
        citationsScrollPane = new JScrollPane(citationsArea);
        citationsScrollPane.setPreferredSize(new Dimension(360, 50));
        citationsButton = ComponentFactory.button("Edit...");

        errorLabel = ComponentFactory.label(" ");
        errorLabel.setForeground(Color.RED);

        // Single-line fields keep their height when the tab is taller than its content.
        for (JTextField f : new JTextField[] { nameField, packageField, versionField, uriField, tagsField }) {
            fixHeight(f);
        }
    }

    protected static void fixHeight(Component c) {
        // The height is capped at the preferred height, while the width is left practically
        // unlimited.
        c.setMaximumSize(new Dimension(Short.MAX_VALUE, c.getPreferredSize().height));
    }

    protected void initLayout() {
        setLayout(layout);
        // All fields start at one x position, worked out from the width of the Description label;
        // with a label 70 pixels wide that is 20 + 70 + 5 = 95.
        int labelWidth = descriptionLabel.getPreferredSize().width;
        int fieldX = panelMargin + labelWidth + dist;

        Component above = null;
        above = row(nameLabel, nameField, fieldX, above);
        above = row(packageLabel, packageField, fieldX, above);
        add(versionLabel);
        add(versionField);
        // Version sits on the package row, to the right of the package field, rather than on a row
        // of its own.
        layout.putConstraint(north, versionField, 0, north, packageField);
        layout.putConstraint(west, versionLabel, 2 * dist, east, packageField);
        layout.putConstraint(north, versionLabel, 3, north, versionField);
        layout.putConstraint(west, versionField, dist, east, versionLabel);
        above = row(descriptionLabel, descriptionScrollPane, fieldX, above);
        above = row(uriLabel, uriField, fieldX, above);
        above = row(tagsLabel, tagsField, fieldX, above);
        above = row(authorsLabel, authorsScrollPane, fieldX, above);
        add(authorsButton);
        layout.putConstraint(north, authorsButton, 0, north, authorsScrollPane);
        layout.putConstraint(west, authorsButton, dist, east, authorsScrollPane);
        above = row(citationsLabel, citationsScrollPane, fieldX, above);
        add(citationsButton);
        layout.putConstraint(north, citationsButton, 0, north, citationsScrollPane);
        layout.putConstraint(west, citationsButton, dist, east, citationsScrollPane);
        // Kept so subclasses can place their own rows below the citations.
        lastRow = above;

        add(errorLabel);
        layout.putConstraint(north, errorLabel, vDist, south, above);
        layout.putConstraint(west, errorLabel, fieldX, west, this);

        // These fields share the description pane's right edge, so the wide fields line up.
        for (Component c : new Component[] { nameField, uriField, tagsField, authorsScrollPane, citationsScrollPane }) {
            layout.putConstraint(east, c, 0, east, descriptionScrollPane);
        }
        // Tying the panel's own right and bottom edges to its content gives the panel its
        // preferred size.
        layout.putConstraint(east, this, panelMargin, east, authorsButton);
        layout.putConstraint(south, this, panelMargin, south, errorLabel);
    }

    /**
     * Adds a label and its field below the given component; returns the field.
     */
    protected Component row(JLabel label, Component field, int fieldX, Component above) {
        add(label);
        add(field);
        // The first row is placed from the panel's top, and each later row goes vDist below the
        // row above it.
        if (above == null) {
            layout.putConstraint(north, field, panelMargin, north, this);
        } else {
            layout.putConstraint(north, field, vDist, south, above);
        }
        layout.putConstraint(west, field, fieldX, west, this);
        // The label is pushed 3 pixels down to line up with the field's text and ends dist pixels
        // left of the field, so all labels are right-aligned.
        layout.putConstraint(north, label, 3, north, field);
        layout.putConstraint(east, label, -dist, west, field);
        return field;
    }

    protected void initListeners() {
        authorsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditAuthorsDialog dialog = new EditAuthorsDialog(owner, authors);
                // Only an accepted dialog replaces the working list; a cancelled one leaves the
                // list untouched.
                if (dialog.showDialog()) {
                    authors = dialog.getAuthors();
                    populateAuthors();
                }
            }
        });
        citationsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is modal and writes its result into the list it is given, then calls
                // populateCitations.
                new CitationsDialog(owner, EditInfoModulePanel.this, citations);
            }
        });
    }

    public boolean preOkEditAction() {
        // A name made only of spaces counts as missing, and focus moves to the name field.
        if (nameField.getText().trim().length() == 0) {
            errorLabel.setText("Please enter a name.");
            nameField.requestFocusInWindow();
            return false;
        }
        errorLabel.setText(" ");
        return true;
    }

    public void okEditAction() {
        module.setName(nameField.getText().trim());
        module.setPackageName(packageField.getText().trim());
        module.setPackageVersion(versionField.getText().trim());
        // The description is stored as typed, while the other text fields are trimmed.
        module.setDescription(descriptionArea.getText());
        module.setURI(uriField.getText().trim());

        List<String> tags = new LinkedList<String>();
        // Splits on commas, trims each piece and drops empty ones, so "a, ,b," gives [a, b] and an
        // empty field gives no tags.
        for (String t : tagsField.getText().split(",")) {
            if (t.trim().length() > 0)
                tags.add(t.trim());
        }
        module.setTags(tags);
        // The working lists go to the module as they are, including any changes the dialogs made.
        module.setModuleAuthors(authors);
        module.setCitations(citations);
    }

    public void cancelEditAction() {
    }

    public void tabActivated() {
        nameField.requestFocusInWindow();
    }

    /**
     * The bottom row of the form, set by initLayout.
     */
    protected Component lastRow;

    /**
     * Pixel spacing shared with subclasses: the panel margin, the horizontal gap and the vertical
     * gap between rows.
     */
    protected int panelMargin = 20;
    protected int dist = 5;
    protected int vDist = 8;

    protected final String west = SpringLayout.WEST;
    protected final String east = SpringLayout.EAST;
    protected final String north = SpringLayout.NORTH;
    protected final String south = SpringLayout.SOUTH;

    private JLabel nameLabel, packageLabel, versionLabel, descriptionLabel, uriLabel, tagsLabel, authorsLabel,
            citationsLabel;
    /**
     * Protected so subclasses can move it below the rows they add.
     */
    protected JLabel errorLabel;
    private JTextField nameField, packageField, versionField, uriField, tagsField;
    private JTextArea descriptionArea, authorsArea, citationsArea;
    private JScrollPane descriptionScrollPane, authorsScrollPane, citationsScrollPane;
    private JButton authorsButton, citationsButton;

    static final long serialVersionUID = 1L;
}
