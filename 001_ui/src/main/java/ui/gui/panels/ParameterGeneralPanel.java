/*
 * Swing panel that edits the general properties of the parameter selected in an external parameter
 * table: its description, number of arguments, command-line prefix, acceptable file types,
 * enumeration values, list-output flag and data extraction rules. Most handlers read the selected
 * row of that table at event time, take the ConcreteParameter from column 5 of its model, and
 * write each edit to it at once. Enumeration edits go instead to the parameter field, which
 * setParameter or parameterTableRowChanged sets. Callers pick the visible controls with
 * displayComponents, load values with parameterTableRowChanged, and fill the "Based on" list with
 * populateArguments. Each visibility change ends in updateLayout, which rebuilds the SpringLayout.
 */
package ui.gui.panels;

import data.StringExtract;
import data.parameter.ConcreteParameter;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import ui.gui.ComponentFactory;
import ui.gui.dialogs.EditDataExtractionDialog;
import ui.gui.listeners.DataExtractionListener;

/**
 * Also receives data extraction results through setStringExtract, as a DataExtractionListener.
 */
public class ParameterGeneralPanel extends JPanel implements ParameterPanel, DataExtractionListener {
    /**
     * Steps run in a fixed order: initLayout adds and constrains the components that
     * initComponents creates, and initListeners attaches handlers to those same fields.
     */
    public ParameterGeneralPanel(JDialog ownerDialog, JTable parameterTable, AbstractTableModel parameterTableModel) {
	this.ownerDialog = ownerDialog;
	this.parameterTable = parameterTable;
	this.parameterTableModel = parameterTableModel;
	initComponents();
	initLayout();
	initListeners();
	setVisible(true);
    }

    /**
     * Only sets the target of enumeration edits; it does not reload any control, which
     * parameterTableRowChanged does.
     */
    public void setParameter(ConcreteParameter cp) {
	parameter = cp;
    }

    /**
     * Creates every control with its starting size and visibility; updateLayout later tests the
     * visibility of some of them to choose positions.
     */
    private void initComponents() {
	/* Description */
	descriptionLabel = ComponentFactory.label("Description of the parameter");
	descriptionTextArea = ComponentFactory.textarea();
	descriptionTextArea.setLineWrap(true);
	descriptionTextArea.setWrapStyleWord(true);
	descriptionScrollPane = new JScrollPane(descriptionTextArea);
	descriptionScrollPane.setPreferredSize(new Dimension(100, 50));
	descriptionScrollPane.setMaximumSize(descriptionScrollPane.getPreferredSize());
	descriptionSeparator = new JSeparator(SwingConstants.HORIZONTAL);

	/* Arguments */
	argumentsLabel = ComponentFactory.label("Number of parameter arguments");
	argumentsSeparator = new JSeparator(SwingConstants.HORIZONTAL);
	argumentsNumberButton = ComponentFactory.radiobutton("");
	argumentsUnknownButton = ComponentFactory.radiobutton("Unknown");
	argumentsButtonGroup = new ButtonGroup();
	argumentsButtonGroup.add(argumentsNumberButton);
	argumentsButtonGroup.add(argumentsUnknownButton);
	// Starts at 1 with range 0 to 99 in steps of 1, so a count from the numeric mode is never
	// negative; that leaves -1 and -2 free for the Unknown and Based-on modes.
	argumentsModel = new SpinnerNumberModel(1, 0, 99, 1);
	argumentsSpinner = ComponentFactory.spinner(argumentsModel);
	// Keeps the spinner's natural height but asks for 50 pixels of width; the maximum then lets it
	// widen without limit while its height stays fixed.
	argumentsSpinner.setPreferredSize(new Dimension(50, argumentsSpinner.getPreferredSize().height));
	argumentsSpinner.setMaximumSize(new Dimension(Short.MAX_VALUE, argumentsSpinner.getPreferredSize().height));

	/* Prefix */
	prefixLabel = ComponentFactory.label("Command line prefix");
	prefixSeparator = new JSeparator(SwingConstants.HORIZONTAL);
	listOutputSeparator = new JSeparator(SwingConstants.HORIZONTAL);
	listOutputSeparator.setVisible(false);
	prefixField = ComponentFactory.textfield(8);
	prefixSpaceCheckbox = ComponentFactory.checkbox("Put space after prefix");
	prefixAllArgumentsCheckbox = ComponentFactory.checkbox("Prefix before each arg.");

	// Panel that shows the acceptable file types; displayComponents and parameterTableRowChanged
	// give it the parameter to edit.
	fileTypesPanel = new AcceptableFileTypesPanel(ownerDialog);
	fileTypesScrollPane = new JScrollPane(fileTypesPanel);
	fileTypesScrollPane.setPreferredSize(new Dimension(280,100));
	fileTypesScrollPane.setBorder(BorderFactory.createTitledBorder("Acceptable file types"));
	fileTypesScrollPane.setBackground(getBackground());

	listOutputCheckBox = ComponentFactory.checkbox("Output is a list file");
	listOutputCheckBox.setVisible(false);

	/* Arguments Based: for when Parameter Arguments is set to 'Unknown' */
	argumentsBasedComboBox = ComponentFactory.combobox();
	argumentsBasedComboBox.setPreferredSize(new Dimension(200, argumentsBasedComboBox.getPreferredSize().height));
	argumentsBasedComboBox.setVisible(false); // only visible for output files
	argumentsBasedComboBox.setEnabled(false); // only enabled for non-input files

	enumerationsTable = new JTable();
	// Needs enumerationsTable to exist already, because it installs the new model into that table.
	initializeEnumerationsModel();
	enumerationsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	enumerationsScrollPane = new JScrollPane(enumerationsTable);
	enumerationsScrollPane.setPreferredSize(new Dimension(175,100));

	removeEnumButton = ComponentFactory.button("Remove");
	addEnumButton = ComponentFactory.button("Add");
	// Gives both buttons the same preferred size, which the layout then lines up in a column.
	addEnumButton.setPreferredSize(removeEnumButton.getPreferredSize());
	// -1 means no enumeration row was selected before, so the selection listener has no earlier
	// cell to write back.
	previousEnumerationRow = -1;

	/* Data Extraction */
	dELabel = ComponentFactory.label("Data extraction");
	dEInfoLabel = ComponentFactory.label("<html>Extract information from output and/or error stream. <br>Click Edit button to specify.</html>");
	dEField = ComponentFactory.textfield();
	dEField.setEnabled(false);
	dClearButton = ComponentFactory.button("Clear");
	dEButton = ComponentFactory.button("Edit...");
    }

