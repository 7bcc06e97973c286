/*
 * Shows a modal editor for the file types kept in Datastore, where rows of a table can be added,
 * removed and edited before the changes are saved. populateData fills a FileTypeTableModel with
 * clones of the stored file types, and each row holds a name, an extension and the Filetype object
 * itself. Selecting a row fills the four text fields, and key-release listeners write each edit
 * back into that row's cloned Filetype. okAction splits comma-separated extensions, rejects
 * duplicate names or extensions, and hands the result to Datastore.setFiletypes; Cancel or Escape
 * closes the dialog without saving. Callers call display(), which blocks because the dialog is
 * modal, and then read cancelButtonPressed().
 */
package ui.gui.dialogs;

import data.Datastore;
import data.Filetype;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pipeline.Constants;

import ui.gui.ComponentFactory;
import ui.gui.PipelineFrame;
import ui.gui.table.FileTypeTableModel;

import util.NativeCalls;

/**
 * A dialog for editing all file types used in pipeline.
 */
public class EditFileTypesDialog extends JDialog {

    /**
     * Builds a dialog with default properties and components.
     * 
     * @param ownerFrame The Frame from which the dialog is displayed
     */
    public EditFileTypesDialog(JFrame ownerFrame) {
        // The true flag makes the dialog modal, so display() returns only after dispose() has been
        // called.
        super(ownerFrame, true);
        init();
    }

    /**
     * Builds a dialog with default properties and components.
     * 
     * @param ownerDialog The Dialog from which the dialog is displayed
     */
    public EditFileTypesDialog(JDialog ownerDialog) {
        super(ownerDialog, true);
        init();
    }

    /**
     * Initiates the dialog.
     */
    private void init() {
        // Order matters here: initLayout positions fields that initComponents creates, and
        // initListeners walks the content pane's components, so they must already have been added.
        // populateData runs last so the model is filled once every listener is in place.
        initComponents();
        initLayout();
        initListeners();

        populateData();

        // Runs after pack() in initLayout, so the final size is known when the dialog is centred
        // on the main frame.
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    } // private void init()

    private void initComponents() {
        setTitle("Manage File Types");

        layout = new SpringLayout();

        // Rows in this model are {name, extension, Filetype}. The first two columns are the
        // visible text, and COLUMN_FILETYPE carries the object that is actually edited and saved.
        fileTypesModel = new FileTypeTableModel(false);
        fileTypesTable = new JTable(fileTypesModel);
        fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_EXTENSION)
                .setPreferredWidth(80);
        fileTypesTable.getColumnModel().getColumn(fileTypesModel.COLUMN_NAME).setPreferredWidth(150);
        fileTypesScrollPane = new JScrollPane(fileTypesTable);
        fileTypesScrollPane.setPreferredSize(new Dimension(225, 200));

        // On Windows the label gets wider padding, so the button has a larger click area.
        if (Constants.isWindows) {
            newButton = new JButton("  +  ");
        } else {
            newButton = new JButton(" + ");
        }
        newButton.setFocusable(false);
        newButton.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
        Font font = newButton.getFont();
        // The derived font is bold and one point larger than the default. It is shared by both the
        // add and delete buttons.
        Font newFont = new Font(font.getName(), Font.BOLD, font.getSize() + 1);
        newButton.setFont(newFont);

        if (Constants.isWindows) {
            deleteButton = new JButton("  -  ");
        } else {
            deleteButton = new JButton(" - ");
        }
        deleteButton.setFocusable(false);
        // Delete stays disabled until tableRowSelectionChanged sees a selected row.
        deleteButton.setEnabled(false);
        deleteButton.setFont(newFont);
        deleteButton.setBorder(BorderFactory.createLineBorder(Color.gray, 1));

        nameLabel = ComponentFactory.label("Name:");
        nameLabel.setEnabled(false);
        nameTextField = ComponentFactory.textfield(20);

        // Every editor field and its labels start disabled. tableRowSelectionChanged enables them
        // only while a row is selected, so the listeners never edit without a target row.
        nameTextField.setEnabled(false);

