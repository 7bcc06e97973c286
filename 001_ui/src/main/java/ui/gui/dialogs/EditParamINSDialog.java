/*
 * Modal dialog that edits the value list of a Number or String parameter whose cardinality is -1.
 * The values are edited either as a table of individual raw values or as a single reference to a
 * list file, which may be local or on a chosen server. The constructor builds every widget once,
 * lays out the table mode, attaches listeners and then loads the parameter's current values.
 * Toggling the List check box tears down and rebuilds the SpringLayout for the other mode. Edits
 * stay in the widgets until OK writes a fresh list of Variables into the parameter and sets the
 * flag that showDialog returns; every other way out leaves the parameter untouched.
 */
package ui.gui.dialogs;

import data.URL;
import data.Variable;
import data.parameter.Parameter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.EditParameterValue;
import ui.gui.PipelineFrame;
import ui.gui.filters.DynamicFileFilter;

import util.NativeCalls;

public class EditParamINSDialog extends JDialog implements WindowListener {
    
    /**
     * The parameter being edited; only okButtonAction writes to it, and it replaces the whole
     * value list.
     */
    private Parameter param;
    private String paramType;
    /**
     * Result of showDialog: set true only by okButtonAction and reset to false by
     * cancelButtonAction.
     */
    private boolean modified;
    /**
     * Replaced by a new SpringLayout on every displayWidgets call; remoteCheckBoxChanged adds
     * constraints to whichever one is current.
     */
    private  SpringLayout layout;
    private JPanel panel;
    private JScrollPane panelScrollPane;
    
    /**
     * Rejects null, any type other than "Number" or "String", and any cardinality other than -1
     * before any widget is built.
     */
    public EditParamINSDialog(Parameter p) {
        super(PipelineFrame.getPipelineFrame(), true);
        if (p == null) throw new NullPointerException("Null Parameter passed to EditParamIDFDialog constructor");

        modified = false;
        param = p;
        paramType = param.getParameterType();
        if (!paramType.equals("Number") && !paramType.equals("String")) {
            throw new IllegalArgumentException("Wrong parameter type passed to this dialog");
        }
        if (param.getCardinality() != -1) {
            throw new IllegalArgumentException("Wrong parameter cardinality passed to this dialog");
        }
       
		// Order matters: widgets must exist before layout. Listeners must be attached before
		// populateData so that its setSelected calls on the List and Remote boxes fire their
		// listeners and switch the dialog to the list layout.
		initComponents();
		initLayout();
		initListeners();
		populateData();
        // Centering runs after displayWidgets has packed the dialog, so it uses the final size.
        setLocationRelativeTo(PipelineFrame.getPipelineFrame());
    }


    /** Shows dialog and returns true if OK button was clicked, false otherwise. */
    public boolean showDialog() {
        // The dialog is modal, so this call blocks until OK or Cancel disposes it, and the flag
        // read afterwards tells which one ended it.
        setVisible(true);
        return modified;
    }


