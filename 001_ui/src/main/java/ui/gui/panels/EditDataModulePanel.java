/*
 * Swing panel that edits a DataModule: populateData loads the module's values, server and
 * directory settings into the controls, the user edits them, and okEditAction writes them back
 * once preOkEditAction has accepted them. The constructor runs initComponents, initLayout,
 * initListeners and populateData in that order, so every listener is attached when populateData
 * selects the module's type and directory mode, and those selections redraw the panel. Two views
 * share one SpringLayout. The list view has a line-numbered text area, find and replace, and file
 * adding; the directory view has a single path field and, for sources, name filters. Values in the
 * text area are one per line, and the item count, the list-file check and the extension matching
 * all split the text on newlines.
 */
package ui.gui.panels;

import data.Datastore;
import data.Filetype;
import data.URL;
import data.Variable;
import data.module.DataModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Element;
import javax.swing.undo.UndoManager;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.EditParameterValue;
import ui.gui.ModuleEditor;
import ui.gui.PipelineFrame;
import ui.gui.RegExFilterAccessory;
import ui.gui.RemoteFileBrowser;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.dialogs.GenerateValuesDialog;
import ui.gui.listeners.RemoteFileBrowserListener;
import ui.gui.module.ModuleConnectNode;
import ui.gui.module.ModuleGUI;
import ui.gui.module.ModuleGroupPainter;
import ui.gui.workflow.WorkflowGUI;

import util.NativeCalls;

/**
 * The panel that holds all the elements for the editing data modules
 */
@SuppressWarnings(value = "unchecked")
public class EditDataModulePanel extends JPanel implements ModuleEditor, DataModuleEditor {

    /**
     * Receives every undoable edit of the values document through the listener added in
     * initListeners; Ctrl or the menu shortcut key with Z or Y steps it back or forward.
     */
    private UndoManager undoManager;
    /**
     * Parent for the option panes, the file chooser and the generate values dialog; it is hidden
     * while the remote file browser is open and shown again in remoteFilesSelected, and metadata
     * requests go to it only when it is an EditModuleDialog.
     */
    private JDialog owner;
    private DataModule dataModule;
    /**
     * Shared with the owner dialog; initLayout and toggleFindReplaceView attach all constraints to
     * it, and the find and replace view rewires the north edges of the count label and the bottom
     * buttons.
     */
    private SpringLayout layout;

    /**
     * Creates a panel for editing data module
     * @param owner the owner dialog
     * @param dataModule the module to edit
     * @param layout the layout, shared with owner dialog
     */
    public EditDataModulePanel(JDialog owner, DataModule dataModule, SpringLayout layout) {
        this.owner = owner;
        this.dataModule = dataModule;
        this.layout = layout;
        undoManager = new UndoManager();
        // Order matters: initLayout and initListeners use the components created here, and
        // populateData runs last so that selecting the module's data type and directory mode fires
        // the listeners and shows the matching view.
        initComponents();
        initLayout();
        initListeners();
        populateData();
    }

