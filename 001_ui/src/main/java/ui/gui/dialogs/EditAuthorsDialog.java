/*
 * Edits a list of authors in a modal dialog placed over another dialog. It works on string copies
 * held in its own table model and never on the Author objects passed in. The constructor adds one
 * row per author, turning null fields into empty strings, then calls authorTableRowChanged to
 * match the name, e-mail and website fields to the selection. Typing in a field writes into the
 * selected row. The updatingFields flag stops authorTableRowChanged's reload of the fields from
 * being written back. After showDialog returns true, the caller reads a fresh list from
 * getAuthors.
 */
package ui.gui.dialogs;

import data.Author;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.listeners.AuthorTableListener;

/**
 * Edits the list of authors of a module: a table of name, e-mail and website, with fields for the
 * selected author. Rows can be dragged into another order. Every author needs a name; OK with a
 * nameless author is refused.
 */
public class EditAuthorsDialog extends JDialog {

    /**
     * Set only by OK after every name passes the check. Cancel and Escape set it false.
     */
    private boolean modified;

    public EditAuthorsDialog(JDialog parent, List<Author> authors) {
        super(parent, true);
        initComponents();
        initLayout();
        initListeners();
        // Rows hold copies of the strings, so the given Author objects stay unchanged whatever the
        // user does.
        for (Author a : authors) {
            tableModel.addRow(new Object[] { nz(a.getFullName()), nz(a.getEmail()), nz(a.getURI()) });
        }
        // Nothing is selected yet, so this blanks and disables the fields and the Remove button.
        authorTableRowChanged();
        setLocationRelativeTo(parent);
    }

    /**
     * @return true if OK stored the changes, false if the dialog was cancelled.
     */
    public boolean showDialog() {
        setVisible(true);
        return modified;
    }