    private void initComponents() {
		panel = new JPanel();
		// Collects the components that initListeners gives an Escape-key handler; a component not
		// added here gets no such handler.
		allComponents = new LinkedList<Component>();
		
		setTitle("Edit Values");
    	paramNameLabel = ComponentFactory.label(param.getName());
    	Font font = paramNameLabel.getFont();
    	font = new Font(font.getName(), Font.BOLD, font.getSize());
    	paramNameLabel.setFont(font);
		// Each saved connection's address becomes one entry in the server combo box filled below.
		List<ConnectionInfo> connections = Userdata.getUserdata().getConnections();
		
    	paramDescTextArea = ComponentFactory.textarea(param.getDescription());
    	paramDescTextArea.setEditable(false);
    	paramDescTextArea.setLineWrap(true);
    	paramDescTextArea.setWrapStyleWord(true);
        // Matching the panel background makes the read-only description read as plain text rather
        // than an input.
        paramDescTextArea.setBackground(panel.getBackground());
        
    	// Cells cannot be edited in the table itself; a value is changed through valueTextField,
    	// which writes into the selected row.
    	tableModel =   new DefaultTableModel() {
			static final long serialVersionUID = 1L;
			public boolean isCellEditable(int row, int column) {
				return false;
		    }
		};
		tableModel.addColumn(param.getParameterType());
		valuesTable = new JTable(tableModel);
		valuesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
    	tablePane = new JScrollPane(valuesTable);
		tablePane.setPreferredSize(new Dimension(300,100));
		
		// The value label and field stay hidden until rowSelectionChanged sees a selected row.
		valueLabel = ComponentFactory.label(paramType + ": ");
		valueLabel.setVisible(false);

    	valueTextField = ComponentFactory.textfield(25);
    	valueTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, valueTextField.getPreferredSize().height));
    	valueTextField.setVisible(false);

		listFileLabel = ComponentFactory.label("List file:  ");

    	listFileTextField = ComponentFactory.textfield(20);
    	listFileTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, listFileTextField.getPreferredSize().height));

    	remoteCheckBox = ComponentFactory.checkbox("Remote");

    	serverLabel = ComponentFactory.label("Server:");

    	serverComboBox = ComponentFactory.combobox();
    	// Editable so that a host read from an existing list URL, or one typed by the user, can be
    	// shown even when it is not among the saved connections.
    	serverComboBox.setEditable(true);

    	//set min and preferred size to default size, but allow it to set max size large
    	//so that it fills box.
    	serverComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, serverComboBox.getPreferredSize().height));

    	for (ConnectionInfo ci: connections) {
    		serverComboBox.addItem(ci.address);
    	}
    	
    	listCheckBox = ComponentFactory.checkbox("List");
    	listCheckBox.setFocusable(false);

		// The chooser comes from EditParameterValue and is reconfigured here: directories become
		// selectable and earlier filters are dropped in favour of the single DynamicFileFilter
		// built below.
		fileChooser = EditParameterValue.getFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.resetChoosableFileFilters();
		DynamicFileFilter fileFilter = new DynamicFileFilter("list", "List file");
    	fileChooser.addChoosableFileFilter(fileFilter);

    	if (Constants.isOSX) {
    		browseButton  = ComponentFactory.button("Change...");
    	} else {
    		browseButton  = ComponentFactory.button("Browse...");
    	}
    	okButton = ComponentFactory.button("OK");
    	cancelButton = ComponentFactory.button("Cancel");
    	helpButton = ComponentFactory.button("Help");
    	
    	addButton = ComponentFactory.button("Add");
    	removeButton =  ComponentFactory.button("Remove");
    	// Enabled by rowSelectionChanged only while a row is selected.
    	removeButton.setEnabled(false);

    	topSeparator =  new JSeparator();
        topSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));  // constrain height of separator
        topSeparator.setMinimumSize(new Dimension(300,10));  // minimum size of separator

        bottomSeparator =  new JSeparator();
        bottomSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));  // constrain height of separator
        bottomSeparator.setMinimumSize(new Dimension(300,10));  // minimum size of separator
        
		allComponents.add(paramNameLabel);
		allComponents.add(valuesTable);
		allComponents.add(tablePane);
		allComponents.add(valueLabel);
		allComponents.add(valueTextField);
		allComponents.add(listFileLabel);
		allComponents.add(listFileTextField);
		allComponents.add(serverLabel);
		allComponents.add(serverComboBox);
		allComponents.add(listCheckBox);
		allComponents.add(browseButton);
		allComponents.add(okButton);
		allComponents.add(cancelButton);
		allComponents.add(removeButton);
		allComponents.add(topSeparator);
		allComponents.add(bottomSeparator);

    	// The whole panel scrolls inside this pane, which displayWidgets places in the content
    	// pane.
    	panelScrollPane = new JScrollPane(panel);
   		panelScrollPane.createVerticalScrollBar();
   		
    }


    private void initLayout(){

		displayWidgets("non-list"); 
    }


	/**
	 * Rebuilds the panel for one mode. "non-list" shows the value table, its Add and Remove
	 * buttons and the value editor; any other string shows the list-file field, Remote box, Browse
	 * button and server choice. Horizontal extents hang off topSeparator, so its preferred width
	 * sets the dialog width.
	 */
	private void displayWidgets(String widgets) {

		// A fresh layout plus removeAll drops every constraint and child of the previous mode
		// before the shared header and footer are added again; widget contents survive because the
		// same components are re-added.
		layout = new SpringLayout();
		getContentPane().add(panelScrollPane);
		panel.setLayout(layout);
		panel.removeAll();

    	panel.add(paramNameLabel);
		layout.putConstraint(north, paramNameLabel, panelMargin, north, panel);
		layout.putConstraint(west, paramNameLabel, panelMargin, west, panel);

		panel.add(paramDescTextArea);
		layout.putConstraint(north, paramDescTextArea, vDist, south, paramNameLabel);
		// The description spans exactly the separator width, so its text wraps at that width.
		layout.getConstraints(paramDescTextArea).setConstraint(east,  layout.getConstraint(east, topSeparator));
		layout.putConstraint(west, paramDescTextArea, 0, west,  topSeparator);

		panel.add(topSeparator);
		layout.putConstraint(north, topSeparator, vDist, south, paramDescTextArea);
		layout.putConstraint(west, topSeparator, panelMargin, west,  panel);
		
		//checkbox to allow switching between single valued widgets and file textbox
		panel.add(listCheckBox);
	    // Bottom-aligned with the bold name label and right-aligned with the separator, which puts
	    // the List box in the top-right corner.
	    layout.putConstraint(south, listCheckBox, 0,  south, paramNameLabel);
		layout.putConstraint(east, listCheckBox, 0,  east, topSeparator);
		//update size because of increased size of label due to bold text

		int minWidth = paramNameLabel.getPreferredSize().width + listCheckBox.getPreferredSize().width + 20;
		
		if (widgets.equals("non-list")) {
			if (minWidth > 300) {
				topSeparator.setPreferredSize(new Dimension(minWidth,10));
				bottomSeparator.setPreferredSize(new Dimension(minWidth,10));
			} else { //return to default
				topSeparator.setPreferredSize(new Dimension(300,10));
				bottomSeparator.setPreferredSize(new Dimension(300,10));
			}
			panel.add(tablePane);
			layout.putConstraint(north, tablePane, vDist, south, topSeparator);
			// The table's right edge sits dist left of Add, whose right edge is pinned to the
			// separator, so the table takes the remaining width.
			layout.putConstraint(east, tablePane, -dist, west, addButton);
			layout.getConstraints(tablePane).setConstraint(west,  layout.getConstraint(west, topSeparator));

			panel.add(addButton);
			layout.putConstraint(north, addButton, 0, north, tablePane);
			layout.getConstraints(addButton).setConstraint(east,  layout.getConstraint(east, topSeparator));

			panel.add(removeButton);
			layout.putConstraint(north, removeButton, vDist, south, addButton);
			layout.getConstraints(removeButton).setConstraint(east,  layout.getConstraint(east, topSeparator));

			panel.add(valueLabel);
			// The label starts two pixels lower than the field beside it, which sits vDist below
			// the table.
			layout.putConstraint(north, valueLabel, vDist+2, south, tablePane);
			layout.putConstraint(west, valueLabel, panelMargin, west, panel);

			panel.add(valueTextField);
			layout.putConstraint(north, valueTextField, vDist, south, tablePane);
			layout.getConstraints(valueTextField).setConstraint(east,  layout.getConstraint(east, tablePane));
			// The field runs from just right of its label to the table's right edge.
			layout.putConstraint(west, valueTextField, dist, east, valueLabel);

			panel.add(bottomSeparator);
			layout.putConstraint(north, bottomSeparator, vDist, south, valueTextField);
			layout.getConstraints(bottomSeparator).setConstraint(east,  layout.getConstraint(east, topSeparator));
			layout.getConstraints(bottomSeparator).setConstraint(west,  layout.getConstraint(west, topSeparator));

		} else { //widgets.equals("list") 
			// List mode uses 480 as its minimum separator width; a wider name row still wins, as
			// in table mode.
			if (minWidth > 480) {
				topSeparator.setPreferredSize(new Dimension(minWidth,10));
				bottomSeparator.setPreferredSize(new Dimension(minWidth,10));
			} else { // return to default
				topSeparator.setPreferredSize(new Dimension(480,10));
				bottomSeparator.setPreferredSize(new Dimension(480,10));
			}
			panel.add(listFileLabel);
			layout.putConstraint(west, listFileLabel, panelMargin, west, panel);
			layout.putConstraint(north, listFileLabel, vDist, south, topSeparator);

			panel.add(listFileTextField);
			// The file field stretches from the label's right edge to dist left of Remote, which
			// sits dist left of Browse, itself pinned to the separator's right edge.
			layout.putConstraint(east, listFileTextField, -dist, west, remoteCheckBox);
			layout.getConstraints(listFileTextField).setConstraint(west,  layout.getConstraint(east, listFileLabel));
			layout.putConstraint(north, listFileTextField, vDist, south, topSeparator);

			panel.add(remoteCheckBox);
			layout.putConstraint(north, remoteCheckBox, vDist, south, topSeparator);
			layout.putConstraint(east, remoteCheckBox, -dist, west, browseButton);

			panel.add(browseButton);
			layout.putConstraint(east, browseButton, 0, east, topSeparator);
			// To allow very small height, not sure why vDist - 4 is required
			layout.putConstraint(north, browseButton, vDist - 4, south, topSeparator);

			// The server label and combo sit under the file row. They start at the file field's
			// left edge, the combo ends at its right edge, and both are shown only while Remote is
			// checked.
			panel.add(serverLabel);
			layout.putConstraint(west, serverLabel, 0, west, listFileTextField);
			layout.putConstraint(north, serverLabel, vDist, south, browseButton);
			serverLabel.setVisible(remoteCheckBox.isSelected());

			panel.add(serverComboBox);
		    layout.getConstraints(serverComboBox).setConstraint(east,  layout.getConstraint(east, listFileTextField));
			layout.putConstraint(west, serverComboBox, dist, east, serverLabel);
			layout.putConstraint(north, serverComboBox, vDist, south, browseButton);
			serverComboBox.setVisible(remoteCheckBox.isSelected());

			panel.add(bottomSeparator);
		    // Always anchored under the server combo here; remoteCheckBoxChanged moves it under
		    // Browse when Remote is cleared.
		    layout.putConstraint(north, bottomSeparator, vDist, south,serverComboBox);
			layout.getConstraints(bottomSeparator).setConstraint(east,  layout.getConstraint(east, topSeparator));
			layout.getConstraints(bottomSeparator).setConstraint(west,  layout.getConstraint(west, topSeparator));
		}
		
		panel.add(okButton);
		panel.add(cancelButton);
	    layout.putConstraint(north, okButton, vDist, south,bottomSeparator);
	    layout.putConstraint(north, cancelButton, vDist, south, bottomSeparator);
		// On Windows Cancel is rightmost with OK to its left; elsewhere OK is rightmost.
		if (Constants.isWindows) { // OK buttton before Cancel button
			layout.putConstraint(east, cancelButton, 0,  east, topSeparator);
			layout.putConstraint(east, okButton, -dist, west, cancelButton);
		}
		else { // Cancel button before OK button (default)
			layout.putConstraint(east, okButton, 0,  east, topSeparator);
			layout.putConstraint(east, cancelButton, -dist, west, okButton);
		}

		panel.add(helpButton);
	    layout.putConstraint(north, helpButton, vDist, south, bottomSeparator);
	    layout.putConstraint(west, helpButton, 0, west, topSeparator);

	    // Tying the panel's south and east edges to OK and the separator, plus panelMargin, gives
	    // the panel a preferred size that pack then uses to size the dialog.
	    layout.putConstraint(south, panel, panelMargin, south, okButton);
	    layout.putConstraint(east, panel, panelMargin, east, topSeparator);

	    // Makes Enter trigger OK.
	    getRootPane().setDefaultButton(okButton);
		validate();
		pack();

		//force button sizes to be smaller
		okButton.setVisible(false);
		okButton.setVisible(true);

		validate();
		pack();
	}
    
    private void initListeners(){
    	
    	/**
    	 * Exit dialog on escape key
    	 */
    	for (Component comp: allComponents) {
    		// Escape in any listed component cancels exactly as the Cancel button does.
    		comp.addKeyListener(new KeyAdapter() {
    			public void keyPressed(KeyEvent evt) {
    				if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
    					cancelButtonAction();
    				}
    			}
    		});
    	}

    	// Every toggle rebuilds the whole panel, but the table rows and list-file text are kept
    	// because the same widgets are reused.
    	listCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					displayWidgets("list"); 
				} else {
					displayWidgets("non-list");
				}
			}
		});

		valuesTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        	public void valueChanged(ListSelectionEvent evt) {
        		// Waits until the selection settles so the editor is refreshed once per change.
        		if (!evt.getValueIsAdjusting()) {
        			rowSelectionChanged();
        		}
        	}
        });	
        
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addButtonAction();
			}
		});
		
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeButtonAction();
			}
		});

		// Every key release copies the field's whole text into the selected row, so the table
		// follows the typing with no separate apply step.
		valueTextField.addKeyListener(new KeyAdapter() {
		    public void keyReleased(KeyEvent evt) {
		    	valueTextFieldChanged();
	        }
		});

		remoteCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				remoteCheckBoxChanged(evt);
			}
		});

		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				browseButtonAction();
			}
		});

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

		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				helpButtonAction();
			}
		});	
		
    }

	/**
	 * With Remote checked, Browse is hidden, the server label and combo are shown, and the first
	 * saved server is preselected if there is one. The bottom separator is re-anchored under
	 * whichever of combo or Browse is showing, then the dialog is repacked to its new height.
	 */
	private void remoteCheckBoxChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {

			browseButton.setVisible(false);
			serverLabel.setVisible(true);
			serverComboBox.setVisible(true);
			if (serverComboBox.getItemCount() > 0) {
				serverComboBox.setSelectedIndex(0);
			}

			layout.putConstraint(north, bottomSeparator, vDist, south,serverComboBox);

		} else {

	        browseButton.setVisible(true);
			serverLabel.setVisible(false);
			serverComboBox.setVisible(false);

		    layout.putConstraint(north, bottomSeparator, vDist, south,browseButton);

		}
		validate();
		pack();
		repaint();
	}
    
    private void populateData(){
		List<Variable> paramValues = param.getValues();
		// Only a single value whose trimmed raw text ends in ".list" is read as a list-file
		// reference; anything else, including an empty value list, goes into the table.
		if ((paramValues.size() == 1) && (paramValues.get(0).getRawValue().trim().endsWith(".list")  ) ) {
			Variable var = paramValues.get(0);
			URL url = null;
			try {
				url = new URL(var.getRawValue());
				// Fires the List listener, switching to the list layout before the fields are
				// filled.
				listCheckBox.setSelected(true); 
				listFileTextField.setText(url.getPath());

				String server = url.getHost();
				if (server.contains("localhost") || server.equals("127.0.0.1")) {
					serverComboBox.setVisible(false);
			    } else {
				    // Checking Remote fires remoteCheckBoxChanged, which preselects the first
				    // saved server; setSelectedItem below replaces that with the URL's own host.
				    remoteCheckBox.setSelected(true);
				    remoteCheckBox.setVisible(true);
				    // The port is appended only when it differs from URL.DEFAULT_PORT, so a host
				    // on the default port appears bare while port 9000 yields the host followed by
				    // ":9000".
				    if (url.getPort() != URL.DEFAULT_PORT) {
						server += ":" + url.getPort();
					}
				    serverComboBox.setSelectedItem(server);
			    }
			    // Skips the table fill, since the list reference is the parameter's only value.
			    return;
		   } catch(Exception e){
				remoteCheckBox.setSelected(false);
				listCheckBox.setSelected(false);
				listFileTextField.setText("");
		   }
		}

		for (Variable val: paramValues) {
			tableModel.addRow(new String[]{val.getRawValue()});
		}
	}

    
 
    private void rowSelectionChanged(){
    	int selectedRow = valuesTable.getSelectedRow();
    	if (selectedRow == -1) {
    		valueLabel.setVisible(false);
    		valueTextField.setVisible(false);
    		removeButton.setEnabled(false);
    	} else {
    		valueLabel.setVisible(true);
    		valueTextField.setVisible(true);
    		// The cast holds because populateData, addButtonAction and valueTextFieldChanged only
    		// ever put Strings into the model.
    		valueTextField.setText((String)valuesTable.getValueAt(selectedRow,0));
    		removeButton.setEnabled(true);
    	}
    }
    
    private void valueTextFieldChanged(){
     	int selectedRow = valuesTable.getSelectedRow();
    	if (selectedRow != -1) {
    		tableModel.setValueAt(valueTextField.getText(), selectedRow,0);
    		valuesTable.repaint();
    	}
    }
    
    /**
     * Appends a blank row and selects it; the selection listener then shows the editor so it can
     * be typed into at once. A row left blank is dropped by OK.
     */
    private void addButtonAction(){
    	tableModel.addRow(new String[]{""});
    	int row = tableModel.getRowCount()-1;
    	valuesTable.setRowSelectionInterval(row, row);
    }
    
    /**
     * Does nothing when no row is selected.
     */
    private void removeButtonAction(){
     	int selectedRow = valuesTable.getSelectedRow();
      	if (selectedRow != -1) {
      		tableModel.removeRow(selectedRow);
      	}
    }
    
    
    /**
     * Builds a new list from scratch and replaces the parameter's values entirely, so rows removed
     * in the dialog disappear from the parameter.
     */
    private void okButtonAction(){
		List<Variable> modifiedVals = new LinkedList<Variable>();
		if (listCheckBox.isSelected()) { 
			// A blank path yields an empty value list; setValues below repeats the call with the
			// same empty list.
			if ( listFileTextField.getText().trim().equals("") ) {
				param.setValues(modifiedVals);
			} else {
				// Each new Variable, here and for table rows, is created with the parent of the
				// parameter's module.
				Variable var = new Variable(param.getModule().getParentModule());
				if  (! remoteCheckBox.isSelected()) {
					var.setValue("pipeline://localhost/" + listFileTextField.getText());
				} else {
					var.setValue("pipeline://" + serverComboBox.getSelectedItem() + "/" + listFileTextField.getText());
				}
				modifiedVals.add(var);
			}
		} else {
			int numRows = tableModel.getRowCount();
			for (int i = 0; i < numRows; i++) {
				String variableValue = (String)tableModel.getValueAt(i,0);
				// Rows that are blank after trimming are skipped, but kept rows are saved
				// untrimmed: rows "3", "  " and " 7" save "3" and " 7".
				if (! variableValue.trim().equals("") ) {
					Variable val = new Variable(param.getModule().getParentModule());
					val.setValue(variableValue);
					modifiedVals.add(val);
				}
			}
			
		}
		param.setValues(modifiedVals);
		modified = true;
		dispose();
    }
    
  private void cancelButtonAction() {
        // Leaves the parameter untouched; only OK writes to it.
        modified = false;
        dispose();
    }


    private void helpButtonAction() {
        NativeCalls.openBrowser(Constants.getHelpURL(this));
    }


	private void browseButtonAction() {
		// "Select" is the approve caption; cancelling the chooser leaves the field as it was, and
		// approving writes the full path of the chosen file or directory.
		if (JFileChooser.APPROVE_OPTION == fileChooser.showDialog(this, "Select")) {
			File myFile = fileChooser.getSelectedFile();
			listFileTextField.setText(myFile.getPath());
		}
		
	}

    public void windowActivated(WindowEvent e) { }
    public void windowClosed(WindowEvent e) { }
    /**
     * Closing the window is treated as Cancel; the other window events need no handling.
     */
    public void windowClosing(WindowEvent e) { cancelButtonAction(); }
    public void windowDeactivated(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowIconified(WindowEvent e) { }
    public void windowOpened(WindowEvent e) { }

     // layout variables
    private int panelMargin = 20;
    private int dist = 5;
    private int vDist = 8;
    /**
     * Short names for the SpringLayout edge constants used throughout displayWidgets.
     */
    private final String west = SpringLayout.WEST;
    private final String east = SpringLayout.EAST;
    private final String north = SpringLayout.NORTH;
    private final String south = SpringLayout.SOUTH;
    
    private JLabel paramNameLabel;
    private JTextArea paramDescTextArea;
    private JTable valuesTable;
    
    private DefaultTableModel tableModel;
    private JScrollPane tablePane;
    private JButton addButton;
    private JButton removeButton;
 
    private JLabel valueLabel;
    private JTextField valueTextField;
    private JSeparator topSeparator;
    private JSeparator bottomSeparator;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    
    private JLabel listFileLabel;
    private JLabel serverLabel;
    private JButton browseButton;
    private JTextField listFileTextField;
    private JComboBox serverComboBox;
    private JCheckBox listCheckBox;
    private JFileChooser fileChooser;
    private JCheckBox remoteCheckBox;
    /**
     * Filled in initComponents and read by initListeners to attach the Escape handler.
     */
    List<Component> allComponents;
    
    
	static final long serialVersionUID = 1L;
    
}