        nameHelpLabel = ComponentFactory.label("A short name for the file type");
        font = nameHelpLabel.getFont();
        // From here on newFont holds the 11-point font for the help labels, which the later help
        // labels reuse.
        newFont = new Font(font.getName(), font.getStyle(), 11);
        nameHelpLabel.setFont(newFont);
        nameHelpLabel.setEnabled(false);

        descriptionLabel = ComponentFactory.label("Description:");
        descriptionLabel.setEnabled(false);
        descriptionTextField = ComponentFactory.textfield(20);
        descriptionTextField.setEnabled(false);

        descriptionHelpLabel = ComponentFactory.label("description of the file type");
        descriptionHelpLabel.setFont(newFont);
        descriptionHelpLabel.setEnabled(false);

        extensionLabel = ComponentFactory.label("Extension:");
        extensionLabel.setEnabled(false);
        extensionTextField = ComponentFactory.textfield(20);
        extensionTextField.setEnabled(false);
        extensionHelpLabel = ComponentFactory.label("e.g. txt, png, doc");
        extensionHelpLabel.setFont(newFont);
        extensionHelpLabel.setEnabled(false);

        needsLabel = ComponentFactory.label("Needs:");
        needsLabel.setEnabled(false);
        needsTextField = ComponentFactory.textfield(20);
        needsTextField.setEnabled(false);
        needsHelpLabel = ComponentFactory.label("e.g. hdr, HEAD");
        needsHelpLabel.setFont(newFont);
        needsHelpLabel.setEnabled(false);

        okButton = ComponentFactory.button("OK");
        cancelButton = ComponentFactory.button("Cancel");
        helpButton = ComponentFactory.button("Help");