    /**
     * The authors as they stand in the table, in its order.
     */
    public List<Author> getAuthors() {
        // Builds new Author objects on every call, in table order. Blank cells come back as empty
        // strings, not null.
        List<Author> authors = new LinkedList<Author>();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            Author a = new Author();
            a.setFullName((String) tableModel.getValueAt(i, 0));
            a.setEmail((String) tableModel.getValueAt(i, 1));
            a.setURI((String) tableModel.getValueAt(i, 2));
            authors.add(a);
        }
        return authors;
    }

    /**
     * The fields show the selected author; without a selection they are empty and disabled.
     */
    public void authorTableRowChanged() {
        int row = authorTable.getSelectedRow();
        // Each setText fires document events on the field's listener. The flag makes that listener
        // skip those events, so reloading the fields does not write their text back into the
        // table.
        updatingFields = true;
        boolean selected = row >= 0;
        nameField.setEnabled(selected);
        emailField.setEnabled(selected);
        websiteField.setEnabled(selected);
        removeButton.setEnabled(selected);
        // With no selection every field is set to "".
        nameField.setText(selected ? (String) tableModel.getValueAt(row, 0) : "");
        emailField.setText(selected ? (String) tableModel.getValueAt(row, 1) : "");
        websiteField.setText(selected ? (String) tableModel.getValueAt(row, 2) : "");
        updatingFields = false;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * The authors table: name, e-mail and website, all text.
     */
    public class AuthorTableModel extends AbstractTableModel {
        /**
         * Each row is its own list of three cells. It is copied out of the array passed to
         * insertRow, so later changes to that array do not reach the table.
         */
        private ArrayList<ArrayList<Object>> tableData = new ArrayList<ArrayList<Object>>();
        static final long serialVersionUID = 1L;

        public void addRow(Object[] row) {
            // Appending is an insertion at the end, so listeners see a single rows-inserted event.
            insertRow(tableData.size(), row);
        }

        public void insertRow(int row, Object[] data) {
            // ArrayList.add throws IndexOutOfBoundsException for a row below 0 or above the row
            // count.
            tableData.add(row, new ArrayList<Object>(Arrays.asList(data)));
            fireTableRowsInserted(row, row);
        }

        public void removeRow(int row) {
            tableData.remove(row);
            // The event fires after the removal so the table sees the new row count when it
            // updates.
            fireTableRowsDeleted(row, row);
        }

        public int getRowCount() {
            return tableData.size();
        }

        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int col) {
            // Column 0 is Name and 1 is E-mail; any other index is named Website.
            return col == 0 ? "Name" : col == 1 ? "E-mail" : "Website";
        }

        public Object getValueAt(int row, int col) {
            return tableData.get(row).get(col);
        }

        /**
         * Called by the field listeners. isCellEditable is not overridden, so AbstractTableModel
         * keeps every cell read-only in the table, and edits come only through the fields.
         */
        @Override
        public void setValueAt(Object value, int row, int col) {
            tableData.get(row).set(col, value);
            fireTableCellUpdated(row, col);
        }
    }

    private void initComponents() {
        setTitle("Authors");
        panel = new JPanel();
        tableModel = new AuthorTableModel();
        authorTable = new JTable(tableModel);
        // Single selection, because the fields can show only one row.
        authorTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableScrollPane = new JScrollPane(authorTable);
        // This preferred size sets the dialog's width, since the panel's east edge and the OK and
        // Cancel buttons are tied to this pane.
        tableScrollPane.setPreferredSize(new Dimension(420, 120));
        addButton = ComponentFactory.button("Add");
        removeButton = ComponentFactory.button("Remove");
        nameLabel = ComponentFactory.label("Name:");
        nameField = ComponentFactory.textfield(28);
        emailLabel = ComponentFactory.label("E-mail:");
        emailField = ComponentFactory.textfield(28);
        websiteLabel = ComponentFactory.label("Website:");
        websiteField = ComponentFactory.textfield(28);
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
        for (Component c : new Component[] { tableScrollPane, addButton, removeButton, nameLabel, nameField,
            emailLabel, emailField, websiteLabel, websiteField, errorLabel, okButton, cancelButton }) {
            panel.add(c);
        }

        layout.putConstraint(north, tableScrollPane, panelMargin, north, panel);
        layout.putConstraint(west, tableScrollPane, panelMargin, west, panel);
        layout.putConstraint(north, addButton, dist, south, tableScrollPane);
        layout.putConstraint(west, addButton, panelMargin, west, panel);
        layout.putConstraint(north, removeButton, dist, south, tableScrollPane);
        layout.putConstraint(west, removeButton, dist, east, addButton);

        // All fields start at one x position, using the width of the website label as the label
        // column, and each label is right-aligned against its field. For example, with margin 20,
        // dist 5 and a label width of 55, each field starts at x = 80.
        int labelWidth = websiteLabel.getPreferredSize().width;
        Component above = addButton;
        JLabel[] labels = { nameLabel, emailLabel, websiteLabel };
        JTextField[] fields = { nameField, emailField, websiteField };
        for (int i = 0; i < 3; i++) {
            layout.putConstraint(north, fields[i], vDist, south, above);
            layout.putConstraint(west, fields[i], panelMargin + labelWidth + dist, west, panel);
            // The label sits 2 pixels lower so its text lines up with the field's text.
            layout.putConstraint(north, labels[i], 2, north, fields[i]);
            layout.putConstraint(east, labels[i], -dist, west, fields[i]);
            above = fields[i];
        }

        layout.putConstraint(north, errorLabel, vDist, south, websiteField);
        layout.putConstraint(west, errorLabel, panelMargin, west, panel);
        layout.putConstraint(north, okButton, vDist, south, errorLabel);
        layout.putConstraint(north, cancelButton, vDist, south, errorLabel);
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, 0, east, tableScrollPane);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, 0, east, tableScrollPane);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }
        layout.putConstraint(south, panel, panelMargin, south, okButton);
        layout.putConstraint(east, panel, panelMargin, east, tableScrollPane);
        pack();
    }

    private void initListeners() {
        // Escape in any child closes the dialog like Cancel.
        for (Component comp : panel.getComponents()) {
            comp.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        modified = false;
                        dispose();
                    }
                }
            });
        }
        // A single listener object handles the table's mouse, mouse-motion and selection events,
        // and is given the model and this dialog.
        AuthorTableListener tableListener = new AuthorTableListener(authorTable, tableModel, this);
        authorTable.addMouseListener(tableListener);
        authorTable.addMouseMotionListener(tableListener);
        authorTable.getSelectionModel().addListSelectionListener(tableListener);

        fieldListener(nameField, 0);
        fieldListener(emailField, 1);
        fieldListener(websiteField, 2);

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The new author is a blank row, selected at once and focused on the name field.
                // OK refuses it until a name is entered.
                tableModel.addRow(new Object[] { "", "", "" });
                int row = tableModel.getRowCount() - 1;
                authorTable.setRowSelectionInterval(row, row);
                nameField.requestFocusInWindow();
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int row = authorTable.getSelectedRow();
                if (row >= 0) {
                    tableModel.removeRow(row);
                    // Syncs the fields and the Remove button with whatever selection the table has
                    // after the removal.
                    authorTableRowChanged();
                }
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okButtonAction();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                modified = false;
                dispose();
            }
        });
    }

    /**
     * Typing in a field writes through to the selected row.
     */
    private void fieldListener(final JTextField field, final int col) {
        // All three document events lead to one method, so any insertion, removal or attribute
        // change writes the whole field text into that column of the selected row.
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) { changed(); }
            public void removeUpdate(DocumentEvent e) { changed(); }
            public void changedUpdate(DocumentEvent e) { changed(); }

            private void changed() {
                int row = authorTable.getSelectedRow();
                // No write happens while authorTableRowChanged reloads the fields, or when no row
                // is selected.
                if (!updatingFields && row >= 0) {
                    tableModel.setValueAt(field.getText(), row, col);
                }
            }
        });
    }

    private void okButtonAction() {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // Every cell holds a String, from nz, from a blank new row, or from field text. For
            // example, with names "X" and "  ", the second trims to empty, so row 1 is selected
            // and OK stops.
            if (((String) tableModel.getValueAt(i, 0)).trim().length() == 0) {
                errorLabel.setText("Every author needs a name.");
                // Selecting the nameless row loads it into the fields so the user can type the
                // missing name.
                authorTable.setRowSelectionInterval(i, i);
                return;
            }
        }
        // Only names are checked; e-mail and website may stay empty.
        modified = true;
        dispose();
    }

    private boolean updatingFields;
    /**
     * Pixel spacing: panelMargin around the panel, dist between neighbours, vDist between the
     * field rows.
     */
    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 6;

    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private JPanel panel;
    private SpringLayout layout;
    private AuthorTableModel tableModel;
    private JTable authorTable;
    private JScrollPane tableScrollPane;
    private JButton addButton, removeButton, okButton, cancelButton;
    private JLabel nameLabel, emailLabel, websiteLabel, errorLabel;
    private JTextField nameField, emailField, websiteField;

    static final long serialVersionUID = 1L;
}