    /**
     * Adds each component once; updateLayout only repositions them, so later visibility changes
     * need no re-adding.
     */
    private void initLayout() {
	add(descriptionLabel);
	add(descriptionSeparator);
	add(descriptionScrollPane);
	add(argumentsLabel);
	add(argumentsSeparator);
	add(argumentsNumberButton);
	add(argumentsSpinner);
	add(argumentsUnknownButton);
	add(argumentsBasedComboBox);
	add(prefixLabel);
	add(prefixSeparator);
	add(listOutputSeparator);
	add(prefixField);
	add(prefixSpaceCheckbox);
	add(prefixAllArgumentsCheckbox);
	add(fileTypesScrollPane);
	add(enumerationsScrollPane);
	add(addEnumButton);
	add(removeEnumButton);
	add(listOutputCheckBox);
	add(dELabel);
	add(dEInfoLabel);
	add(dEField);
	add(dClearButton);
	add(dEButton);
	updateLayout();
    }

    /**
     * Builds a new SpringLayout on every call, so constraints from an earlier parameter type do
     * not carry over. The branches test the current visibility of the enumeration list, the file
     * type pane and the data extraction label, so visibility must be set before this runs.
     */
    private void updateLayout() {
	layout = new SpringLayout();
	setLayout(layout);
	// description
	layout.putConstraint(west, descriptionLabel, panelMargin / 10, west, this);
	layout.putConstraint(north, descriptionLabel, dist, north, this);
	// Each section's separator ends panelMargin (20) pixels left of the panel's east edge; later
	// separators reuse this edge to line up with it.
	layout.getConstraints(descriptionSeparator).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
	layout.putConstraint(west, descriptionSeparator, dist, east, descriptionLabel);
	// Offsets the line panelMargin / 10 = 2 pixels below the label's top edge.
	layout.putConstraint(north, descriptionSeparator, panelMargin / 10, north, descriptionLabel);
	layout.getConstraints(descriptionScrollPane).setConstraint(east, layout.getConstraint(east, descriptionSeparator));
	layout.putConstraint(west, descriptionScrollPane, panelMargin / 2, west, descriptionLabel);
	layout.putConstraint(north, descriptionScrollPane, dist, south, descriptionLabel);
	layout.putConstraint(west, argumentsLabel, 0, west, descriptionLabel);
	layout.putConstraint(north, argumentsLabel, vDist, south, descriptionScrollPane);
	layout.getConstraints(argumentsSeparator).setConstraint(east, layout.getConstraint(east, descriptionSeparator));
	layout.putConstraint(west, argumentsSeparator, dist, east, argumentsLabel);
	layout.putConstraint(north, argumentsSeparator, panelMargin / 10, north, argumentsLabel);
	layout.putConstraint(west, argumentsNumberButton, panelMargin / 2, west, argumentsLabel);
	layout.putConstraint(north, argumentsNumberButton, vDist, south, argumentsLabel);
	layout.putConstraint(west, argumentsSpinner, 0, east, argumentsNumberButton);
	layout.putConstraint(north, argumentsSpinner, 0, north, argumentsNumberButton);
	layout.putConstraint(west, argumentsUnknownButton, dist, east, argumentsSpinner);
	layout.putConstraint(north, argumentsUnknownButton, 0, north, argumentsNumberButton);
	layout.putConstraint(west, argumentsBasedComboBox, dist, east, argumentsUnknownButton);
	layout.putConstraint(north, argumentsBasedComboBox, 0, north, argumentsUnknownButton);
	layout.putConstraint(west, prefixLabel, 0, west, descriptionLabel);
	// The Enumerated type hides the arguments row, so the prefix section moves up right under the
	// description box instead of under the radio buttons.
	if(enumerationsScrollPane.isVisible()) {
	    layout.putConstraint(north, prefixLabel, vDist, south, descriptionScrollPane);
	}
	else {
	    layout.putConstraint(north, prefixLabel, vDist, south, argumentsNumberButton);
	}
	if(fileTypesScrollPane.isVisible()) {
	    // The file type pane takes the right side, so both separators stop dist (5) pixels short
	    // of its west edge rather than reaching the panel edge.
	    layout.getConstraints(prefixSeparator).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, fileTypesScrollPane)));
	    layout.getConstraints(listOutputSeparator).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, fileTypesScrollPane)));
	}
	else {
	    layout.getConstraints(prefixSeparator).setConstraint(east, layout.getConstraint(east, descriptionSeparator));
	    layout.getConstraints(listOutputSeparator).setConstraint(east, layout.getConstraint(east, descriptionSeparator));
	}
	layout.putConstraint(west, prefixSeparator, dist, east, prefixLabel);
	layout.putConstraint(north, prefixSeparator, panelMargin / 10, north, prefixLabel);
	// The data extraction section goes under the prefix checkboxes and reuses listOutputSeparator
	// as the line beside its label. Edit sits 20 pixels in from the panel's east edge, with Clear
	// 8 pixels to its left.
	if(dELabel.isVisible()) {
	    layout.putConstraint(west, dELabel, 0, west, prefixLabel);
	    layout.putConstraint(north, dELabel, vDist, south, prefixAllArgumentsCheckbox);
	    layout.putConstraint(west, listOutputSeparator, dist, east, dELabel);
	    layout.putConstraint(north, listOutputSeparator, panelMargin / 10, north, dELabel);
	    layout.putConstraint(west, dEInfoLabel, 0, west, argumentsNumberButton);
	    layout.putConstraint(north, dEInfoLabel, panelMargin / 2, south, listOutputSeparator);
	    layout.putConstraint(west, dEField, 0, west, dEInfoLabel);
	    layout.putConstraint(north, dEField, vDist, south, dEInfoLabel);
	    layout.getConstraints(dEField).setConstraint(east, layout.getConstraint(east, listOutputSeparator));
	    layout.putConstraint(east, dEButton, -panelMargin, east, this);
	    layout.putConstraint(north, dEButton, vDist, south, dEField);
	    layout.putConstraint(east, dClearButton, -vDist, west, dEButton);
	    layout.putConstraint(north, dClearButton, vDist, south, dEField);
	}
	else {
	    // With no data extraction section, listOutputSeparator sits directly under the prefix
	    // checkboxes as the divider above the list output checkbox.
	    layout.putConstraint(west, listOutputSeparator, 0, west, prefixLabel);
	    layout.putConstraint(north, listOutputSeparator, dist, south, prefixAllArgumentsCheckbox);
	}
	layout.putConstraint(west, prefixField, panelMargin / 2, west, prefixLabel);
	layout.putConstraint(north, prefixField, vDist, south, prefixLabel);
	if(fileTypesScrollPane.isVisible()) {
	    // With the file type pane on the right there is little width, so the two checkboxes stack
	    // under the prefix field 2 pixels apart.
	    layout.putConstraint(west, prefixSpaceCheckbox, 0, west, prefixField);
	    layout.putConstraint(north, prefixSpaceCheckbox, panelMargin / 10, south, prefixField);
	    layout.putConstraint(west, prefixAllArgumentsCheckbox, 0, west, prefixField);
	    layout.putConstraint(north, prefixAllArgumentsCheckbox, panelMargin / 10, south, prefixSpaceCheckbox);
	    layout.putConstraint(west, listOutputCheckBox, 0, west, prefixField);
	    layout.putConstraint(north, listOutputCheckBox, panelMargin / 10, south, listOutputSeparator);
	}
	else {
	    // Without the file type pane the checkboxes follow the prefix field in one row, each 5
	    // pixels after the control before it.
	    layout.putConstraint(west, prefixSpaceCheckbox, 5, east, prefixField);
	    layout.putConstraint(north, prefixSpaceCheckbox, 0, north, prefixField);
	    layout.putConstraint(west, prefixAllArgumentsCheckbox, 5, east, prefixSpaceCheckbox);
	    layout.putConstraint(north, prefixAllArgumentsCheckbox, 0, north, prefixSpaceCheckbox);
	    layout.putConstraint(west, listOutputCheckBox, 0, west, prefixField);
	    layout.putConstraint(north, listOutputCheckBox, dist, south, listOutputSeparator);	    
	}

	// fileTypesScrollPane
	if(fileTypesScrollPane.isVisible()) {
	    // The pane is pinned at its north, east and south edges, so it stretches down to the panel
	    // bottom, and its west edge follows from its preferred width of 280.
	    layout.getConstraints(fileTypesScrollPane).setConstraint(south, Spring.sum(Spring.constant(0), layout.getConstraint(south, this)));
	    layout.putConstraint(east, fileTypesScrollPane, -panelMargin, east, this);
	    layout.putConstraint(north, fileTypesScrollPane, vDist, south, argumentsNumberButton);
	}
	else if(enumerationsScrollPane.isVisible()){
	    layout.getConstraints(enumerationsScrollPane).setConstraint(south, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(south, this)));
	    // The offset centres the list using the widths at call time: a 400-pixel panel and a
	    // 175-pixel list give 200 - 87 = 113. Before the components are sized both widths are 0,
	    // which gives an offset of 0.
	    layout.putConstraint(west, enumerationsScrollPane, this.getWidth() / 2 - enumerationsScrollPane.getWidth() / 2, west, this);
	    // The list's top lines up with Add, which is 32 pixels under prefixSpaceCheckbox; Remove
	    // sits 8 pixels under Add, and Add's east edge follows Remove's.
	    layout.putConstraint(north, enumerationsScrollPane, 0, north, addEnumButton);
	    layout.getConstraints(addEnumButton).setConstraint(east, layout.getConstraint(east, removeEnumButton));
	    layout.putConstraint(west, addEnumButton, dist, east, enumerationsScrollPane);
	    layout.putConstraint(north, addEnumButton, 32, south, prefixSpaceCheckbox);
	    layout.putConstraint(west, removeEnumButton, 0, west, addEnumButton);
	    layout.putConstraint(north, removeEnumButton, vDist, south, addEnumButton);
	}
	// Applies the new layout and redraws at once; otherwise the changed constraints would not show
	// until the next layout pass.
	validate();
	repaint();
    }

    private void initListeners() {
	// Each handler below looks up the selected row's parameter when the event arrives, so edits go
	// to whichever row is selected at that moment.
	descriptionTextArea.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent e) {
		    int selectedRow = parameterTable.getSelectedRow();
		    // Column 5 of the parameter table model holds the ConcreteParameter object of that
		    // row.
		    ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
		    // Uses keyReleased so the text already holds the typed character; each release stores
		    // the whole text. Calls to setText do not fire this listener, so loading a parameter
		    // does not write its text back.
		    cp.setDescription(descriptionTextArea.getText());
		}
	    });
	prefixField.addKeyListener(new KeyAdapter() {
		public void keyReleased(KeyEvent e) {
		    int selectedRow = parameterTable.getSelectedRow();
		    ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
		    // The stored prefix is trimmed, although the field keeps the user's spaces; the
		    // spacing after the prefix comes only from the checkbox.
		    cp.setCLPrefix(prefixField.getText().trim());
		}
	    });
	// Also fires when parameterTableRowChanged changes the box with setSelected, which writes the
	// value just loaded back to the same parameter.
	prefixSpaceCheckbox.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    int selectedRow = parameterTable.getSelectedRow();
		    ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
		    if(e.getStateChange() == ItemEvent.SELECTED) {
			cp.setCLPrefixSpaced(true);
		    }
		    else {
			cp.setCLPrefixSpaced(false);
		    }
		}
	    });
	prefixAllArgumentsCheckbox.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    int selectedRow = parameterTable.getSelectedRow();
		    ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
		    if(e.getStateChange() == ItemEvent.SELECTED) {
			cp.setCLPrefixForAllArguments(true);
		    }
		    else {
			cp.setCLPrefixForAllArguments(false);
		    }
		}
	    });
	// Both radio buttons share one handler, which reads which button is selected.
	argumentsNumberButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    argumentsRadioButtonAction();
		}
	    });
	argumentsUnknownButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    argumentsRadioButtonAction();
		}
	    });
	listOutputCheckBox.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    int selectedRow = parameterTable.getSelectedRow();
		    ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
		    cp.setIsListFile(e.getStateChange() == ItemEvent.SELECTED);
		}
	    });
	// In numeric mode each spinner change becomes the cardinality; in Unknown or Based-on mode the
	// value is kept but not stored. The prefix-each-argument checkbox is re-checked in both cases,
	// since a value above 1 shows it.
	argumentsSpinner.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
		    int selectedRow = parameterTable.getSelectedRow();
		    ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
		    if(argumentsNumberButton.isSelected()) {
			cp.setCardinality((Integer)argumentsSpinner.getValue());
		    }
		    updatePrefixAllArgsCheckboxVisibility();		    
		}
	    });
	argumentsBasedComboBox.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
		    int selectedRow = parameterTable.getSelectedRow();
		    ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
		    // Item events come in pairs, DESELECTED for the old item and SELECTED for the new one,
		    // and only the new item is stored. Adding the first item to an empty combo selects it,
		    // so populateArguments can also trigger this.
		    if(e.getStateChange() == ItemEvent.SELECTED) {
			cp.setCardinalityBase((String) argumentsBasedComboBox.getSelectedItem());
		    }
		}
	    });
	// One listener object serves both mouse and motion events, so the row found on press is the
	// one that later drag events move.
	EnumerationsTableListener etl = new EnumerationsTableListener();
	enumerationsTable.addMouseListener(etl);
	enumerationsTable.addMouseMotionListener(etl);
	// Writes the text of the previously selected row back to the parameter when the selection
	// moves, so in-cell edits are stored. Example: select row 0, edit it, select row 2 →
	// setEnumeration(0, row 0 text), then previousEnumerationRow becomes 2. Clearing the selection
	// writes nothing and resets it to -1.
	enumerationsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
		    // Skips intermediate events while the selection is still changing, and acts once when
		    // it settles.
		    if(!e.getValueIsAdjusting()) {
			int selectedRow = enumerationsTable.getSelectedRow();
			if(selectedRow == -1) {
			    removeEnumButton.setEnabled(false);
			}
			else {
			    removeEnumButton.setEnabled(true);
			    if(previousEnumerationRow != -1) {
				parameter.setEnumeration(previousEnumerationRow, (String) enumerationsModel.getValueAt(previousEnumerationRow, 0));
			    }
			}
			previousEnumerationRow = selectedRow;
		    }
		}
	    });
	addEnumButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    addEnumButtonAction();
		}
	    });
	removeEnumButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    removeEnumButtonAction();
		}
	    });
	dClearButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    dClearButtonAction();
		}
	    });
	dEButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    dEButtonAction();
		}
	    });
	// A double click on the read-only extraction field opens the same editor as the Edit button.
	dEField.addMouseListener(new MouseListener() {
		public void mouseClicked(MouseEvent e) {
		    if(e.getClickCount() == 2) {
			dEButtonAction();
		    }
		}
		public void mousePressed(MouseEvent e){}
		public void mouseReleased(MouseEvent e){}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
	    });
    }

    /**
     * Only a Yes answer clears anything; No or closing the dialog leaves the extract and the field
     * as they are. On Yes the parameter's extract becomes null and the field is emptied.
     */
    private void dClearButtonAction() {
	int n = JOptionPane.showConfirmDialog(ownerDialog,
					      "Clear data extraction rules?",
					      "Clear",
					      JOptionPane.YES_NO_OPTION);
	if(n == JOptionPane.YES_OPTION){
	    int selectedRow = parameterTable.getSelectedRow();
	    ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
	    cp.setStringExtract(null);
	    dEField.setText("");
	}
    }

    /**
     * Opens the editor with the selected parameter's current extract, which can be null, and
     * passes this panel as the DataExtractionListener; setStringExtract below stores an extract
     * into both the field and the parameter.
     */
    private void dEButtonAction() {
	int selectedRow = parameterTable.getSelectedRow();
	ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
	new EditDataExtractionDialog(ownerDialog,
				     this,
				     cp.getStringExtract());
    }

    /**
     * Turns the radio choice into the cardinality codes. Numeric mode stores the spinner value and
     * disables the combo. Unknown stores -1 for an input parameter. For any other parameter it
     * enables the combo, stores -2, and stores the combo's current item as the base, which is null
     * when the combo is empty.
     */
    private void argumentsRadioButtonAction() {
	int selectedRow = parameterTable.getSelectedRow();
	ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);
	if(argumentsNumberButton.isSelected()) {
	    argumentsBasedComboBox.setEnabled(false);
	    cp.setCardinality((Integer)argumentsSpinner.getValue());
	}
	else if(argumentsUnknownButton.isSelected()) {
	    if(cp.isInput()) {
		cp.setCardinality(-1);
	    }
	    else {
		argumentsBasedComboBox.setEnabled(true);
		cp.setCardinality(-2);
		cp.setCardinalityBase((String) argumentsBasedComboBox.getSelectedItem());
	    }
	}		    
	updatePrefixAllArgsCheckboxVisibility();
    }

    /**
     * Picks the first name of the form "value N", counting from 1, that no row already uses.
     * Example: with rows "value 1" and "value 3", N=1 is taken and N=2 is free, so "value 2" is
     * added. Every cell must hold a String for the cast and compare.
     */
    private void addEnumButtonAction() {
	boolean value_found = true;
	int i = 0;
	String value;
	do {
	    value_found = true;
	    value = "value " + (i++ + 1);
	    for(int j = 0; j < enumerationsModel.getRowCount(); j++) {
		if(((String) enumerationsModel.getValueAt(j, 0)).equals(value)) {
		    value_found = false;
		}
	    }
	} while(!value_found);
	// Stops the model listener from pushing the whole list while the row goes in; the single
	// addEnumeration call below records the value instead.
	updateParameterEnumerations = false;
	enumerationsModel.addRow(new Object[] {value});
	updateParameterEnumerations = true;
	parameter.addEnumeration(value);
    }

    private void removeEnumButtonAction() {
	int selectedRow = enumerationsTable.getSelectedRow();
	if(selectedRow != -1) {
	    // As in adding, the listener is held off and the parameter gets a single removal by index,
	    // so table rows and parameter values keep the same order.
	    updateParameterEnumerations = false;
	    enumerationsModel.removeRow(selectedRow);
	    updateParameterEnumerations = true;
	    parameter.removeEnumeration(selectedRow);
	    ListSelectionModel selectionModel = enumerationsTable.getSelectionModel();
	    int rowCount = enumerationsModel.getRowCount();
	    // Keeps a row selected after removal: the same index if it still exists, or else the new
	    // last row. Example: with 3 rows, removing index 2 leaves 2 rows, so index 1 is selected.
	    if(selectedRow >= rowCount) {
		selectionModel.setSelectionInterval(rowCount - 1, rowCount - 1);
	    }
	    else {
		selectionModel.setSelectionInterval(selectedRow, selectedRow);
	    }
	}
    }

    /**
     * Updates the "Based On" dropdown box to include arguments that are
     * not the currently-selected argument.
     * @param cp the current, selected argument
     */
    protected void populateArguments(ConcreteParameter cp) {
	// Builds parallel lists from every table row: the parameter object from column 5 and its name
	// from column 0, so index i in one list matches index i in the other.
	List<ConcreteParameter> allParams;
	List<String> allParamNames;

	int numParams = parameterTable.getRowCount();
	allParams = new LinkedList<ConcreteParameter>();
	allParamNames = new LinkedList<String>();
	for(int i=0; i < numParams; i++) {
	    allParams.add( (ConcreteParameter)parameterTableModel.getValueAt(i, 5) );
	    allParamNames.add( (String)parameterTableModel.getValueAt(i, 0) );
	}

	if(!cp.isInput()) {
	    // populate the Based on drop-down box
	    String currentBase = cp.getCardinalityBase();
	    argumentsBasedComboBox.removeAllItems();
	    for(int i=0; i < allParams.size(); i++) {
		ConcreteParameter p = allParams.get(i);
		// Parameters are compared by ID, so every parameter except this one can be chosen as the
		// base.
		if(!p.getID().equals( cp.getID() )) {
		    argumentsBasedComboBox.addItem( allParamNames.get(i) );
		}
	    }

	    if(argumentsBasedComboBox.getItemCount() != 0) {
		if(currentBase != null) {
		    argumentsBasedComboBox.setSelectedItem(currentBase);
		    cp.setCardinalityBase(currentBase);
		}
		argumentsBasedComboBox.setEnabled(true);
		argumentsUnknownButton.setEnabled(true);
	    }
	    else {
		// Disable +Based on+ field
		argumentsBasedComboBox.setEnabled(false);
		// No other parameter can act as a base, so Based-on mode cannot be chosen, and a parameter
		// in that mode drops back to one argument.
		argumentsUnknownButton.setEnabled(false);
		if(argumentsUnknownButton.isSelected()) {
		    cp.setCardinality(1);
		}
	    }
	}
	else {
	    // enable +Unknown+ button
	    argumentsUnknownButton.setEnabled(true);
	}

	// Make sure the GUI matches the current parameter state
	int cardinality = cp.getCardinality();
	if(cardinality == -1) {
	    // list-element
	    argumentsUnknownButton.setSelected(true);
	    argumentsUnknownButton.setText("Unknown");
	}
	else if(cardinality == -2) {
	    // based on
	    if(!cp.isInput()) {
		argumentsUnknownButton.setSelected(true);
		argumentsUnknownButton.setText("Based on:");
		argumentsBasedComboBox.setVisible(true);
		argumentsBasedComboBox.setSelectedItem(cp.getCardinalityBase());
	    }
	}
	else{
	    // a number
	    argumentsNumberButton.setSelected(true);

	    argumentsSpinner.setVisible(true);
	    // Setting the spinner fires its change listener, which stores the same count and re-checks
	    // the prefix-each-argument checkbox.
	    argumentsSpinner.setValue(cp.getCardinality());
	    if(cp.isInput()) {
		argumentsUnknownButton.setText("Unknown");
		argumentsBasedComboBox.setVisible(false);
		listOutputSeparator.setVisible(false);
		listOutputCheckBox.setVisible(false);
	    }
	    else {
		argumentsUnknownButton.setText("Based on:");
		argumentsBasedComboBox.setVisible(true);
		listOutputSeparator.setVisible(true);
		listOutputCheckBox.setSelected(cp.isListFile());
	    }
	}
    }

    /**
     * Shows/hides the "Prefix each argument" checkbox depending on
     * whether the current Parameter's Arguments is greater than one
     * or is unknown.
     */
    private void updatePrefixAllArgsCheckboxVisibility() {
	// Shows the checkbox only while the arguments row is visible and either a non-numeric mode is
	// chosen or the count is above 1. Example: count 1 → hidden, count 2 → shown, Unknown → shown.
	if(argumentsNumberButton.isVisible() && (!argumentsNumberButton.isSelected() || (int)argumentsSpinner.getValue() > 1))
	    prefixAllArgumentsCheckbox.setVisible(true);
	else
	    prefixAllArgumentsCheckbox.setVisible(false);
    }


    /**
     * A null type returns before anything changes. Any non-null type needs a non-null
     * selectedParam, because its isInput is read below. Types other than the four listed change
     * only the list-output and data extraction controls.
     */
    protected void displayComponents(String pType, ConcreteParameter selectedParam) {
	if(pType == null)
	    return;
	else if(pType.equals("File")) {
	    // The arguments controls become visible before updatePrefixAllArgsCheckboxVisibility runs,
	    // because that check reads the number button's visibility.
	    argumentsSeparator.setVisible(true);
	    argumentsLabel.setVisible(true);
	    argumentsSpinner.setVisible(true);
	    argumentsNumberButton.setVisible(true);
	    argumentsUnknownButton.setVisible(true);
	    fileTypesScrollPane.setVisible(true);
	    fileTypesPanel.setSelectedParameter(selectedParam);
	    prefixSeparator.setVisible(true);
	    prefixLabel.setVisible(true);
	    prefixField.setVisible(true);
	    prefixSpaceCheckbox.setVisible(true);
	    updatePrefixAllArgsCheckboxVisibility();

	    enumerationsScrollPane.setVisible(false);
	    addEnumButton.setVisible(false);
	    removeEnumButton.setVisible(false);
	}
	else if(pType.equals("Number") || pType.equals("String") || pType.equals("Directory")) {
	    argumentsSeparator.setVisible(true);
	    argumentsLabel.setVisible(true);
	    argumentsSpinner.setVisible(true);
	    argumentsNumberButton.setVisible(true);
	    argumentsUnknownButton.setVisible(true);
	    prefixSeparator.setVisible(true);
	    prefixLabel.setVisible(true);
	    prefixField.setVisible(true);
	    prefixSpaceCheckbox.setVisible(true);
	    updatePrefixAllArgsCheckboxVisibility();

	    fileTypesScrollPane.setVisible(false);
	    enumerationsScrollPane.setVisible(false);
	    addEnumButton.setVisible(false);
	    removeEnumButton.setVisible(false);
	}
	else if(pType.equals("Enumerated")) {
	    enumerationsScrollPane.setVisible(true);
	    addEnumButton.setVisible(true);
	    removeEnumButton.setVisible(true);
	    prefixSeparator.setVisible(true);
	    prefixLabel.setVisible(true);
	    prefixField.setVisible(true);
	    prefixSpaceCheckbox.setVisible(true);
	    updatePrefixAllArgsCheckboxVisibility();

	    fileTypesScrollPane.setVisible(false);
	    argumentsSeparator.setVisible(false);
	    argumentsLabel.setVisible(false);
	    argumentsSpinner.setVisible(false);
	    argumentsNumberButton.setVisible(false);
	    argumentsUnknownButton.setVisible(false);
	}
	else if(pType.equals("Flow Control")) {
	    argumentsLabel.setVisible(false);
	    argumentsSeparator.setVisible(false);
	    argumentsSpinner.setVisible(false);
	    argumentsNumberButton.setVisible(false);
	    argumentsUnknownButton.setVisible(false);
	    argumentsBasedComboBox.setVisible(false);
	    listOutputCheckBox.setVisible(false);
	    fileTypesScrollPane.setVisible(false);
	    enumerationsScrollPane.setVisible(false);
	    addEnumButton.setVisible(false);
	    removeEnumButton.setVisible(false);
	    listOutputSeparator.setVisible(false);
	    listOutputCheckBox.setVisible(false);
	    prefixSeparator.setVisible(false);
	    prefixLabel.setVisible(false);
	    prefixField.setVisible(false);
	    prefixSpaceCheckbox.setVisible(false);
	    prefixAllArgumentsCheckbox.setVisible(false);
	}
	// The list-output checkbox appears only for output parameters of type File or Directory.
	if(selectedParam.isInput()| (!pType.equals("File") && !pType.equals("Directory"))) {
	    listOutputCheckBox.setVisible(false);
	}
	else {
	    listOutputCheckBox.setVisible(true);
	}
	// Data extraction is offered only for output parameters of type String, Number or Enumerated;
	// the field shows the stored extract's text, or nothing when there is none.
	if(!selectedParam.isInput() && (pType.equals("String") || pType.equals("Number") || pType.equals("Enumerated"))) {
	    setDataExtractionVisible(true);
	    StringExtract se = selectedParam.getStringExtract();
	    if(se != null) {
		dEField.setText( se.toString() );
	    }
	    else {
		dEField.setText("");
	    }
	}
	else {
	    setDataExtractionVisible(false);
	}
	// Hides the Based-on combo for every type; populateArguments is what shows it again for output
	// parameters.
	argumentsBasedComboBox.setVisible(false);
	// Runs last, because updateLayout chooses positions from the visibility set above.
	updateLayout();
    }

    /**
     * dELabel's visibility is the flag updateLayout reads to decide whether to lay out this
     * section.
     */
    private void setDataExtractionVisible(boolean visible) {
	dELabel.setVisible(visible);
	dEInfoLabel.setVisible(visible);
	dEField.setVisible(visible);
	dEButton.setVisible(visible);
	dClearButton.setVisible(visible);
    }

    /**
     * Loads cp into the controls. Clearing the enumeration selection after setting parameter fires
     * the selection listener with -1, which resets previousEnumerationRow, so no row from the old
     * list is written into the new parameter.
     */
    public void parameterTableRowChanged(ConcreteParameter cp) {
	parameter = cp;
	enumerationsTable.clearSelection();
	String pType = cp.getParameterType();
	if(pType.equals("File")) {
	    fileTypesPanel.setSelectedParameter(cp);
	}
	// Starts a fresh model for every row change, so rows from the previous parameter never reach
	// the new one.
	initializeEnumerationsModel();
	if(pType.equals("Enumerated")) {
	    String[] enums = cp.getEnumerations();
	    // Holds off the model listener while stored values are added, so each row does not push a
	    // partial array back; it is turned on once all rows are in.
	    updateParameterEnumerations = false;
	    for(String e : enums) {
		enumerationsModel.addRow(new Object[] {e});
	    }
	    updateParameterEnumerations = true;
	}
	descriptionTextArea.setText(cp.getDescription());
	prefixField.setText(cp.getCLPrefix());
	prefixSpaceCheckbox.setSelected(cp.isCLPrefixSpaced());
	prefixAllArgumentsCheckbox.setSelected(cp.isUsingCLPrefixForAllArguments());
	if(cp.getStringExtract() != null) {
	    dEField.setText(cp.getStringExtract().toString());
	}
	else {
	    dEField.setText("");
	}
	// Re-checks the prefix-each-argument checkbox, since the newly loaded values can change
	// whether it should show.
	updatePrefixAllArgsCheckboxVisibility();
    }

    /**
     * Installs a new one-column model. Its listener copies every cell into a String array and
     * replaces the parameter's whole list on any change, while the flag allows it and a parameter
     * is set. This is how drag reordering reaches the parameter.
     */
    private void initializeEnumerationsModel() {
	enumerationsModel = new DefaultTableModel();
	enumerationsModel.addColumn("Enumerations");
	enumerationsTable.setModel(enumerationsModel);
	enumerationsModel.addTableModelListener(new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
		    if(parameter != null && updateParameterEnumerations) {
			int numRows = enumerationsModel.getRowCount();			
			String[] enumVals = new String[numRows];
			for(int i = 0; i < numRows; i++) {
			    enumVals[i] = (String) enumerationsModel.getValueAt(i, 0);
			}
			parameter.setEnumerations(enumVals);
		    }
		}
	    });
	
    }

    /**
     * Shows the extract's text in the field (empty for null) and stores it in the parameter of the
     * selected table row.
     */
    public void setStringExtract(StringExtract se) {
	if(se != null) {
	    dEField.setText(se.toString());
	}
	else {
	    dEField.setText("");
	}
	int selectedRow = parameterTable.getSelectedRow();
	ConcreteParameter cp = (ConcreteParameter) parameterTableModel.getValueAt(selectedRow, 5);    
	cp.setStringExtract(se);
    }

    /**
     * Pixel gaps used by updateLayout: dist between controls on one line, vDist between rows,
     * panelMargin for the panel edges and indents.
     */
    private final int dist = 5;
    private final int vDist = 8;
    private final int panelMargin = 20;
    /**
     * Short aliases for the SpringLayout edge names so that the constraint calls fit on one line.
     */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;

    private SpringLayout layout;
    private AcceptableFileTypesPanel fileTypesPanel;
    private JScrollPane fileTypesScrollPane;
    private JLabel descriptionLabel;
    private JTextArea descriptionTextArea;
    private JScrollPane descriptionScrollPane;
    private JLabel prefixLabel;
    private JTextField prefixField;
    private JCheckBox prefixSpaceCheckbox;
    private JCheckBox prefixAllArgumentsCheckbox; // prefixes every argument
    private JSeparator descriptionSeparator;
    private JSeparator argumentsSeparator;
    private JSeparator prefixSeparator;
    private JSeparator listOutputSeparator;
    private JLabel argumentsLabel;
    private JRadioButton argumentsNumberButton; // selects n number of certain parameter type
    private JRadioButton argumentsUnknownButton;
    private ButtonGroup argumentsButtonGroup;
    private SpinnerNumberModel argumentsModel;
    private JSpinner argumentsSpinner;
    private JComboBox argumentsBasedComboBox; // Shows parameters that this parameter is based on (sets its size)
    private JCheckBox listOutputCheckBox; // whether output is a list file
    private JLabel dELabel;
    private JLabel dEInfoLabel;
    private JTextField dEField;
    private JButton dClearButton;
    private JButton dEButton;
    private JTable enumerationsTable;
    private DefaultTableModel enumerationsModel;
    private JScrollPane enumerationsScrollPane;
    private JButton addEnumButton;
    private JButton removeEnumButton;
    private int previousEnumerationRow; // previously selected row, written back to the parameter when the selection changes
    private boolean updateParameterEnumerations; // if false, does not actually update parameter enumerations

    private JDialog ownerDialog; // owner of the GUI panel
    /**
     * Parameter that enumeration edits and drag reordering write to; other handlers use the table
     * selection instead.
     */
    private ConcreteParameter parameter;
    private JTable parameterTable;
    private AbstractTableModel parameterTableModel;

    /**
     * Adds drag-and-move listeners to enumerationsTable
     */
    private class EnumerationsTableListener implements MouseInputListener {
	/**
	 * Row under the last press, moved along with the value during a drag, so each drag event moves
	 * the same value by one step.
	 */
	private int clickedRow;

	public EnumerationsTableListener() {
	    clickedRow = -1;
	}

	/**
	 * Click, enter, exit and move events need no handling; only press, drag and release take part
	 * in reordering.
	 */
	public void mouseClicked(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {
	    clickedRow = enumerationsTable.rowAtPoint(e.getPoint());
	}

	public void mouseReleased(MouseEvent e) {
	    // Restores the cursor that a drag changed to a hand.
	    enumerationsTable.setCursor(Cursor.getDefaultCursor());
	}

	public void mouseEntered(MouseEvent e) {
	    
	}

	public void mouseExited(MouseEvent e) {
	    
	}

	/**
	 * Moves the pressed value to the row under the pointer by removing and inserting it. Example
	 * with rows A, B, C: press on A at row 0 and drag over row 1, which gives B, A, C with
	 * clickedRow now 1. The remove and the insert each fire the model listener, and the second one
	 * pushes the full reordered list.
	 */
	public void mouseDragged(MouseEvent e) {
	    enumerationsTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

	    int currRow = enumerationsTable.rowAtPoint(e.getPoint());
	    // check for bounds and make sure the current row does not have the same index as the last-clicked row
	    if(currRow == clickedRow || currRow == -1) {
		return;
	    }
	    // copy the selected row as a new row at the current row & remove the old row
	    String enumValue = (String) enumerationsModel.getValueAt(clickedRow, 0);
	    enumerationsModel.removeRow(clickedRow);
	    enumerationsModel.insertRow(currRow, new Object[] {enumValue});
	    clickedRow = currRow;
	}

	public void mouseMoved(MouseEvent e) {
	    
	}
	
    }

    /**
     * Fixed serialization version for this serializable JPanel subclass.
     */
    static final long serialVersionUID = 1L;
}