    /**
     * Creates every control but places none. The source-only filter controls and metadataButton
     * stay null for sink modules, so later code guards them with isSource() or a null check.
     */
    private void initComponents() {
        //create components
        if (dataModule.isSource()) {
            topLabel = ComponentFactory.label("Server address:");
            dataCountLabel = ComponentFactory.label("Number of input items: 0");
        } else {
            topLabel = ComponentFactory.label("Server address:");
            dataCountLabel = ComponentFactory.label("Number of output items: 0");
        }

        // The panel always starts outside the find and replace view; its controls are created here
        // but are only added to the panel by toggleFindReplaceView.
        isFindReplaceView = false;
        findLabel = ComponentFactory.label("Find:");
        replaceLabel = ComponentFactory.label("Replace:");
        findTextField = ComponentFactory.textfield(10);
        // Capping only the height lets SpringLayout stretch the field horizontally between its
        // west and east springs without growing it vertically; the same pattern is used for the
        // other fields below.
        findTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, findTextField.getPreferredSize().height));
        replaceTextField = ComponentFactory.textfield(10);
        replaceTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, replaceTextField.getPreferredSize().height));
        findNextButton = ComponentFactory.button("Next");
        findPreviousButton = ComponentFactory.button("Previous");
        replaceFindButton = ComponentFactory.button("Replace & Find");
        replaceAllButton = ComponentFactory.button("Replace All");
        if (dataModule.isSource()) {
            dirModeCheckBox = ComponentFactory.checkbox("Directory Source");
        } else {
            dirModeCheckBox = ComponentFactory.checkbox("Directory Dump");
        }
        dirModeTextField = ComponentFactory.textfield();
        dirModeTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, dirModeTextField.getPreferredSize().height));
        dirModeTextField.setVisible(false);
        // Windows gets a plain '>' arrow on the button, other systems a triangle character.
        if (Constants.isWindows) {
            browseButton = ComponentFactory.button("Browse   >");
        } else {
            browseButton = ComponentFactory.button("Browse   \u25B8");
        }
        browseButton.setVisible(false);
        if (dataModule.isSource()) {
            useFiltersCheckBox = ComponentFactory.checkbox("Use filters");
            dirModeRecursiveCheckBox = ComponentFactory.checkbox("Recursive (search through sub-directories)");
            // These condition names are stored at the front of each filter entry as 'condition:
            // value' and passed back to DataModule.addDirSourceFilter in okEditAction.
            filtersModel = new DefaultComboBoxModel();
            filtersModel.addElement("Contains");
            filtersModel.addElement("Does not contain");
            filtersModel.addElement("Starts with");
            filtersModel.addElement("Ends with");
            filtersModel.addElement("Is equal to");
            filterConditionComboBox = ComponentFactory.combobox(filtersModel);
            filterValueField = ComponentFactory.textfield();
            filtersListModel = new DefaultListModel();
            filtersList = new JList(filtersListModel);
            filtersPane = new JScrollPane(filtersList);
            addFilterButton = ComponentFactory.button("Add");
            removeFilterButton = ComponentFactory.button("Remove");
            removeAllFiltersButton = ComponentFactory.button("Remove All");
            filterLabel1 = ComponentFactory.label("If");
            filterLabel2 = ComponentFactory.label("of the listed conditions are met");
            filterTypeComboBox = ComponentFactory.combobox();
            filterTypeComboBox.addItem("any");
            filterTypeComboBox.addItem("all");
            // The filter controls start hidden; toggleDirModeView shows them only in directory
            // mode while Use filters is checked.
            toggleFilters(false);
        }
        dataTypeLabel = ComponentFactory.label("Data type:");
        dataTypeModel = new DefaultComboBoxModel();
        dataTypeModel.addElement("Directory");
        dataTypeModel.addElement("File");
        // Number and String are offered only to sources that are not in directory mode;
        // toggleDirModeView rebuilds this list whenever the mode changes.
        if (!dataModule.isDirMode() && dataModule.isSource()) {
            dataTypeModel.addElement("Number");
            dataTypeModel.addElement("String");
        }
        dataTypeComboBox = ComponentFactory.combobox(dataTypeModel);
        // File is only the initial selection; populateData replaces it with the module's own
        // parameter type.
        dataTypeComboBox.setSelectedItem("File");
        dataTypeComboBox.setMaximumSize(dataTypeComboBox.getPreferredSize());
        // The file types panel is filled from the module in populateData, read back in
        // okEditAction, and replaced by applyFileTypeAction when extensions match.
        fileTypesPanel = new AcceptableFileTypesPanel(owner, this);
        fileTypesScrollPane = new JScrollPane(fileTypesPanel);
        fileTypesScrollPane.setBorder(BorderFactory.createTitledBorder("Acceptable file types"));
        fileTypesScrollPane.setBackground(getBackground());
        fileTypesScrollPane.setPreferredSize(new Dimension(175, 100));
        fileTypesScrollPane.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));

        valuesTextArea = ComponentFactory.textarea(2, 2);
        // Row header showing one number per line of valuesTextArea; the document listener below
        // rebuilds it on every insert, removal or attribute change.
        lineNumbersTextArea = new JTextArea("1|");
        lineNumbersTextArea.setEditable(false);
        lineNumbersTextArea.setForeground(Color.DARK_GRAY);
        lineNumbersTextArea.setBorder(BorderFactory.createMatteBorder(0, 5, 0, 10, Color.WHITE));
        //the lineNumbersTextArea has to be updated when text is added/deleted to the valuesTextArea
        valuesTextArea.getDocument().addDocumentListener(new DocumentListener() {

            public String getText() {
                int caretPosition = valuesTextArea.getDocument().getLength();
                Element root = valuesTextArea.getDocument().getDefaultRootElement();
                StringBuilder text = new StringBuilder();
                int length = String.valueOf(root.getElementIndex(caretPosition) + 1).length();
                for (int i = 1; i < root.getElementIndex(caretPosition) + 2; i++) {
                    //aligning the line number to the right
                    int l = String.valueOf(i).length();
                    for (int j = l; j <= length; j++) {
                        text.append("  ");
                    }
                    // LINE_SEP is the platform line separator, so each number sits on its own row
                    // of the header.
                    text.append(i).append("|").append(LINE_SEP);
                }
                return text.toString();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                lineNumbersTextArea.setText(getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                lineNumbersTextArea.setText(getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                lineNumbersTextArea.setText(getText());
            }
        });
        //the caret of the line numbers never moves, so the row header only scrolls with the values
        DefaultCaret caret = (DefaultCaret) lineNumbersTextArea.getCaret();
        caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);

        // The line numbers are installed as the row header, so they scroll vertically together
        // with the values.
        valuesScrollPane = new JScrollPane(valuesTextArea);
        valuesScrollPane.setRowHeaderView(lineNumbersTextArea);
        valuesScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        valuesScrollPane.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        valuesScrollPane.setPreferredSize(new Dimension(100, 150));
        separator = new JSeparator();
        separator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
        separator2 = new JSeparator();
        separator2.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
        serverLabel = ComponentFactory.label("Server:");
        serverComboBox = ComponentFactory.combobox();
        // The server box is editable, so any typed address is accepted; okEditAction falls back to
        // localhost when it is left empty.
        serverComboBox.setEditable(true);
        serverComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, serverComboBox.getPreferredSize().height));
        serverComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, serverComboBox.getPreferredSize().height));
        // Offers localhost first, then the address of each saved connection in Userdata. Localhost
        // stays selected until populateData picks the module's server.
        List<ConnectionInfo> connections = Userdata.getUserdata().getConnections();
        serverComboBox.addItem("localhost");
        for (ConnectionInfo ci : connections) {
            serverComboBox.addItem(ci.address);
        }
        serverComboBox.setSelectedItem("localhost");
        clearButton = ComponentFactory.button("Clear All");
        if (Constants.isWindows) {
            addButton = ComponentFactory.button("Browse   >");
        } else {
            addButton = ComponentFactory.button("Browse   \u25B8");
        }
        findReplaceButton = ComponentFactory.button("Find and Replace");
        generateValuesButton = ComponentFactory.button("Generate Values...");
        // The chooser comes from EditParameterValue.getFileChooser(). The regex accessory set here
        // is removed again in okEditAction and cancelEditAction, and the chooser's file filters
        // are reset.
        fileChooser = EditParameterValue.getFileChooser();

        filterAccessory = new RegExFilterAccessory(fileChooser);
        fileChooser.setAccessory(filterAccessory);
        fileChooser.resetChoosableFileFilters();
        // Cached list of known file types that applyFileTypeAction matches extensions against.
        allFiletypes = Datastore.getAllFiletypes();

        // Only sources get a metadata button; initLayout and initListeners test it for null.
        if (dataModule.isSource()) {
            metadataButton = ComponentFactory.button("Add Metadata");
        }

    }

    /**
     * Anchors every component with SpringLayout edges relative to the panel or to its neighbours.
     * From the top: the server row, the values area or directory path, the optional filter block
     * for sources, the count label and buttons, then the data type row. Components for both views
     * are added here and their visibility decides which are seen; the find and replace controls
     * are added later.
     */
    private void initLayout() {

        setLayout(layout);

        //top section of panel
        add(topLabel);
        layout.putConstraint(west, topLabel, panelMargin, west, this);
        layout.putConstraint(north, topLabel, vDist + 9, north, this);

        add(serverComboBox);
        // The server box stretches from its label to dist + 3 pixels left of the directory
        // checkbox, whose east edge is pinned to the panel's right margin.
        layout.getConstraints(serverComboBox).setConstraint(east, Spring.sum(Spring.constant(-dist - 3), layout.getConstraint(west, dirModeCheckBox)));
        layout.putConstraint(west, serverComboBox, dist, east, topLabel);
        layout.putConstraint(north, serverComboBox, vDist + 5, north, this);

        add(dirModeCheckBox);
        layout.putConstraint(east, dirModeCheckBox, -panelMargin, east, this);
        layout.putConstraint(north, dirModeCheckBox, panelMargin, north, this);

        //middle section
        add(valuesScrollPane);
        layout.putConstraint(west, valuesScrollPane, panelMargin, west, this);
        layout.putConstraint(north, valuesScrollPane, vDist, south, serverComboBox);

        add(dirModeTextField);
        // The directory path field spans the same width and position as the values area, since the
        // two are never visible together.
        layout.getConstraints(dirModeTextField).setConstraint(east, layout.getConstraint(east, valuesScrollPane));
        layout.putConstraint(west, dirModeTextField, panelMargin, west, this);
        layout.putConstraint(north, dirModeTextField, vDist, south, serverComboBox);

        add(browseButton);
        layout.putConstraint(east, browseButton, 0, east, dirModeTextField);
        layout.putConstraint(north, browseButton, vDist, south, dirModeTextField);

        if (dataModule.isSource()) {
            add(dirModeRecursiveCheckBox);
            layout.putConstraint(west, dirModeRecursiveCheckBox, panelMargin, west, this);
            layout.putConstraint(north, dirModeRecursiveCheckBox, vDist, south, dirModeTextField);

            add(useFiltersCheckBox);
            layout.putConstraint(west, useFiltersCheckBox, panelMargin, west, this);
            layout.putConstraint(north, useFiltersCheckBox, vDist, south, dirModeRecursiveCheckBox);

            add(filterConditionComboBox);
            layout.putConstraint(west, filterConditionComboBox, panelMargin, west, this);
            layout.putConstraint(north, filterConditionComboBox, vDist, south, useFiltersCheckBox);

            add(filterValueField);
            // The filter value field fills the row from the condition box to the right panel
            // margin; the add, remove and remove all buttons copy its east edge so they share its
            // right side.
            layout.getConstraints(filterValueField).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
            layout.putConstraint(west, filterValueField, dist, east, filterConditionComboBox);
            layout.putConstraint(north, filterValueField, vDist, south, useFiltersCheckBox);

            add(filtersPane);
            layout.getConstraints(filtersPane).setConstraint(east, layout.getConstraint(west, dirModeCheckBox));
            layout.putConstraint(west, filtersPane, panelMargin, west, this);
            // The filter list has no fixed height. Its top is below the condition row and its
            // bottom is vDist above filterLabel1, which is anchored to the separator, so the list
            // fills the space between them.
            layout.getConstraints(filtersPane).setConstraint(south, Spring.sum(Spring.constant(-vDist), layout.getConstraint(north, filterLabel1)));
            layout.putConstraint(north, filtersPane, vDist, south, filterConditionComboBox);

            add(addFilterButton);
            layout.getConstraints(addFilterButton).setConstraint(east, layout.getConstraint(east, filterValueField));
            layout.putConstraint(west, addFilterButton, dist, east, filtersPane);
            layout.putConstraint(north, addFilterButton, vDist, south, filterConditionComboBox);

            add(removeFilterButton);
            layout.getConstraints(removeFilterButton).setConstraint(east, layout.getConstraint(east, filterValueField));
            layout.putConstraint(west, removeFilterButton, dist, east, filtersPane);
            layout.putConstraint(north, removeFilterButton, vDist, south, addFilterButton);

            add(removeAllFiltersButton);
            layout.getConstraints(removeAllFiltersButton).setConstraint(east, layout.getConstraint(east, filterValueField));
            layout.putConstraint(west, removeAllFiltersButton, dist, east, filtersPane);
            layout.putConstraint(north, removeAllFiltersButton, vDist * 2, south, removeFilterButton);

            add(filterLabel1);
            layout.putConstraint(west, filterLabel1, panelMargin, west, this);
            layout.putConstraint(south, filterLabel1, -vDist, north, separator);

            add(filterTypeComboBox);
            layout.putConstraint(west, filterTypeComboBox, dist, east, filterLabel1);
            // This box is aligned by its top edge, 5 pixels above the label's top, while the
            // labels on either side are anchored by their bottom edges to the separator.
            layout.putConstraint(north, filterTypeComboBox, -5, north, filterLabel1);

            add(filterLabel2);
            layout.putConstraint(west, filterLabel2, dist, east, filterTypeComboBox);
            layout.putConstraint(south, filterLabel2, -vDist, north, separator);
        }

        //bootom section
        add(dataCountLabel);
        layout.putConstraint(west, dataCountLabel, panelMargin, west, this);
        layout.putConstraint(north, dataCountLabel, vDist, south, valuesScrollPane);

        add(clearButton);
        layout.putConstraint(east, clearButton, -panelMargin, east, this);
        // These buttons start 3 pixels below the count label's bottom (-vDist + 11 with vDist 8);
        // toggleFindReplaceView re-anchors them a full vDist below it.
        layout.putConstraint(north, clearButton, -vDist + 11, south, dataCountLabel);

        add(addButton);
        layout.putConstraint(east, addButton, -dist, west, clearButton);
        layout.putConstraint(north, addButton, -vDist + 11, south, dataCountLabel);

        add(findReplaceButton);
        layout.putConstraint(east, findReplaceButton, -dist, west, addButton);
        layout.putConstraint(north, findReplaceButton, -vDist + 11, south, dataCountLabel);

        add(generateValuesButton);
        layout.putConstraint(east, generateValuesButton, -dist, west, findReplaceButton);
        // Generate Values is aligned by its bottom edge with Find and Replace, so it follows that
        // button whenever toggleFindReplaceView moves the row.
        layout.putConstraint(south, generateValuesButton, 0, south, findReplaceButton);

        add(separator);
        layout.getConstraints(separator).setConstraint(east, layout.getConstraint(east, valuesScrollPane));
        layout.putConstraint(west, separator, panelMargin, west, this);
        // The separator hangs under addButton, so the data type section moves down with the button
        // row when the find and replace controls push it.
        layout.putConstraint(north, separator, vDist / 4, south, addButton);

        //bottom section 2
        add(dataTypeLabel);
        layout.putConstraint(west, dataTypeLabel, panelMargin, west, this);
        layout.putConstraint(north, dataTypeLabel, vDist / 4, south, separator);

        add(dataTypeComboBox);
        layout.putConstraint(west, dataTypeComboBox, dist, east, dataTypeLabel);
        layout.putConstraint(north, dataTypeComboBox, vDist / 4, south, separator);

        if (metadataButton != null) {
            add(metadataButton);
            layout.putConstraint(east, metadataButton, 0, east, dataTypeComboBox);
            layout.putConstraint(north, metadataButton, vDist, south, dataTypeComboBox);
        }

        add(fileTypesScrollPane);
        layout.getConstraints(fileTypesScrollPane).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
        layout.putConstraint(west, fileTypesScrollPane, dist, east, dataTypeComboBox);
        layout.putConstraint(north, fileTypesScrollPane, vDist / 4, south, separator);

        //make it snug
        layout.putConstraint(east, this, panelMargin, east, valuesScrollPane);
        layout.putConstraint(south, this, vDist, south, fileTypesScrollPane);

        validate();
    }

    /**
     * Shows or hides all filtering components
     */
    private void toggleFilters(boolean filtersEnabled) {
        // Called only for sources, since the filter components exist only then; these nine
        // controls form the whole filter block laid out in initLayout.
        if (filtersEnabled) {
            filterConditionComboBox.setVisible(true);
            filterValueField.setVisible(true);
            filtersPane.setVisible(true);
            addFilterButton.setVisible(true);
            removeFilterButton.setVisible(true);
            removeAllFiltersButton.setVisible(true);
            filterLabel1.setVisible(true);
            filterLabel2.setVisible(true);
            filterTypeComboBox.setVisible(true);
        } else {
            filterConditionComboBox.setVisible(false);
            filterValueField.setVisible(false);
            filtersPane.setVisible(false);
            addFilterButton.setVisible(false);
            removeFilterButton.setVisible(false);
            removeAllFiltersButton.setVisible(false);
            filterLabel1.setVisible(false);
            filterLabel2.setVisible(false);
            filterTypeComboBox.setVisible(false);
        }
    }

    /**
     * Switch the panel between normal mode and directory mode
     * @param isDirMode true for directory mode
     */
    private void toggleDirModeView(boolean isDirMode) {
        // In directory mode, the values area, count label, list buttons and find controls are
        // hidden, and the path field with its Browse button is shown. Leaving directory mode
        // reverses this. In both directions the data type list is rebuilt and the file types pane
        // is shown only for File.
        if (isDirMode) {
            if (dataModule.isSource()) {
                // The filter block follows the Use filters checkbox, so filters reappear on
                // entering directory mode only if the box is still checked.
                toggleFilters(useFiltersCheckBox.isSelected());
            }
            //remove String and Numbers, add Files and Directories
            int selected = dataTypeComboBox.getSelectedIndex();
            dataTypeModel.removeAllElements();
            dataTypeModel.addElement("Directory");
            dataTypeModel.addElement("File");
            int size = dataTypeModel.getSize();
            if (selected >= size) {
                dataTypeComboBox.setSelectedIndex(size - 1);
            } else {
                dataTypeComboBox.setSelectedIndex(selected);
            }
            separator.setVisible(true);
            dataTypeLabel.setVisible(true);
            dataTypeComboBox.setVisible(true);
            if (dataTypeComboBox.getSelectedItem().equals("File")) {
                fileTypesScrollPane.setVisible(true);
            } else {
                fileTypesScrollPane.setVisible(false);
            }
            findLabel.setVisible(false);
            dataCountLabel.setVisible(false);
            addButton.setVisible(false);
            clearButton.setVisible(false);
            findReplaceButton.setVisible(false);
            generateValuesButton.setVisible(false);
            findLabel.setVisible(false);
            findTextField.setVisible(false);
            findNextButton.setVisible(false);
            findPreviousButton.setVisible(false);
            replaceLabel.setVisible(false);
            replaceTextField.setVisible(false);
            replaceFindButton.setVisible(false);
            replaceAllButton.setVisible(false);
            separator2.setVisible(false);
            valuesScrollPane.setVisible(false);
            dirModeTextField.setVisible(true);
            browseButton.setVisible(true);
        } else {
            //add String and Numbers for sources
            int selected = dataTypeComboBox.getSelectedIndex();
            dataTypeModel.removeAllElements();
            dataTypeModel.addElement("Directory");
            dataTypeModel.addElement("File");
            if (dataModule.isSource()) {
                // Leaving directory mode always hides the filter block, because filters apply only
                // to directory sources; the Use filters checkbox keeps its state for the next
                // switch.
                toggleFilters(false);
                dataTypeModel.addElement("Number");
                dataTypeModel.addElement("String");
            }
            int size = dataTypeModel.getSize();
            if (selected >= size) {
                dataTypeComboBox.setSelectedIndex(size - 1);
            } else {
                dataTypeComboBox.setSelectedIndex(selected);
            }
            dataTypeLabel.setVisible(true);
            dataTypeComboBox.setVisible(true);
            if (dataTypeComboBox.getSelectedItem().equals("File")) {
                fileTypesScrollPane.setVisible(true);
            } else {
                fileTypesScrollPane.setVisible(false);
            }
            findLabel.setVisible(true);
            dataCountLabel.setVisible(true);
            addButton.setVisible(true);
            clearButton.setVisible(true);
            findReplaceButton.setVisible(true);
            generateValuesButton.setVisible(true);
            findTextField.setVisible(true);
            findNextButton.setVisible(true);
            findPreviousButton.setVisible(true);
            replaceLabel.setVisible(true);
            replaceTextField.setVisible(true);
            replaceFindButton.setVisible(true);
            replaceAllButton.setVisible(true);
            separator.setVisible(true);
            separator2.setVisible(true);
            valuesScrollPane.setVisible(true);
            dirModeTextField.setVisible(false);
            browseButton.setVisible(false);
        }
        validate();
    }
    /**
     * Find and replace texts saved when the view closes and put back into the fields when it
     * reopens; both start empty.
     */
    private String previousFind = "";
    private String previousReplace = "";

    /**
     * Switch the panel between normal mode and find and replace mode
     * @param isFindReplace true for find and repalce mode
     */
    private void toggleFindReplaceView(boolean isFindReplace) {
        // Opening adds two rows of find and replace controls under the values area, then moves the
        // count label and the Clear, Browse and Find and Replace buttons below separator2. Closing
        // removes those controls and anchors the row under the values area again.
        if (isFindReplace) {
            add(findLabel);
            layout.putConstraint(west, findLabel, panelMargin, west, this);
            layout.putConstraint(north, findLabel, vDist, south, valuesScrollPane);

            add(findNextButton);
            layout.putConstraint(east, findNextButton, -panelMargin, east, this);
            layout.putConstraint(north, findNextButton, -vDist + 11, south, valuesScrollPane);

            add(findPreviousButton);
            layout.putConstraint(east, findPreviousButton, -dist, west, findNextButton);
            layout.putConstraint(north, findPreviousButton, -vDist + 11, south, valuesScrollPane);

            add(findTextField);
            layout.getConstraints(findTextField).setConstraint(east, layout.getConstraint(west, findPreviousButton));
            layout.putConstraint(west, findTextField, dist, east, findLabel);
            layout.putConstraint(north, findTextField, vDist, south, valuesScrollPane);

            add(replaceLabel);
            layout.putConstraint(west, replaceLabel, panelMargin, west, this);
            layout.putConstraint(north, replaceLabel, vDist, south, findTextField);

            add(replaceFindButton);
            layout.putConstraint(east, replaceFindButton, -panelMargin, east, this);
            layout.putConstraint(north, replaceFindButton, -vDist + 11, south, findTextField);

            add(replaceAllButton);
            layout.putConstraint(east, replaceAllButton, -dist, west, replaceFindButton);
            layout.putConstraint(north, replaceAllButton, -vDist + 11, south, findTextField);

            add(replaceTextField);
            layout.getConstraints(replaceTextField).setConstraint(east, layout.getConstraint(west, replaceAllButton));
            layout.putConstraint(west, replaceTextField, dist, east, replaceLabel);
            layout.putConstraint(north, replaceTextField, vDist, south, findTextField);

            add(separator2);
            layout.getConstraints(separator2).setConstraint(east, layout.getConstraint(east, valuesScrollPane));
            layout.putConstraint(west, separator2, panelMargin, west, this);
            layout.putConstraint(north, separator2, vDist, south, replaceTextField);

            layout.putConstraint(north, dataCountLabel, vDist, south, separator2);
            layout.putConstraint(north, clearButton, vDist, south, dataCountLabel);
            layout.putConstraint(north, addButton, vDist, south, dataCountLabel);
            layout.putConstraint(north, findReplaceButton, vDist, south, dataCountLabel);

            findTextField.setText(previousFind);
            replaceTextField.setText(previousReplace);

            // Focus goes to the find field; pressing Enter there runs findNextAction through that
            // field's key listener.
            findTextField.requestFocus();
            //when in find and replace view, pressing enter should not trigger default button
            defaultButton = getRootPane().getDefaultButton();
            getRootPane().setDefaultButton(null);
        } else {
            remove(findLabel);
            remove(replaceLabel);
            remove(findTextField);
            remove(replaceTextField);
            remove(findNextButton);
            remove(findPreviousButton);
            remove(replaceFindButton);
            remove(replaceAllButton);
            remove(separator2);

            layout.putConstraint(north, dataCountLabel, vDist, south, valuesScrollPane);
            layout.putConstraint(north, clearButton, vDist, south, dataCountLabel);
            layout.putConstraint(north, addButton, vDist, south, dataCountLabel);
            layout.putConstraint(north, findReplaceButton, vDist, south, dataCountLabel);

            // The current texts are kept before the fields are removed, so reopening the view by
            // button, Ctrl+F or the menu shortcut with F shows the last search again.
            previousFind = findTextField.getText();
            previousReplace = replaceTextField.getText();

            valuesTextArea.requestFocus();
            // Restores the default button that was put aside when the view opened, so Enter in the
            // dialog behaves as before.
            getRootPane().setDefaultButton(defaultButton);
        }
        validate();
    }

    /**
     * Text from GenerateValuesDialog is appended as is at the end of the values, with no newline
     * added in front, and the item count is then refreshed.
     */
    private void generateValuesButtonAction() {
        String values = GenerateValuesDialog.showDialog(owner);
        valuesTextArea.append(values);
        displayDataItemsInfo();
    }

    /**
     * Initializes all listeners
     */
    private void initListeners() {
        // Only SELECTED events are handled, so a type change runs dataTypeChanged once rather than
        // again for the DESELECTED event of the old item.
        dataTypeComboBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    dataTypeChanged();
                }
            }
        });

        addButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addButtonAction();
            }
        });

        if(metadataButton != null){
            // With any owner other than an EditModuleDialog, the button does nothing.
            metadataButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    //if this is the edit data module dialog use the method of the owner
                    if(owner instanceof EditModuleDialog)
                        ((EditModuleDialog)owner).metadataButtonAction(true);
                }
            });
        }

        // One button both opens and closes the find and replace view by flipping
        // isFindReplaceView.
        findReplaceButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                isFindReplaceView = !isFindReplaceView;
                toggleFindReplaceView(isFindReplaceView);
            }
        });

        generateValuesButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                generateValuesButtonAction();
            }
        });

        findNextButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                findNextAction();
            }
        });

        findPreviousButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                findPreviousAction();
            }
        });

        replaceFindButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                replaceFindAction();
            }
        });

        replaceAllButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                replaceAllAction();
            }
        });

        clearButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Only YES empties the values and refreshes the count; since the clear goes
                // through the document, the undo manager records it like any other edit.
                int retVal = JOptionPane.showConfirmDialog(owner, "Are you sure you want to clear the list?", "Confirm clearing",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
                if (retVal == JOptionPane.YES_OPTION) {
                    valuesTextArea.setText("");
                    displayDataItemsInfo();
                }
            }
        });

        // The count is refreshed on every key release, so typed, deleted or pasted lines are
        // counted at once; key presses handle undo and redo.
        valuesTextArea.addKeyListener(new KeyListener() {

            public void keyReleased(KeyEvent e) {
                displayDataItemsInfo();
            }

            public void keyPressed(KeyEvent e) {
                // The modifier set must match exactly, so Ctrl+Z undoes but Ctrl+Shift+Z does not.
                // The second branch of each pair covers the platform menu shortcut key, such as
                // Command on OS X.
                if ((e.getModifiers() == (KeyEvent.CTRL_MASK)) && (e.getKeyCode() == KeyEvent.VK_Z)) { //ctrl
                    undoManager.undo();
                } else if ((e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) && (e.getKeyCode() == KeyEvent.VK_Z)) { //menu shortcut key
                    undoManager.undo();
                } else if ((e.getModifiers() == (KeyEvent.CTRL_MASK)) && (e.getKeyCode() == KeyEvent.VK_Y)) { //ctrl
                    undoManager.redo();
                } else if ((e.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) && (e.getKeyCode() == KeyEvent.VK_Y)) { //menu shortcut key
                    undoManager.redo();
                }
            }

            public void keyTyped(KeyEvent e) {
            }
        });

        // Every document edit, whether typed or made through setText by cut, paste, clear or
        // replace, is stored in undoManager, which is what the key shortcuts step through.
        valuesTextArea.getDocument().addUndoableEditListener(new UndoableEditListener() {

            public void undoableEditHappened(UndoableEditEvent e) {
                undoManager.addEdit(e.getEdit());
            }
        });

        // Checking or unchecking directory mode swaps the whole view; populateData's setSelected
        // also comes through here when it changes the state.
        dirModeCheckBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                toggleDirModeView(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        if (dataModule.isSource()) {
            // Only sources have filter controls, so their listeners are attached only for sources.
            useFiltersCheckBox.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    toggleFilters(e.getStateChange() == ItemEvent.SELECTED);
                }
            });

            addFilterButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    addFilterAction();
                }
            });

            removeFilterButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    removeFilterAction();
                }
            });

            removeAllFiltersButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    removeAllFiltersAction();
                }
            });

            filtersList.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent e) {
                    filtersListSelectionChanged();
                }
            });
        }

        browseButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                browseButtonAction();
            }
        });

        //right click popup with the edit actions
        valuesTextArea.addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent arg0) {
            }

            // The popup opens on a right button press, or on OS X on a press of any button while
            // Ctrl is held. A new menu with Cut, Copy, Paste and Select All is built on each
            // press.
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON3 || (Constants.isOSX && ((e.getModifiers() & MouseEvent.CTRL_MASK) == MouseEvent.CTRL_MASK))) {
                    JPopupMenu editPM = new JPopupMenu();

                    editPM.add(new AbstractAction("Cut") {

                        static final long serialVersionUID = 1L;

                        // Cut copies the selection to the system clipboard, then rebuilds the text
                        // without the range from selection start to end, so 'abcd' with 'bc'
                        // selected becomes 'ad'. The item count is refreshed afterwards.
                        public void actionPerformed(ActionEvent arg0) {
                            String text = valuesTextArea.getText();
                            String selText = valuesTextArea.getSelectedText();

                            // put into clipboard
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selText), null);

                            String newText = text.substring(0, valuesTextArea.getSelectionStart()) + text.substring(valuesTextArea.getSelectionEnd());
                            valuesTextArea.setText(newText);
                            displayDataItemsInfo();
                        }
                    });
                    editPM.add(new AbstractAction("Copy") {

                        static final long serialVersionUID = 1L;

                        public void actionPerformed(ActionEvent arg0) {
                            String selText = valuesTextArea.getSelectedText();
                            // put into clipboard
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(selText), null);
                        }
                    });
                    editPM.add(new AbstractAction("Paste") {

                        static final long serialVersionUID = 1L;

                        // Paste splices the clipboard string over the current selection and puts
                        // the caret right after it. With 'abcd', 'bc' selected and 'XY' on the
                        // clipboard, the text becomes 'aXYd' and the caret lands at 1 + 2 = 3.
                        // Only content offered in the string flavor is read.
                        public void actionPerformed(ActionEvent arg0) {
                            String text = valuesTextArea.getText();
                            String clipboard_text = null;

                            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                            Transferable contents = clipboard.getContents(null);

                            boolean hasText = (contents != null) &&
                                    contents.isDataFlavorSupported(DataFlavor.stringFlavor);
                            if (hasText) {
                                try {
                                    clipboard_text = (String) contents.getTransferData(DataFlavor.stringFlavor);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            String newText = text.substring(0, valuesTextArea.getSelectionStart()) + clipboard_text +
                                    text.substring(valuesTextArea.getSelectionEnd());
                            // The new caret position is computed before setText, while the
                            // selection start still refers to the old text.
                            int newSelectionStart = valuesTextArea.getSelectionStart() + clipboard_text.length();

                            valuesTextArea.setText(newText);
                            valuesTextArea.setSelectionStart(newSelectionStart);
                            valuesTextArea.setSelectionEnd(newSelectionStart);
                            displayDataItemsInfo();
                        }
                    });
                    editPM.add(new JPopupMenu.Separator());
                    editPM.add(new AbstractAction("Select All") {

                        static final long serialVersionUID = 1L;

                        public void actionPerformed(ActionEvent arg0) {
                            // Focus is requested first so that the selection made next is shown in
                            // the area.
                            valuesTextArea.requestFocusInWindow();
                            valuesTextArea.setSelectionStart(0);
                            valuesTextArea.setSelectionEnd(valuesTextArea.getText().length());
                            valuesTextArea.repaint();
                        }
                    });

                    editPM.show(valuesTextArea, e.getX(), e.getY());
                }
            }

            public void mouseReleased(MouseEvent arg0) {
            }

            public void mouseEntered(MouseEvent arg0) {
            }

            public void mouseExited(MouseEvent arg0) {
            }
        });

        

        // A second key listener handles the find shortcuts: Ctrl+F or the menu shortcut with F
        // opens the find and replace view, and Escape closes it.
        valuesTextArea.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent event) {

                // Lets go into find and replace on Ctrl+F or Command+F
                if ((event.getModifiers() == (KeyEvent.CTRL_MASK)) && (event.getKeyCode() == KeyEvent.VK_F)) { // ctrl+F

                    isFindReplaceView = true;
                    toggleFindReplaceView(isFindReplaceView);
                } else if ((event.getModifiers() == Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) && (event.getKeyCode() == KeyEvent.VK_F)) {
                    isFindReplaceView = true;
                    toggleFindReplaceView(isFindReplaceView);
                } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    isFindReplaceView = false;
                    toggleFindReplaceView(isFindReplaceView);
                }
            }
        });


        // In the find field, Enter searches forward and Escape closes the view; the replace field
        // reacts only to Escape.
        findTextField.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    isFindReplaceView = false;
                    toggleFindReplaceView(isFindReplaceView);
                }else if(event.getKeyCode() == KeyEvent.VK_ENTER){
                    findNextAction();
                }
            }
        });

        replaceTextField.addKeyListener(new KeyAdapter(){
            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    isFindReplaceView = false;
                    toggleFindReplaceView(isFindReplaceView);
                }
            }

        });
    }

    /**
     * Uses the file extensions to determine the acceptable file types
     */
    public void applyFileTypeAction() {
        // Works only in list view with File selected. It gathers the extensions of the entered
        // lines and, if at least one is found, replaces the file types panel's selection with the
        // types that Filetype.matchFiletype returns for them.
        if (dirModeCheckBox.isSelected() || !dataTypeComboBox.getSelectedItem().equals("File")) {
            return;
        }

        Set<String> extlist = new HashSet<String>();
        String[] datavalues = null; // break values apart on new lines
        // Lines are split on \n only and each is trimmed; only lines containing a dot yield an
        // extension, taken from the last dot onward.
        datavalues = valuesTextArea.getText().split("\n");

        for (String s : datavalues) {
            s = s.trim();

            if (s.contains(".")) {

                // ".gz" is kept together with the preceding extension. So "scan.nii.gz" yields
                // ".nii.gz", "scan.gz" yields ".gz" and "scan.nii" yields ".nii"; extensions keep
                // their leading dot.
                if (s.endsWith(".gz")) {
                    s = s.substring(0, s.length() - 3);
                    extlist.add((s.contains(".") ? s.substring(s.lastIndexOf(".")) : "") + ".gz");
                } else {
                    extlist.add(s.substring(s.lastIndexOf(".")));
                }
            }
        }

        // If no line has an extension, the file types panel is left as it was rather than cleared.
        if (extlist.isEmpty()) {
            return;
        }

        // The HashSet keeps each matched file type once even when several extensions map to it,
        // and extensions with no match are dropped; the LinkedList copy has no particular order.
        Set<Filetype> filetypes = new HashSet<Filetype>();
        for (String ext : extlist) {
            Filetype ft = Filetype.matchFiletype(ext, allFiletypes, true);
            if (ft != null) {
                filetypes.add(ft);
            }
        }

        List<Filetype> flist = new LinkedList<Filetype>();
        flist.addAll(filetypes);
        fileTypesPanel.setDataModuleFileTypes(flist);
    }

    /**
     * Add a new filter to the list; used for source data modules in directory mode
     */
    private void addFilterAction() {
        // An empty value adds nothing. Each entry is stored as 'condition: value', for example
        // 'Ends with: .nii', and okEditAction splits it back at the first ': '. Because condition
        // names contain no ': ', a value that does is still recovered whole.
        String value = filterValueField.getText();
        if (value.length() == 0) {
            return;
        }
        String type = (String) filterConditionComboBox.getSelectedItem();
        filtersListModel.addElement(type + ": " + value);
        filterValueField.setText("");
        removeAllFiltersButton.setEnabled(true);
    }

    /**
     * Remove a filter from the filters list; used for data modules in directory mode
     */
    private void removeFilterAction() {
        // The remove button is disabled after each removal because the selection is gone; Remove
        // All is disabled only once the list is empty.
        int index = filtersList.getSelectedIndex();
        if (index >= 0) {
            filtersListModel.remove(index);
        }
        removeFilterButton.setEnabled(false);
        if (filtersListModel.isEmpty()) {
            removeAllFiltersButton.setEnabled(false);
        }
    }

    /**
     * Removes all filters from the filters list; used for data modules in directory mode
     */
    private void removeAllFiltersAction() {
        filtersListModel.removeAllElements();
        removeFilterButton.setEnabled(false);
        removeAllFiltersButton.setEnabled(false);
    }

    /**
     * When a filter is seleted from the list, this wil enable or disable the 'Removed Filter' button
     */
    private void filtersListSelectionChanged() {
        // Remove is enabled only while a filter is selected in the list.
        int index = filtersList.getSelectedIndex();
        if (index < 0) {
            removeFilterButton.setEnabled(false);
        } else {
            removeFilterButton.setEnabled(true);
        }
        if (filtersModel.getSize() == 0) {
            removeAllFiltersButton.setEnabled(false);
        }
    }

    /**
     * Finds the next occurance of the text being searched
     */
    private void findNextAction() {
        // Searches forward from the end of the current selection, then wraps to the text before
        // it. With 'ab ab' and 0..2 selected, the search starts at 2 and selects 3..5; the next
        // call finds nothing after 5 and selects 0..2 again. Matching is case-sensitive, and if
        // the text has no match the selection stays as it was.
        String valuesText = valuesTextArea.getText();
        int endi = valuesTextArea.getSelectionEnd();

        // Positions found in bottom are relative to endi, so they are shifted by endi when
        // selecting. The top part includes the current selection, so a text with a single match
        // selects that match again.
        String top = valuesText.substring(0, endi);
        String bottom = valuesText.substring(endi, valuesText.length());
        String findText = findTextField.getText();

        if (findText.length() <= 0) {
            return;
        }

        int loc = bottom.indexOf(findText);

        if (loc >= 0) { // in bottom
            valuesTextArea.requestFocusInWindow();
            valuesTextArea.setSelectionStart(loc + endi);
            valuesTextArea.setSelectionEnd(loc + endi + findText.length());
        } else {
            // No more searches in bottom, search on top if not found previously

            loc = top.indexOf(findText);

            if (loc >= 0) { // in top
                valuesTextArea.requestFocusInWindow();
                valuesTextArea.setSelectionStart(loc);
                valuesTextArea.setSelectionEnd(loc + findText.length());
            }
        }
    }

    /**
     * Finds the previous occurance of the text being searched
     */
    private void findPreviousAction() {
        // Mirrors findNextAction backwards: it selects the last match before the selection start,
        // or else the last match from there to the end, which wraps around. With 'ab ab' and 3..5
        // selected, the top 'ab ' gives 0..2; from there the top is empty and the bottom yields
        // 3..5.
        String valuesText = valuesTextArea.getText();
        int starti = valuesTextArea.getSelectionStart();

        String top = valuesText.substring(0, starti);
        String bottom = valuesText.substring(starti, valuesText.length());
        String findText = findTextField.getText();

        if (findText.length() <= 0) {
            return;
        }

        int loc = top.lastIndexOf(findText);

        if (loc >= 0) { // in top
            valuesTextArea.requestFocusInWindow();
            valuesTextArea.setSelectionStart(loc);
            valuesTextArea.setSelectionEnd(loc + findText.length());
        } else {
            // No more searches in top, search on bottom if not found previously
            loc = bottom.lastIndexOf(findText);

            if (loc >= 0) { // in bottom
                valuesTextArea.requestFocusInWindow();
                valuesTextArea.setSelectionStart(loc + starti);
                valuesTextArea.setSelectionEnd(loc + starti + findText.length());
            }
        }
    }

    /**
     * Replaces all occurences of a given text with another
     * @param source the string to parse
     * @param toReplace the substring to replace
     * @param replacement the replacement string
     * @return the 'cleaned up' source with replaced toReplace
     */
    public static String replaceAll(String source, String toReplace, String replacement) {
        // Replaces literal occurrences from the last one backwards. Each replacement changes only
        // text to the right of the next index, so indices found in the unchanged source stay valid
        // in the builder. Example: replacing '.nii' with '.gz' in 'a.nii b.nii' first hits index 7
        // and gives 'a.nii b.gz'; lastIndexOf from 6 then finds 1, giving 'a.gz b.gz'. A source
        // without the substring is returned as it is. Callers in this panel never pass an empty
        // search string.
        int idx = source.lastIndexOf(toReplace);
        if (idx != -1) {
            StringBuilder ret = new StringBuilder(source);
            ret.replace(idx, idx + toReplace.length(), replacement);
            while ((idx = source.lastIndexOf(toReplace, idx - 1)) != -1) {
                ret.replace(idx, idx + toReplace.length(), replacement);
            }
            source = ret.toString();
        }
        return source;
    }

    /**
     * Replaces all occurances of the text being searched with the given replace string
     */
    private void replaceAllAction() {
        // Replaces every occurrence at once through the static replaceAll; an empty find text does
        // nothing. The whole text is set again, so the change is recorded for undo.
        String valuesText = valuesTextArea.getText();
        String findText = findTextField.getText();
        String replaceText = replaceTextField.getText();

        if (findText.length() == 0) {
            return;
        }

        valuesText = replaceAll(valuesText, findText, replaceText);

        valuesTextArea.setText(valuesText);
    }

    /**
     * Replace the current occurance of the find text with the replacement text
     */
    private void replaceFindAction() {
        // Works in two steps. If the selection is exactly the find text, it is replaced and the
        // caret is placed after the replacement; then findNextAction always selects the next
        // match. So a first press with no match selected only finds, and a second press replaces.
        String valuesText = valuesTextArea.getText();
        String findText = findTextField.getText();
        String replaceText = replaceTextField.getText();

        if (findText.length() == 0 || !valuesText.contains(findText)) {
            return;
        }

        // Test if something is selected
        if ((valuesTextArea.getSelectionEnd() != valuesTextArea.getSelectionStart())) {
            String selectText = valuesTextArea.getSelectedText();
            if (selectText.length() > 0) {
                if (selectText.equals(findText)) {
                    int starti = valuesTextArea.getSelectionStart();

                    String top = valuesText.substring(0, starti);
                    String bottom = valuesText.substring(starti, valuesText.length());
                    // bottom begins with the selected match, so its first occurrence is the
                    // selected one, and the text before the selection is left untouched.
                    bottom = NativeCalls.replaceFirst(bottom, findText, replaceText);
                    // The caret goes right after the replacement: a selection starting at 1
                    // replaced by '.gz' gives 1 + 3 = 4. findNextAction then searches from there,
                    // so the inserted text is not matched again even if it contains the find text.
                    int newStarti = starti + replaceText.length();

                    valuesTextArea.setText(top + bottom);
                    valuesTextArea.setSelectionStart(newStarti);
                    valuesTextArea.setSelectionEnd(newStarti);
                }
            }
        }
        findNextAction(); // always select the next one
    }

    /**
     * Shows the number of data items and warns if more then one .list file
     */
    private void displayDataItemsInfo() {
        // More than one .list file takes precedence over the count and turns the label red.
        // Otherwise the label shows the number of non-blank lines in black, worded as input items
        // for sources and output items for sinks.
        int itemcount = countDataItems();
        int listcount = countListItems();

        if (listcount > 1) {
            dataCountLabel.setText("Error: only one .list file is allowed.");
            dataCountLabel.setForeground(Color.RED);
        } else if (dataModule.isSource()) {
            dataCountLabel.setText("Number of input items: " + itemcount);
            dataCountLabel.setForeground(Color.BLACK);
        } else {
            dataCountLabel.setText("Number of output items: " + itemcount);
            dataCountLabel.setForeground(Color.BLACK);
        }
    }

    /**
     * Counts the number of data items
     * @return an integer of the count
     */
    private int countDataItems() {
        // Counts non-blank lines after trimming: 'a\n\n  \nb' gives 2, and an empty text gives 0
        // because split returns a single empty string.
        int itemcount = 0;
        String[] datavalues = valuesTextArea.getText().split("\n");
        for (String s : datavalues) {
            s = s.trim();

            if (s.length() > 0) {
                itemcount++;
            }
        }

        return itemcount;
    }

    /**
     * Counts the number of list files
     * @return the number of .list files
     */
    private int countListItems() {
        int listcount = 0;

        // Only File data can hold list files, so other types count 0. The part after the last dot
        // must equal 'list' exactly: 'in.list' counts, while 'in.LIST' and 'in.list.gz' do not.
        if (!dataTypeComboBox.getSelectedItem().toString().equals("File")) {
            return 0;
        }

        String[] datavalues = valuesTextArea.getText().split("\n");
        for (String s : datavalues) {
            s = s.trim();
            if (s.contains(".")) {
                int periodIndex = s.lastIndexOf(".");
                String fileExtension = s.substring(periodIndex + 1);
                if (fileExtension.equals("list")) {
                    listcount++;
                }
            }
        }



        return listcount;
    }

    /**
     * Fills the panel with data from the data module connected to it
     */
    private void populateData() {
        // Selecting the parameter type here fires dataTypeChanged through the listener already
        // attached, which sets the button and pane states for that type.
        String modType = dataModule.getParameterType();
        dataTypeComboBox.setSelectedItem(modType);
        // The directory mode checkbox is offered only for Directory and File parameters.
        if (modType.equals("Directory") || modType.equals("File")) {
            dirModeCheckBox.setVisible(true);
        } else {
            dirModeCheckBox.setVisible(false);
        }

        if (!dataModule.isDirMode()) { // not in directory mode
            // Collect all values from the data module parameter
            StringBuilder sb = new StringBuilder();
            List<Variable> values = dataModule.getValues();

            // Put all values in the gui one per line
            if (!modType.equals("Directory") && !modType.equals("File")) {
                for (Variable val : values) {
                    sb.append(val.getRawValue()).append("\n");
                }
            } else {
                // Select the server if one exists
                String serverAddress = dataModule.getServerAddress();
                // A module without a server address keeps localhost. Since the box is editable, an
                // address that is not among the saved connections is still shown.
                if (serverAddress != null) {
                    serverComboBox.setSelectedItem(serverAddress);
                }
                for (Variable val : values) {
                    String value = val.getRawValue();
                    URL valURL = URL.makeURL(value);
                    if (valURL == null) {
                        continue;
                    }
                    if (valURL.isPipelineURL()) {
                        sb.append(valURL.getPath());
                    } else {
                        sb.append(value);
                    }
                    sb.append("\n");
                }
            }
            // trim removes the newline added after the last value, as well as any whitespace at
            // the start or end of the whole block.
            valuesTextArea.setText(sb.toString().trim());
            displayDataItemsInfo();
        } else {
            // populate dirMode stuff
            List<Variable> values = dataModule.getValues();
            // In directory mode only the first value is used: its host and port go to the server
            // box and its path to the directory field.
            if (!values.isEmpty()) {
                URL valURL = URL.makeURL(values.get(0).getRawValue());
                if (valURL != null) {
                    serverComboBox.setSelectedItem(valURL.getHostAndPort());
                    dirModeTextField.setText(valURL.getPath());
                }
            }
            if (dataModule.isSource()) {
                dirModeRecursiveCheckBox.setSelected(dataModule.isDirModeRecursive());
                useFiltersCheckBox.setSelected(dataModule.isDirSourceUsingFilters());
                if (useFiltersCheckBox.isSelected()) {
                    // The any/all index is set only when filters are in use; otherwise the box
                    // keeps its first entry, 'any'.
                    filterTypeComboBox.setSelectedIndex(dataModule.getDirSourceFilterType());
                }

                filtersListModel.clear();
                for (DataModule.DirSourceFilter dsf : dataModule.getDirSourceFilters()) {
                    filtersListModel.addElement(dsf.getCondition() + ": " + dsf.getValue());
                }

                // With no saved filters both remove buttons start disabled; otherwise they keep
                // the enabled state they were created with.
                if (filtersListModel.isEmpty()) {
                    removeFilterButton.setEnabled(false);
                    removeAllFiltersButton.setEnabled(false);
                }
            }
        }




        // Set all the file types
        fileTypesPanel.setDataModuleFileTypes(dataModule.getFileTypes());

        // setSelected fires the checkbox listener only when the state changes, so
        // toggleDirModeView is also called directly. This applies the view for a module outside
        // directory mode, where the box stays unchecked and no event fires.
        dirModeCheckBox.setSelected(dataModule.isDirMode());
        toggleDirModeView(dataModule.isDirMode());
    }

    /**
     * Changes the elements for the data panel based on the selected data type
     */
    private void dataTypeChanged() {
        // File shows the file types pane. File and Directory enable adding paths and choosing a
        // server, and show the directory mode checkbox; Number and String disable those and hide
        // the checkbox. The count is refreshed because countListItems counts list files only for
        // File.
        String selected = (String) dataTypeComboBox.getSelectedItem();

        if (selected.equals("File")) {
            fileTypesScrollPane.setVisible(true);
            addButton.setEnabled(true);
            serverLabel.setEnabled(true);
            serverComboBox.setEnabled(true);
            dirModeCheckBox.setVisible(true);
        } else {
            fileTypesScrollPane.setVisible(false);
            if (selected.equals("Directory")) {
                addButton.setEnabled(true);
                serverLabel.setEnabled(true);
                serverComboBox.setEnabled(true);
                dirModeCheckBox.setVisible(true);
            } else {
                addButton.setEnabled(false);
                serverLabel.setEnabled(false);
                serverComboBox.setEnabled(false);
                dirModeCheckBox.setVisible(false);
            }
        }

        displayDataItemsInfo();
    }

    /**
     * Popup entry that picks local paths with the file chooser. With true it fills the directory
     * field used in directory mode; with false it appends to the values, choosing directories or
     * files by the current data type. The label is fixed when the entry is built, and a new popup
     * is built on each click.
     */
    class addLocalFilesAction extends AbstractAction {
        static final long serialVersionUID = 1L;
        private boolean isDirSource;

        public addLocalFilesAction(boolean b) {
            isDirSource = b;

            String dataType = (String) dataTypeComboBox.getSelectedItem();
            if (isDirSource) {
                putValue("Name", "Local directories");
            } else if (dataType.equals("Directory")) {
                putValue("Name", "Local directories");
            } else {
                putValue("Name", "Local files");
            }
        }

        public void actionPerformed(ActionEvent arg0) {
            final String dataType = (String) dataTypeComboBox.getSelectedItem();

            if (isDirSource) {
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else if (dataType.equals("Directory")) {
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            } else {
                fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            }

            // Multiple selection is always on, but in directory mode only the first selected
            // directory is used.
            fileChooser.setMultiSelectionEnabled(true);

            // run the file chooser
            int returnVal = fileChooser.showOpenDialog(owner);

            if (returnVal == JFileChooser.APPROVE_OPTION) {

                File[] selectedFiles = fileChooser.getSelectedFiles();

                if (isDirSource) {
                    dirModeTextField.setText(selectedFiles[0].getPath());
                } else {

                    // Each chosen path ends with a newline: for text 'a' with no final newline,
                    // choosing b and c gives 'a\nb\nc\n'.
                    StringWriter sw = new StringWriter();
                    for (int i = 0; i < selectedFiles.length; i++) {
                        sw.append(selectedFiles[i].getPath() + "\n");
                    }
                    // start on a new line if previous values exist
                    if (!valuesTextArea.getText().endsWith("\n") && valuesTextArea.getText().length() != 0) {
                        valuesTextArea.append("\n");
                    }
                    valuesTextArea.append(sw.toString());

                    displayDataItemsInfo();
                }
            }
        }
    }

    /**
     * Popup entry that opens a RemoteFileBrowser on the selected server and receives the chosen
     * paths in remoteFilesSelected. The owner dialog is hidden once the browser opens and shown
     * again in the callback, whatever was chosen.
     */
    class addRemoteFilesAction extends AbstractAction implements RemoteFileBrowserListener {

        static final long serialVersionUID = 1L;
        private boolean isDirSource;

        public addRemoteFilesAction(boolean b) {
            isDirSource = b;

            String dataType = (String) dataTypeComboBox.getSelectedItem();
            if (isDirSource) {
                putValue("Name", "Remote directories");
            } else if (dataType.equals("Directory")) {
                putValue("Name", "Remote directories");
            } else {
                putValue("Name", "Remote files");
            }
        }

        public void actionPerformed(ActionEvent arg0) {
            new RemoteFileBrowser().open((String) serverComboBox.getSelectedItem(), this);

            owner.setVisible(false);
        }

        /**
         * A null path list changes nothing but still shows the owner again. Directory mode takes
         * only the first path; otherwise each path is appended on its own line, after a newline if
         * the text does not already end with one.
         */
        public void remoteFilesSelected(int index, List<String> paths) {
            if (paths != null) {
                if (isDirSource) {
                    dirModeTextField.setText(paths.get(0));
                } else {

                    if (!valuesTextArea.getText().endsWith("\n") && valuesTextArea.getText().length() != 0) {
                        valuesTextArea.append("\n");
                    }
                    for (String path : paths) {
                        valuesTextArea.append(path + "\n");
                    }

                    displayDataItemsInfo();
                }

            }
            owner.setVisible(true);
        }
    }

    /**
     * Offers local and remote adding in a popup placed at the button's right edge, five pixels
     * below its top.
     */
    private void addButtonAction() {
        JPopupMenu addFilesPM = new JPopupMenu();

        addFilesPM.add(new addLocalFilesAction(false));
        addFilesPM.add(new addRemoteFilesAction(false));

        addFilesPM.show(this, addButton.getX() + addButton.getWidth(), addButton.getY() + 5);
    }

    /**
     * The same popup for directory mode; the true flag makes either entry fill the directory path
     * field instead of the values.
     */
    private void browseButtonAction() {
        JPopupMenu addFilesPM = new JPopupMenu();

        addFilesPM.add(new addLocalFilesAction(true));
        addFilesPM.add(new addRemoteFilesAction(true));

        addFilesPM.show(this, browseButton.getX() + browseButton.getWidth(), browseButton.getY() + 5);
    }

    /**
     * Checks the entries before okEditAction stores them, and returns false after showing the user
     * what is wrong. Directory mode skips every check. More than one .list file is refused;
     * sources are then checked for numbers against the chosen type, and sinks for duplicate lines.
     */
    public boolean preOkEditAction() {
        // Data modules only have values when not in dir mode, no need to check otherwise
        if (dirModeCheckBox.isSelected()) {
            return true;
        }

        // Cant have more then one list file
        if (countListItems() > 1) {
            JOptionPane.showMessageDialog(this, "Multiple .list files are not supported.", "Multiple .list files", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Check to make sure that type match with values!
        if (dataModule.isSource()) {
            // A source whose parameter is connected, or that already has stored values, skips the
            // number check.
            if (dataModule.getParameter().isConnected() || !dataModule.getValues().isEmpty()) {
                return true;
            }

            // A line counts as a number when Double.valueOf accepts it after trimming, as with
            // '1', '2.5' or '-3'. A blank line in the middle, or an empty text, makes allNumbers
            // false, because split drops only trailing empty strings.
            boolean allNumbers = true;
            String selectedType = (String) dataTypeComboBox.getSelectedItem();
            String[] allValues = valuesTextArea.getText().split("\n");
            for (String s : allValues) {
                s = s.trim();
                try {
                    Double.valueOf(s);
                } catch (Exception ex) {
                    allNumbers = false;
                }
            }
            // If every line is a number but the type is not Number, the user is asked whether to
            // switch: Yes switches, No keeps the type, Cancel returns false. Any non-number under
            // Number is refused.
            if (allNumbers && !selectedType.equals("Number")) {
                int choice = JOptionPane.showConfirmDialog(owner, "The parameter type for this data source is set to " + selectedType +
                        "\nbut you entered only number(s).\n" +
                        "\nWould you like to convert current parameter's type to Number ?", "Warning",
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    selectedType = "Number";
                } else if (choice == JOptionPane.CANCEL_OPTION) {
                    return false;
                }
                // don't do anything if choice == JOptionPane.NO_OPTION; datatype is unchanged
            } else if (!allNumbers && selectedType.equals("Number")) {
                JOptionPane.showMessageDialog(owner, "Parameter type is set to Number so ONLY numbers are allowed\n",
                        "Invalid number detected", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // A switch chosen above is applied to the combo box, because okEditAction reads the
            // type from it.
            if (!selectedType.equals((String) dataTypeComboBox.getSelectedItem())) {
                dataTypeComboBox.setSelectedItem(selectedType);
            }
        } else {
            // Check for duplicate values in output modules
            Set<String> duplicates = new HashSet<String>();
            Set<String> values = new HashSet<String>();
            String[] datavalues = valuesTextArea.getText().split("\n");
            for (String s : datavalues) {
                s = s.trim();
                if (s.length() > 0) {
                    if (values.contains(s)) {
                        duplicates.add(s);
                    } else {
                        values.add(s);
                    }
                }
            }

            if (duplicates.size() > 0) {

                String dup = "";
                for (String s : duplicates) {
                    dup = dup + s + "\n";
                }
                JOptionPane.showMessageDialog(this, "Duplicate entries: \n" + dup, "Duplicate Entries", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }


        return true;
    }

    public void okEditAction() {

        // setDirMode must come first, because the branch below reads dataModule.isDirMode() rather
        // than the checkbox.
        dataModule.setDirMode(dirModeCheckBox.isSelected());

        String valuesText = valuesTextArea.getText();
        String[] allValues = valuesText.split("\n");
        String server = (String) serverComboBox.getSelectedItem();

        if (server.length() == 0) {
            server = "localhost";
        }

        String selectedType = (String) dataTypeComboBox.getSelectedItem();

        dataModule.setType(selectedType);

        // For File the chosen file types are stored. If a sink's types changed, the current module
        // group painter updates the smartline of this parameter's connect node, provided both the
        // module GUI and the node are found.
        if (selectedType.equals("File")) {

            // check to see if we need to repaint the smartline
            boolean smartlineNeedsUpdate = false;
            List<Filetype> types = fileTypesPanel.getDataModuleSelectedFileTypes();
            if (!dataModule.isSource() && !dataModule.getFileTypes().equals(types)) {
                smartlineNeedsUpdate = true;
            }

            dataModule.setFileTypes(types);

            // update the smartline if necessary!
            if (smartlineNeedsUpdate) {
                WorkflowGUI workflow = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
                ModuleGroupPainter currMGP = workflow.getCurrentModuleGroupPainter();
                ModuleGUI thisModuleGUI = currMGP.getModuleGUI(dataModule);
                if (thisModuleGUI != null) {
                    ModuleConnectNode thisNode = thisModuleGUI.getConnectNodes().get(dataModule.getParameter());
                    if (thisNode != null) {
                        currMGP.updateSmartlineModule(thisNode);
                    }
                }
            }
        }

        Variable var = null;
        List<Variable> allVariables = new LinkedList<Variable>();

        if (!dataModule.isDirMode()) {
            if (selectedType.equals("Directory") || selectedType.equals("File")) {
                for (int i = 0; i < allValues.length; i++) {

                    String val = allValues[i];

                    if (val.length() != 0) {
                        val = val.trim();

                        var = new Variable(dataModule.getParentModule());
                        if (val.matches("^([a-z0-9]+)://[-a-zA-Z@]*[-a-zA-Z0-9+&@#/%?=~_|!:,.;\\s]*[-a-zA-Z0-9+&@#/%=~_|\\s]")) { // check to see if the string starts with a protocol
                            var.setValue(val); // keep the protocol
                        } else {
                            var.setValue("pipeline://" + server + "/" + val);
                        }
                        allVariables.add(var);
                    }
                }
            } else {
                // Number and String values are stored as typed, without trimming, and empty lines
                // are skipped.
                for (int i = 0; i < allValues.length; i++) {
                    if (allValues[i].length() != 0) {
                        var = new Variable(dataModule.getParentModule());
                        var.setValue(allValues[i]);
                        allVariables.add(var);
                    }
                }
            }
        } else {
            // Directory mode stores one pipeline URL built from the server and the directory
            // field, the same way as list values.
            var = new Variable(dataModule.getParentModule());
            var.setValue("pipeline://" + server + "/" + dirModeTextField.getText());
            allVariables.add(var);
            if (dataModule.isSource()) {
                dataModule.setDirModeRecursive(dirModeRecursiveCheckBox.isSelected());
                //filters
                dataModule.removeAllDirSourceFilters();
                if (useFiltersCheckBox.isSelected() && (filtersListModel.getSize() > 0)) {
                    dataModule.setDirSourceUseFilters(true);
                    dataModule.setDirSourceFilterType(filterTypeComboBox.getSelectedIndex());
                    for (int i = 0; i < filtersListModel.getSize(); i++) {
                        String filterString = (String) filtersListModel.get(i);
                        int index = filterString.indexOf(": ");
                        String condition = filterString.substring(0, index);
                        String value = filterString.substring(index + 2);
                        dataModule.addDirSourceFilter(condition, value);
                    }
                } else {
                    dataModule.setDirSourceUseFilters(false);
                }
            }
        }

        // The new values replace the module's old ones, and the module's server address is then
        // taken from them.
        dataModule.setValues(allVariables);
        dataModule.setServerAddressFromValues();

        // The accessory set on the chooser in initComponents is removed on both OK and cancel.
        fileChooser.setAccessory(null);
    }

    /**
     * Cancel leaves the module untouched and only removes the chooser accessory.
     */
    public void cancelEditAction() {
        fileChooser.setAccessory(null);
    }

    public void tabActivated() {
    }
    //LAYOUT
    private final int dist = 5, vDist = 8, lvDist = 10, panelMargin = 15;
    /**
     * Short aliases for the SpringLayout edge names used in every constraint call.
     */
    private final String west = SpringLayout.WEST, east = SpringLayout.EAST, north = SpringLayout.NORTH, south = SpringLayout.SOUTH;
    //GUI
    private JLabel topLabel;
    private JScrollPane valuesScrollPane;
    private JTextArea valuesTextArea;
    private JTextArea lineNumbersTextArea;
    private JLabel dataCountLabel;
    private JLabel findLabel;
    private JTextField findTextField;
    private JButton findNextButton;
    private JButton findPreviousButton;
    private JLabel replaceLabel;
    private JTextField replaceTextField;
    private JButton replaceFindButton;
    private JButton replaceAllButton;
    private JSeparator separator;
    private JSeparator separator2;
    private JLabel dataTypeLabel;
    /**
     * Holds data type names as strings; populateData, dataTypeChanged, countListItems and
     * okEditAction compare its selection with 'Directory', 'File', 'Number' and 'String'.
     */
    private JComboBox dataTypeComboBox;
    /**
     * Rebuilt by toggleDirModeView, so Number and String exist only for sources outside directory
     * mode.
     */
    private DefaultComboBoxModel dataTypeModel;
    private AcceptableFileTypesPanel fileTypesPanel;
    private JScrollPane fileTypesScrollPane;
    private JLabel serverLabel;
    private JComboBox serverComboBox;
    private JCheckBox dirModeCheckBox;
    /**
     * Directory path used in directory mode; okEditAction turns it into a single pipeline URL.
     */
    private JTextField dirModeTextField;
    /**
     * Shown only in directory mode; its popup fills dirModeTextField.
     */
    private JButton browseButton;
    //search in dir
    private DefaultComboBoxModel filtersModel;
    private JCheckBox useFiltersCheckBox, dirModeRecursiveCheckBox;
    /**
     * Holds filters as 'condition: value' strings, the format that okEditAction splits at ': '.
     */
    private DefaultListModel filtersListModel;
    private JList filtersList;
    private JComboBox filterConditionComboBox;
    private JTextField filterValueField;
    private JScrollPane filtersPane;
    private JButton addFilterButton, removeFilterButton, removeAllFiltersButton;
    private JLabel filterLabel1, filterLabel2;
    private JComboBox filterTypeComboBox;
    //TOP RIGHT
    private JButton metadataButton;
    //BOTTOM LEFT
    private JButton clearButton;
    private JButton addButton;
    private JButton generateValuesButton;
    private JButton findReplaceButton;
    /**
     * The root pane's default button, put aside while the find and replace view is open.
     */
    private JButton defaultButton;
    //OTHER
    private JFileChooser fileChooser;
    private RegExFilterAccessory filterAccessory;
    /**
     * True while the find and replace controls are added; the button flips it and the shortcuts
     * set it before calling toggleFindReplaceView.
     */
    private boolean isFindReplaceView;
    private List<Filetype> allFiletypes;
    static final long serialVersionUID = 1L;
    /**
     * Platform line separator placed between numbers in the row header; the values themselves are
     * always split on \n.
     */
    private static String LINE_SEP = System.getProperty("line.separator");
}