        // Starts false, so a dialog that has not been cancelled reports false.
        cancelButtonPressed = false;
    } // private void initComponents()

    private void initLayout() {
        Container container = getContentPane();
        container.setLayout(layout);

        container.add(fileTypesScrollPane);
        // The table sits at the top left with a 15-pixel margin, and the add and delete buttons
        // sit side by side just below it.
        layout.putConstraint(west, fileTypesScrollPane, 15, west, container);
        layout.putConstraint(north, fileTypesScrollPane, 15, north, container);

        container.add(newButton);
        layout.putConstraint(west, newButton, 15, west, container);
        layout.putConstraint(north, newButton, dist, south, fileTypesScrollPane);

        container.add(deleteButton);
        layout.putConstraint(west, deleteButton, 0, east, newButton);
        layout.putConstraint(north, deleteButton, dist, south, fileTypesScrollPane);

        container.add(nameLabel);
        // The field labels are right-aligned to descriptionLabel's east edge, and descriptionLabel
        // is placed dist pixels right of the table. This forms one right-aligned label column.
        layout.putConstraint(east, nameLabel, 0, east, descriptionLabel);
        layout.putConstraint(north, nameLabel, panelMargin, north, container);

        container.add(nameTextField);
        layout.putConstraint(west, nameTextField, dist, east, nameLabel);
        // The field is set 13 pixels from the top instead of panelMargin (15), which lifts it
        // slightly relative to its label.
        layout.putConstraint(north, nameTextField, 13, north, container);

        container.add(nameHelpLabel);
        layout.putConstraint(west, nameHelpLabel, 0, west, nameTextField);
        layout.putConstraint(north, nameHelpLabel, 3, south, nameTextField);

        container.add(descriptionLabel);
        layout.putConstraint(west, descriptionLabel, dist, east, fileTypesScrollPane);
        layout.putConstraint(north, descriptionLabel, lvDist, south, nameHelpLabel);

        container.add(descriptionTextField);
        // The east edge is tied to nameTextField's east spring, so the description, extension and
        // needs fields share the name field's right edge.
        layout.getConstraints(descriptionTextField).setConstraint(east,
                layout.getConstraint(east, nameTextField));
        layout.putConstraint(west, descriptionTextField, dist, east, descriptionLabel);
        layout.putConstraint(north, descriptionTextField, vDist, south, nameHelpLabel);

        container.add(descriptionHelpLabel);
        layout.putConstraint(west, descriptionHelpLabel, 0, west, descriptionTextField);
        layout.putConstraint(north, descriptionHelpLabel, 3, south, descriptionTextField);

        container.add(extensionLabel);
        layout.putConstraint(east, extensionLabel, 0, east, descriptionLabel);
        layout.putConstraint(north, extensionLabel, lvDist, south, descriptionHelpLabel);

        container.add(extensionTextField);
        layout.getConstraints(extensionTextField).setConstraint(east,
                layout.getConstraint(east, nameTextField));
        layout.putConstraint(west, extensionTextField, dist, east, extensionLabel);
        layout.putConstraint(north, extensionTextField, vDist, south, descriptionHelpLabel);

        container.add(extensionHelpLabel);
        layout.putConstraint(west, extensionHelpLabel, 0, west, extensionTextField);
        layout.putConstraint(north, extensionHelpLabel, 3, south, extensionTextField);

        container.add(needsLabel);
        layout.putConstraint(east, needsLabel, 0, east, descriptionLabel);
        layout.putConstraint(north, needsLabel, vDist, south, extensionHelpLabel);

        container.add(needsTextField);
        layout.getConstraints(needsTextField).setConstraint(east,
                layout.getConstraint(east, nameTextField));
        layout.putConstraint(west, needsTextField, dist, east, needsLabel);
        layout.putConstraint(north, needsTextField, vDist, south, extensionHelpLabel);

        container.add(needsHelpLabel);
        layout.putConstraint(west, needsHelpLabel, 0, west, needsTextField);
        layout.putConstraint(north, needsHelpLabel, 3, south, needsTextField);

        container.add(okButton);
        container.add(cancelButton);
        layout.putConstraint(north, okButton, panelMargin, south, newButton);
        layout.putConstraint(north, cancelButton, panelMargin, south, newButton);
        // Button order depends on the platform: on Windows Cancel is rightmost with OK to its
        // left, and elsewhere OK is rightmost.
        if (Constants.isWindows) {
            layout.putConstraint(east, cancelButton, -panelMargin, east, container);
            layout.putConstraint(east, okButton, -dist, west, cancelButton);
        } else {
            layout.putConstraint(east, okButton, -panelMargin, east, container);
            layout.putConstraint(east, cancelButton, -dist, west, okButton);
        }

        container.add(helpButton);
        layout.putConstraint(north, helpButton, panelMargin, south, newButton);
        layout.putConstraint(west, helpButton, panelMargin, west, container);
        // The container's south and east edges are constrained to its children, which gives pack()
        // a size to compute. Without these, SpringLayout would not define a preferred container
        // size.
        layout.putConstraint(south, container, panelMargin, south, okButton);

        layout.putConstraint(east, container, panelMargin, east, nameTextField);

        // Pressing Enter in the dialog triggers OK.
        getRootPane().setDefaultButton(okButton);

        validate();
        pack();
    } // private void initLayout()

    private void initListeners() {
        // close on esc
        Component[] allComps = getContentPane().getComponents();
        for (int i = 0; i < allComps.length; i++) {
            allComps[i].addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        dispose();
                    }
                    cancelButtonPressed = true;
                }// public void keyPressed( KeyEvent evt )
            });// new KeyAdapter()
        }// for

        newButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newButtonAction();
            }// public void actionPerformed( ActionEvent e )
        });// newButton.addActionListener( ... )

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteButtonAction();
            }// public void actionPerformed( ActionEvent e )
        });// deleteButton.addActionListener( ... )

        fileTypesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                tableRowSelectionChanged();
            }
        });

        // Each key release copies the name into both the visible name column and the row's
        // Filetype, so the table and the object stay in step.
        nameTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                try {
                    String name = nameTextField.getText();
                    int selectedRow = fileTypesTable.getSelectedRow();
                    Filetype f = (Filetype) fileTypesModel.getValueAt(selectedRow,
                            fileTypesModel.COLUMN_FILETYPE);
                    f.setName(name);
                    fileTypesModel.setValueAt(name, selectedRow, fileTypesModel.COLUMN_NAME);
                    fileTypesModel.setValueAt(f, selectedRow, fileTypesModel.COLUMN_FILETYPE);
                } catch (Exception ex) {
                }
            }
        });

        descriptionTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                try {
                    // The description has no visible column, so only the Filetype object is
                    // updated.
                    int selectedRow = fileTypesTable.getSelectedRow();
                    Filetype f = (Filetype) fileTypesModel.getValueAt(selectedRow,
                            fileTypesModel.COLUMN_FILETYPE);
                    f.setDescription(descriptionTextField.getText());
                    fileTypesModel.setValueAt(f, selectedRow, fileTypesModel.COLUMN_FILETYPE);
                } catch (Exception ex) {
                }
            }
        });

        extensionTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                try {
                    // The text is trimmed and one leading dot is stripped, so " .png " is stored
                    // as "png". Commas are kept here and split apart only in okAction.
                    String extension = extensionTextField.getText().trim();
                    if (extension.startsWith(".")) {
                        extension = extension.substring(1);
                    }
                    int selectedRow = fileTypesTable.getSelectedRow();
                    Filetype f = (Filetype) fileTypesModel.getValueAt(selectedRow,
                            fileTypesModel.COLUMN_FILETYPE);
                    f.setExtension(extension);
                    fileTypesModel.setValueAt(extension, selectedRow, fileTypesModel.COLUMN_EXTENSION);
                    fileTypesModel.setValueAt(f, selectedRow, fileTypesModel.COLUMN_FILETYPE);
                } catch (Exception ex) {
                }
            }
        });

        needsTextField.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                try {
                    int selectedRow = fileTypesTable.getSelectedRow();
                    Filetype f = (Filetype) fileTypesModel.getValueAt(selectedRow,
                            fileTypesModel.COLUMN_FILETYPE);
                    // The needs list is rebuilt from the whole field on every key release. For
                    // example, ".hdr, HEAD" replaces the previous needs with [hdr, HEAD].
                    f.clearNeeds();
                    List<String> needsList = csvToList(needsTextField.getText().trim());
                    f.addNeeds(needsList);
                    fileTypesModel.setValueAt(f, selectedRow, fileTypesModel.COLUMN_FILETYPE);
                } catch (Exception ex) {
                }
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
                cancelButtonPressed = true;
            }// public void actionPerformed( ActionEvent e )
        });// cancelButton.addActionListener(...)

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okAction();
            }// public void actionPerformed( ActionEvent e )
        });// okButton.addActionListener(...)

        helpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                helpButtonAction();
            }
        });
    } // private void initListeners()

    /**
     * Builds a new list from clones of every row's Filetype, so the objects in the table are not
     * shared with Datastore. A row whose extension is "jpg,jpeg" becomes two entries: a new
     * Filetype "jpg" with the same name, description and needs, then the clone itself with
     * extension "jpeg". Any duplicate check that fails shows an error and returns without saving,
     * which leaves the dialog open.
     */
    private void okAction() {
        List<Filetype> filetypes = new LinkedList<Filetype>();
        int numFiletypes = fileTypesModel.getRowCount();
        for (int i = 0; i < numFiletypes; i++) {
            Filetype clone = ((Filetype) fileTypesModel.getValueAt(i, fileTypesModel.COLUMN_FILETYPE)).clone();
            String ext = clone.getExtension();
            // rowStart marks where this row's own entries begin, so the name check below can skip
            // the split pieces of the same row, which share its name.
            int rowStart = filetypes.size();
            // split comma separated extensions into separate file types
            while (ext.contains(",")) {
                int index = ext.indexOf(",");
                String ext1 = ext.substring(0, index);
                Filetype ft = new Filetype(clone.getName(), ext1, clone.getDescription());
                ft.addNeeds(clone.getNeeds());
                filetypes.add(ft);
                ext = ext.substring(index + 1);
                clone.setExtension(ext);
            }
            // check for duplicate filetype names or extensions
            for (int j = 0; j < filetypes.size(); j++) {
                Filetype f = filetypes.get(j);
                // Names are compared case-insensitively only against entries from earlier rows.
                // For example, an earlier "Image" blocks a later "image", while pieces split from
                // the same row do not.
                if (j < rowStart && f.getName().equalsIgnoreCase(clone.getName())) {
                    JOptionPane.showMessageDialog(this,
                            "A filetype with the same name (" + f.getName() + ") already exist.",
                            "Duplicate filetype",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Extensions are compared case-insensitively against every entry collected so far,
                // including pieces split from this same row. For example, "png,PNG" is rejected.
                if (f.getExtension().equalsIgnoreCase(clone.getExtension())) {
                    JOptionPane.showMessageDialog(this,
                            "A filetype with the same extension (" + f.getExtension() + ") already exist.",
                            "Duplicate filetype",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            filetypes.add(clone);
        }

        // Save file types
        Datastore.setFiletypes(filetypes);

        dispose();
        // Set after dispose(); with a modal dialog the caller reads this flag once display()
        // returns.
        cancelButtonPressed = false;
    }// private void okAction()

    /**
     * Called by the selection model whenever the selection changes. With no row selected (-1),
     * every field is cleared and disabled. Otherwise the fields are filled from the row's
     * Filetype, and needs are shown as comma-separated text.
     */
    private void tableRowSelectionChanged() {
        int selectedRow = fileTypesTable.getSelectedRow();
        if (selectedRow == -1) {
            nameLabel.setEnabled(false);
            nameTextField.setText("");
            nameTextField.setEnabled(false);
            nameHelpLabel.setEnabled(false);
            descriptionLabel.setEnabled(false);
            descriptionTextField.setText("");
            descriptionTextField.setEnabled(false);
            descriptionHelpLabel.setEnabled(false);
            extensionLabel.setEnabled(false);
            extensionTextField.setEnabled(false);
            extensionTextField.setText("");
            extensionTextField.setEnabled(false);
            extensionHelpLabel.setEnabled(false);
            needsLabel.setEnabled(false);
            needsTextField.setText("");
            needsTextField.setEnabled(false);
            needsHelpLabel.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            Filetype f = (Filetype) fileTypesModel.getValueAt(selectedRow,
                    fileTypesModel.COLUMN_FILETYPE);
            deleteButton.setEnabled(true);
            nameLabel.setEnabled(true);
            nameTextField.setText(f.getName());
            nameTextField.setEnabled(true);
            nameHelpLabel.setEnabled(true);
            descriptionLabel.setEnabled(true);
            descriptionTextField.setText(f.getDescription());
            descriptionTextField.setEnabled(true);
            descriptionHelpLabel.setEnabled(true);
            extensionLabel.setEnabled(true);
            extensionTextField.setText(f.getExtension());
            extensionTextField.setEnabled(true);
            extensionHelpLabel.setEnabled(true);
            needsLabel.setEnabled(true);
            needsTextField.setText(listToCSV(f.getNeeds()));
            needsTextField.setEnabled(true);
            needsHelpLabel.setEnabled(true);
        }
    }

    /**
     * Joins the items with ", " and no trailing separator. For example, [hdr, HEAD] becomes "hdr,
     * HEAD", and an empty list becomes "".
     */
    private String listToCSV(List<String> listOfStrings) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listOfStrings.size(); i++) {
            sb.append(listOfStrings.get(i));
            if (i + 1 < listOfStrings.size()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Reverses listToCSV: the text is split on commas, each piece is trimmed, empty pieces are
     * dropped, and one leading dot is removed. For example, " .hdr, HEAD,," becomes [hdr, HEAD].
     */
    private List<String> csvToList(String stringList) {
        List<String> list = new LinkedList<String>();
        String[] strings = stringList.split(",");
        for (String s : strings) {
            String value = s.trim();
            if (value.length() != 0) {
                if (value.startsWith(".")) {
                    value = value.substring(1);
                }
                list.add(value);
            }
        }
        return list;
    }

    private void deleteButtonAction() {
        // All selected rows are removed, not only the lead row.
        int[] selectedRows = fileTypesTable.getSelectedRows();
        // Sort in increasing order
        Arrays.sort(selectedRows);
        // Cycle the list backwards and delete rows
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            int row = selectedRows[i];
            if (row >= 0) {
                fileTypesModel.removeRow(row);
            }
        }
    }

    private void helpButtonAction() {
        NativeCalls.openBrowser(Constants.getHelpURL(this));
    }// private void helpButtonAction()

    /**
     * A blank row is inserted just below the selected row, or appended at the end when nothing is
     * selected. The new row is then selected, which calls tableRowSelectionChanged to enable the
     * empty fields for editing.
     */
    private void newButtonAction() {
        int selectedRow = fileTypesTable.getSelectedRow();
        if (selectedRow != -1) {
            fileTypesModel.insertRow(selectedRow + 1, new Object[]{"", "", new Filetype("", "", "")});
            fileTypesTable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
        } else {
            fileTypesModel.addRow(new Object[]{"", "", new Filetype("", "", "")});
            int lastRow = fileTypesModel.getRowCount() - 1;
            fileTypesTable.setRowSelectionInterval(lastRow, lastRow);
        }
    }

    /**
     * Rows are sorted by Filetype's natural ordering, and each row stores a clone. Edits therefore
     * never touch the objects held by Datastore.
     */
    private void populateData() {
        List<Filetype> allFiletypes = Datastore.getAllFiletypes();
        Collections.sort(allFiletypes);
        for (Filetype f : allFiletypes) {
            Filetype clone = f.clone();
            fileTypesModel.addRow(
                    new Object[]{clone.getName(), clone.getExtension(), clone});
        }
    }

    /**
     * Display this dialog.
     */
    public void display() {
        // Blocks, because the dialog is modal, until OK, Cancel or Escape disposes it.
        this.setVisible(true);
    }// display()

    /**
     * Check if cancel button was just pressed.
     * 
     * @return <code>true</code> if cancel button was just pressed,
     *          <code>false</code> otherwise
     */
    public boolean cancelButtonPressed() {
        // Read this after display() returns. Cancel sets it to true, while a successful OK sets it
        // to false.
        return cancelButtonPressed;
    }// public boolean cancelButtonPressed()


    /**
     * Pixel gaps used by the layout: dist between neighbouring components, vDist and lvDist
     * between form rows, and panelMargin at the dialog edges.
     */
    private final int dist = 5;
    private final int vDist = 8;
    private final int lvDist = 10;
    private final int panelMargin = 15;

    /**
     * Short aliases for the SpringLayout edge names used throughout initLayout.
     */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    // Main panel
    private SpringLayout layout;
    private JTable fileTypesTable;
    private FileTypeTableModel fileTypesModel;
    private JScrollPane fileTypesScrollPane;
    private JButton newButton;
    private JButton deleteButton;

    private JLabel nameLabel;
    private JTextField nameTextField;
    private JLabel nameHelpLabel;
    private JLabel descriptionLabel;
    private JTextField descriptionTextField;
    private JLabel descriptionHelpLabel;
    private JLabel extensionLabel;
    private JTextField extensionTextField;
    private JLabel extensionHelpLabel;
    private JLabel needsLabel;
    private JTextField needsTextField;
    private JLabel needsHelpLabel;

    private JButton cancelButton;
    private JButton okButton;
    private JButton helpButton;

    /** Just tells whether cancel button was just pressed */
    private boolean cancelButtonPressed;

    static final long serialVersionUID = 1l;

}// public class EditFileTypesDialog extends JDialog
