/*
 * Lets the user edit how a ConcreteModule is run: the program location on the local machine or on
 * a chosen server, MPI settings, network and file-handling flags, and two name/value tables of
 * grid and environment variables. The constructor builds the controls, places them with the
 * caller's SpringLayout, wires the listeners and then copies the module's current values into the
 * controls. okEditAction is the only method that writes back to the module, and it copies whatever
 * the controls hold without checking. The validation, cell-edit commit and blank-row removal in
 * preOkEditAction therefore have to run before it. Both variable tables are stored on the module
 * as one string of name=value pairs joined by semicolons. populateData parses that string and
 * okEditAction rebuilds it.
 */
package ui.gui.panels;

import data.URL;
import data.module.ConcreteModule;
import data.parameter.Parameter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.ModuleEditor;
import ui.gui.RemoteFileBrowser;
import ui.gui.dialogs.EditModuleDialog;
import ui.gui.listeners.RemoteFileBrowserListener;
import ui.gui.table.AdvancedExecutionOptionsModel;

/**
 * Serves as a ModuleEditor tab and as the listener that receives the paths chosen in the
 * RemoteFileBrowser.
 */
public class EditExecutionPanel extends JPanel implements ModuleEditor, RemoteFileBrowserListener {
	
	private final int dist = 5; // standard distance
	private final int vDist = 8; // standard vertical distance for the form
	private final int lvDist = 10; // large vertical distance for the form
	private final int panelMargin = 20; // margin from the edges of the panel
	/**
	 * Short aliases for the SpringLayout edge names keep the many putConstraint calls readable.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	
	/**
	 * Supplied by the caller, this one SpringLayout instance holds the constraints both for this
	 * panel's children and for advancedPanel's children.
	 */
	private SpringLayout layout;
	private AdvancedExecutionOptionsModel gridVarModel;
	private JTable gridVarTable;
	private JScrollPane gridVarScrollPane;
	private AdvancedExecutionOptionsModel envVarModel;
	private JTable envVarTable;
	private JScrollPane envVarScrollPane;
	private JButton advancedButton;
	private JPanel advancedPanel;
	private JScrollPane advancedScrollPane;
	/**
	 * Read in populateData and changed only by okEditAction.
	 */
	private ConcreteModule module;
	private List<Parameter> moduleParameters;
	private JSeparator topSeparator;
	/**
	 * preOkEditAction casts this to EditModuleDialog, so a different JDialog type fails there with
	 * a ClassCastException. It is also hidden while the remote browser is open and shown again by
	 * remoteFilesSelected.
	 */
	private JDialog ownerDialog; // the EditModuleDialog
	private JLabel locationLabel;
	private JTextField locationTextField;
	private JButton browseButton;
	private JButton remoteBrowseButton;
	private JCheckBox remoteCheckBox;
	private JLabel serverLabel;
	private JComboBox serverComboBox;
	/**
	 * Only one of fileChooser and fileDialogOSX is created, chosen by Constants.isOSX.
	 * browseButtonAction tests the same flag, so the other one stays null.
	 */
	private JFileChooser fileChooser;
	private FileDialog fileDialogOSX;
	private JButton newGridVarButton;
	private JButton deleteGridVarButton;
	private JButton newEnvVarButton;
	private JButton deleteEnvVarButton;
	private JLabel mpiParallelEnvLabel;
	private JLabel mpiNumSlotsLabel;
	private JTextField mpiParallelEnvTextField;
	private JTextField mpiNumSlotsTextField;
	private JCheckBox mpiCheckbox;
	private JCheckBox externalNetAccessCheckbox;
	private JCheckBox preserveFilenameCheckbox;
	private JCheckBox separateInstanceDirCheckbox;
	
	/**
	 * Bounds of the TCP port number range.
	 */
	public final int PORT_MIN = 0;
	public final int PORT_MAX = 65535;
	
	static final long serialVersionUID = 1L;
	
	/**
	 * Only constructor
	 * @param mod The module to edit
	 */
	public EditExecutionPanel(JDialog owner, ConcreteModule mod, SpringLayout layout) {
		// Failing here keeps a null module from reaching populateData, whose first use of it is
		// getExecLocation.
		if(mod == null) throw new NullPointerException("A module passed in to the constructor was null.");
		
		module = mod;
		ownerDialog = owner;
		this.layout = layout;
		
		// The order matters: initLayout places components that initComponents creates.
		// populateData runs after initListeners so that selecting the remote and MPI checkboxes
		// from module data fires their item listeners and reveals the server and MPI fields.
		initComponents();
		initLayout();
		initListeners();
		populateData();
		
		setVisible(true);
	}
	
	/**
	 * Initialize UI components
	 */
	private void initComponents() {
		
		locationLabel = ComponentFactory.label("Program Location:");
		locationTextField = ComponentFactory.textfield(20);
		// Limit the locationTextField height to its preferred height
		locationTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, locationTextField.getPreferredSize().height));
		browseButton = ComponentFactory.button("Browse...");
		remoteBrowseButton = ComponentFactory.button("Remote Browse...");
		// Remote-only controls start hidden; remoteCheckBoxStateChanged shows them and swaps them
		// with the local browse button.
		remoteBrowseButton.setVisible(false);
		remoteCheckBox = ComponentFactory.checkbox("Remote");
		serverLabel = ComponentFactory.label("Server address:");
		serverLabel.setVisible(false);
		serverComboBox = ComponentFactory.combobox();
		serverComboBox.setVisible(false);
		serverComboBox.setEditable(true); //enable for user-entered server name
		// Limit the serverComboBox height to its preferred height
		serverComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, serverComboBox.getPreferredSize().height));
		
		// grab the possible servers to run things on and add them to the combobox
		List<ConnectionInfo> connections = Userdata.getUserdata().getConnections();
		
		if(Constants.isOSX)
			fileDialogOSX = new FileDialog(ownerDialog);
		else
			fileChooser = new JFileChooser();
		
		// Each saved connection contributes its address string, and because the combo is editable
		// a server outside this list can still be typed.
		for(ConnectionInfo ci : connections) {
			serverComboBox.addItem(ci.address);
		}
		
		topSeparator = new JSeparator();
		
		// the advanced pane
		advancedButton = ComponentFactory.button("Show Advanced Options >>");
		
		// advancedPanel holds the variable tables and the execution flags, and its scroll pane
		// stays hidden until advancedButton is pressed.
		advancedPanel = new JPanel();
		
		advancedScrollPane = new JScrollPane(advancedPanel);
		advancedScrollPane.setBorder(BorderFactory.createTitledBorder("Advanced Options"));
		advancedScrollPane.setBackground(getBackground());
		advancedScrollPane.setVisible(false);
		
		//create table for grid specific variables
		gridVarModel = new AdvancedExecutionOptionsModel();
		gridVarTable = new JTable(gridVarModel);
		gridVarScrollPane = new JScrollPane(gridVarTable);
		TitledBorder gridVarBorder = new TitledBorder("Grid specific variables");
		gridVarScrollPane.setBorder(gridVarBorder);
		gridVarScrollPane.setBackground(getBackground());
		
		//create table for environment variables
		envVarModel = new AdvancedExecutionOptionsModel();
		envVarTable = new JTable(envVarModel);
		envVarScrollPane = new JScrollPane(envVarTable);
		TitledBorder envVarBorder = new TitledBorder("Environment variables");
		envVarScrollPane.setBorder(envVarBorder);
		envVarScrollPane.setBackground(getBackground());
		// Only the environment table gets a preferred size, 200 by 100. The grid table's height
		// comes from its north and south constraints in initLayout instead.
		envVarScrollPane.setPreferredSize(new Dimension(200, 100));		

		//Create the "+" button to add new grid variable
		if(Constants.isWindows)
			newGridVarButton=new JButton("  +  ");
		else
			newGridVarButton = new JButton(" + ");
		// Not focusable, so clicking it does not take keyboard focus away from the table.
		newGridVarButton.setFocusable(false);
		newGridVarButton.setBorder(BorderFactory.createLineBorder(Color.gray,1));
        // The bold font, one point larger than the button's default, is derived once here and
        // reused for all four plus and minus buttons.
        Font font=newGridVarButton.getFont();
        Font newFont=new Font(font.getName(), Font.BOLD, font.getSize() + 1);
		newGridVarButton.setFont(newFont);

		//Create the "-" button to remove an existing grid variable
		if(Constants.isWindows)
			deleteGridVarButton= new JButton("  -  ");
		else
			deleteGridVarButton= new JButton(" - ");
		deleteGridVarButton.setFocusable(false);
		// Delete buttons start disabled and are switched on by the table selection listeners only
		// while a row is selected.
		deleteGridVarButton.setEnabled(false);
		deleteGridVarButton.setFont(newFont);
		deleteGridVarButton.setBorder(BorderFactory.createLineBorder(Color.gray,1));

		//Create the "+" button to add new environment variable
		if(Constants.isWindows)
			newEnvVarButton=new JButton("  +  ");
		else
			newEnvVarButton=new JButton(" + ");
		newEnvVarButton.setFocusable(false);
		newEnvVarButton.setBorder(BorderFactory.createLineBorder(Color.gray,1));
		newEnvVarButton.setFont(newFont);

		//Create the "-" button to remove an existing environment variable
		if(Constants.isWindows)
			deleteEnvVarButton= new JButton("  -  ");
		else
			deleteEnvVarButton= new JButton(" - ");
		deleteEnvVarButton.setFocusable(false);
		deleteEnvVarButton.setEnabled(false);
		deleteEnvVarButton.setFont(newFont);
		deleteEnvVarButton.setBorder(BorderFactory.createLineBorder(Color.gray,1));
		
		// The MPI fields stay hidden until the MPI checkbox is selected.
		mpiCheckbox = ComponentFactory.checkbox("MPI Job");
		mpiParallelEnvLabel=ComponentFactory.label("Parallel Env.:");
		mpiParallelEnvLabel.setVisible(false);
		mpiNumSlotsLabel=ComponentFactory.label("Number of slots:");
		mpiNumSlotsLabel.setVisible(false);
		mpiParallelEnvTextField=ComponentFactory.textfield(8);
		mpiParallelEnvTextField.setVisible(false);
		mpiNumSlotsTextField = ComponentFactory.textfield(3);
		mpiNumSlotsTextField.setVisible(false);
		
		externalNetAccessCheckbox = ComponentFactory.checkbox("Requires external network access");

		preserveFilenameCheckbox = ComponentFactory.checkbox("Preserve file names for user-specified input files");
		preserveFilenameCheckbox.setToolTipText("Only for user-specified inputs, not intermediate/temporary files");
		separateInstanceDirCheckbox = ComponentFactory.checkbox("Use separate directory for each job instance");
	}
	
	/**
	 * Initialize the layout of the panel
	 */
	private void initLayout() {
		
		// Each component is added and then pinned by edge constraints relative to the panel or to
		// a neighbour, using the pixel constants above.
		setLayout(layout);
		
		add(locationLabel);
		layout.putConstraint(west, locationLabel, panelMargin, west, this);
		layout.putConstraint(north, locationLabel, panelMargin, north, this);
		
		add(locationTextField);
		// getConstraint returns a spring that follows the browse button's west edge even though
		// that button is added later. The text field therefore stretches to end dist pixels before
		// the button. remoteCheckBoxStateChanged replaces this edge when the mode changes.
		layout.getConstraints(locationTextField).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, browseButton)));
		layout.putConstraint(west, locationTextField, dist, east, locationLabel);
		layout.putConstraint(north, locationTextField, panelMargin, north, this);
		
		add(serverLabel);
		layout.putConstraint(west, serverLabel, panelMargin, west, this);
		layout.putConstraint(north, serverLabel, lvDist, south, locationTextField);
		
		add(remoteBrowseButton);
		layout.putConstraint(east, remoteBrowseButton, -panelMargin, east, this);
		// The remote browse button shares the row of the server combo, 3 pixels below the location
		// field.
		layout.putConstraint(north, remoteBrowseButton, 3, south, locationTextField);
		
		add(serverComboBox);
		layout.getConstraints(serverComboBox).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
		layout.putConstraint(west, serverComboBox, dist, east, locationLabel);
		layout.putConstraint(north, serverComboBox, vDist, south, locationTextField);
		
		add(browseButton);
		// The browse button sits just left of the Remote checkbox, and its top starts dist pixels
		// above the field's top edge.
		layout.putConstraint(east, browseButton, -dist, west, remoteCheckBox);
		layout.putConstraint(north, browseButton, -dist, north, locationTextField);
		
		add(remoteCheckBox);
		layout.putConstraint(east, remoteCheckBox, -panelMargin, east, this);
		layout.putConstraint(north, remoteCheckBox, panelMargin, north, this);
	
		add(topSeparator);
		layout.getConstraints(topSeparator).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
		layout.putConstraint(west, topSeparator, panelMargin, west, this);
		// The separator starts dist below the location field. remoteCheckBoxStateChanged moves it
		// under the server combo, and everything further down is chained to it.
		layout.putConstraint(north, topSeparator, dist, south, locationTextField);
		
		// Advanced options
		advancedPanel.setLayout(layout);
		
		// advancedPanel now shares the same layout object. The advanced button hangs dist below
		// the separator, so it moves along whenever remote mode moves the separator.
		add(advancedButton);
		layout.putConstraint(west, advancedButton, panelMargin, west, this);
		layout.getConstraints(advancedButton).setConstraint(north, Spring.sum(Spring.constant(dist), layout.getConstraint(south, topSeparator)));

		add(advancedScrollPane);
		layout.getConstraints(advancedScrollPane).setConstraint(east, Spring.sum(Spring.constant(-panelMargin), layout.getConstraint(east, this)));
		layout.putConstraint(west, advancedScrollPane, panelMargin, west, this);
		layout.putConstraint(south, advancedScrollPane, -panelMargin, south, this);
		// The advanced scroll pane fills the space from dist below the advanced button down to
		// panelMargin above the panel's bottom.
		layout.getConstraints(advancedScrollPane).setConstraint(north, Spring.sum(Spring.constant(dist), layout.getConstraint(south, advancedButton)));
		
		// Inside advancedPanel the chain is anchored at the bottom: separateInstanceDirCheckbox
		// sits on the panel's bottom edge and each row above hangs from the row below it. The grid
		// table is the only component stretched between the panel's top and the rows beneath it.
		advancedPanel.add(gridVarScrollPane);
		layout.getConstraints(gridVarScrollPane).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, newGridVarButton)));
		layout.putConstraint(west, gridVarScrollPane, dist, west, advancedPanel);
		layout.getConstraints(gridVarScrollPane).setConstraint(south, layout.getConstraint(south, newGridVarButton));
		// dist/2 is integer division, so the grid table starts 2 pixels below the panel top.
		layout.putConstraint(north, gridVarScrollPane, dist/2, north, advancedPanel);
		
		advancedPanel.add(deleteGridVarButton);
		layout.putConstraint(east, deleteGridVarButton, -dist, east, advancedPanel);
		layout.putConstraint(south, deleteGridVarButton, 0, south, newGridVarButton);
		
		advancedPanel.add(newGridVarButton);
		layout.putConstraint(east, newGridVarButton, -dist, west, deleteGridVarButton);
		// An offset of -dist+1, that is -4, puts the bottom of the grid buttons 4 pixels above the
		// environment table.
		layout.putConstraint(south, newGridVarButton, -dist+1, north, envVarScrollPane);
		
		advancedPanel.add(envVarScrollPane);
		layout.getConstraints(envVarScrollPane).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, newEnvVarButton)));
		layout.putConstraint(west, envVarScrollPane, dist, west, advancedPanel);
		// The environment table has no north constraint, so it keeps its preferred 100 pixel
		// height with its bottom on the row of its buttons.
		layout.getConstraints(envVarScrollPane).setConstraint(south, layout.getConstraint(south, newEnvVarButton));
		
		advancedPanel.add(deleteEnvVarButton);
		layout.putConstraint(east, deleteEnvVarButton, -dist, east, advancedPanel);
		layout.putConstraint(south, deleteEnvVarButton, 0, south, newEnvVarButton);
		
		advancedPanel.add(newEnvVarButton);
		layout.putConstraint(east, newEnvVarButton, -dist, west, deleteEnvVarButton);
		layout.putConstraint(south, newEnvVarButton, -vDist, north, mpiCheckbox);
		
		advancedPanel.add(mpiCheckbox);
		layout.putConstraint(west, mpiCheckbox, 0, west, gridVarScrollPane);
		layout.putConstraint(south, mpiCheckbox, -dist, north, externalNetAccessCheckbox);
		
		advancedPanel.add(mpiParallelEnvLabel);
		layout.putConstraint(west, mpiParallelEnvLabel, dist, east, mpiCheckbox);
		// The labels end dist pixels above the checkbox bottom, while the text fields align with
		// the checkbox bottom itself.
		layout.putConstraint(south, mpiParallelEnvLabel, -dist, south, mpiCheckbox);
		
		advancedPanel.add(mpiParallelEnvTextField);
		layout.putConstraint(west, mpiParallelEnvTextField, dist, east, mpiParallelEnvLabel);
		layout.putConstraint(south, mpiParallelEnvTextField, 0, south, mpiCheckbox);
		
		advancedPanel.add(mpiNumSlotsLabel);
		layout.putConstraint(west, mpiNumSlotsLabel, dist, east, mpiParallelEnvTextField);
		layout.putConstraint(south, mpiNumSlotsLabel, -dist, south, mpiCheckbox);
		
		advancedPanel.add(mpiNumSlotsTextField);
		layout.putConstraint(west, mpiNumSlotsTextField, dist, east, mpiNumSlotsLabel);
		layout.putConstraint(south, mpiNumSlotsTextField, 0, south, mpiCheckbox);
		
		advancedPanel.add(externalNetAccessCheckbox);
		layout.putConstraint(west, externalNetAccessCheckbox, 0, west, gridVarScrollPane);
		layout.putConstraint(south, externalNetAccessCheckbox, -dist, north, preserveFilenameCheckbox);
		
		advancedPanel.add(preserveFilenameCheckbox);
		layout.putConstraint(west, preserveFilenameCheckbox, 0, west, gridVarScrollPane);
		layout.putConstraint(south, preserveFilenameCheckbox, -dist, north, separateInstanceDirCheckbox);
		
		advancedPanel.add(separateInstanceDirCheckbox);
		layout.putConstraint(west, separateInstanceDirCheckbox, 0, west, preserveFilenameCheckbox);
		// Anchors the whole bottom-up chain to the bottom edge of advancedPanel.
		layout.putConstraint(south, separateInstanceDirCheckbox, -dist, south, advancedPanel);
		
		//revalidate the UI
		validate();
	}
	
	/**
	 * Initialize the necessary event listeners/handlers
	 * NB location TextField has no event handler
	 */
	private void initListeners() {
		remoteCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Reduces the ItemEvent to a selected flag. This also fires when populateData
				// selects the box.
				remoteCheckBoxStateChanged(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		mpiCheckbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				mpiCheckboxStateChanged(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseButtonAction();
			}
		});

		remoteBrowseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				remoteBrowseButtonAction();
			}
		});

		advancedButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button's own text records whether the options are shown. A new label must
				// still contain "Show" in its hidden state, or the toggle breaks.
				if(advancedButton.getText().contains("Show")) {
					advancedScrollPane.setVisible(true);
					advancedButton.setText("<< Hide Advanced Options");
				}
				else {
					advancedScrollPane.setVisible(false);
					advancedButton.setText("Show Advanced Options >>");
				}
			}
		});
		
		newGridVarButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A new empty row goes just after the selected row, or at the end when nothing is
				// selected, and is then selected, which enables the delete button. For example,
				// with row 2 selected the new row becomes row 3.
				int selectedRow = gridVarTable.getSelectedRow();
				if (selectedRow != -1) {
					gridVarModel.insertRow(selectedRow + 1, new Object[] {"", ""});
					gridVarTable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
				} else {
					gridVarModel.addRow(new Object[] {"", ""});
					int lastRow = gridVarModel.getRowCount() - 1;
					gridVarTable.setRowSelectionInterval(lastRow, lastRow);
				}	
			}
		});
		
		newEnvVarButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same insertion rule as the grid table, applied to the environment table.
				int selectedRow = envVarTable.getSelectedRow();
				if (selectedRow != -1) {
					envVarModel.insertRow(selectedRow + 1, new Object[] {"", ""});
					envVarTable.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
				} else {
					envVarModel.addRow(new Object[] {"", ""});
					int lastRow = envVarModel.getRowCount() - 1;
					envVarTable.setRowSelectionInterval(lastRow, lastRow);
				}
			}
		});
		
		deleteGridVarButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Indexes are sorted and removed from highest to lowest, so each removal leaves
				// the rows still waiting to be removed in place. lastRow ends as the highest
				// removed index. With five rows and rows 1 and 3 selected, row 3 and then row 1
				// are removed and lastRow is 3. Three rows remain, so variableDeletedEvent selects
				// row 2, the last one.
				int lastRow = 0;
				int[] selectedRows = gridVarTable.getSelectedRows();
				Arrays.sort(selectedRows);
				for (int i = selectedRows.length - 1; i >= 0; i--) {
					int row = selectedRows[i];
					if (row >= 0) gridVarModel.removeRow(row);
					if (row > lastRow) lastRow = row;
				}
				variableDeletedEvent(lastRow, gridVarTable, gridVarModel);
			}
		});
		
		deleteEnvVarButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Same descending removal as the grid table.
				int lastRow = 0;
				int[] selectedRows = envVarTable.getSelectedRows();
				Arrays.sort(selectedRows);
				for (int i = selectedRows.length - 1; i >= 0; i--) {
					int row = selectedRows[i];
					if (row >= 0) envVarModel.removeRow(row);
					if (row > lastRow) lastRow = row;
				}
				variableDeletedEvent(lastRow, envVarTable, envVarModel);
			}
		});

		gridVarTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// getSelectedRow returns -1 when nothing is selected, which is the only case that
				// disables the delete button.
				int selectedRow = gridVarTable.getSelectedRow();
				if (selectedRow == -1) deleteGridVarButton.setEnabled(false);
				else deleteGridVarButton.setEnabled(true);
			}
		});
		
		envVarTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int selectedRow = envVarTable.getSelectedRow();
				if (selectedRow == -1) deleteEnvVarButton.setEnabled(false);
				else deleteEnvVarButton.setEnabled(true);
			}
		});
	}
	
	/**
	 * Helper method to reflect grid/env variable deletion
	 */
	private void variableDeletedEvent(int row, JTable table, AdvancedExecutionOptionsModel model) {
		// Selects the row that took the place of the highest deleted row, or the last row when
		// deletion ran past the end. An empty table gets no selection. With 4 rows left and row 2
		// given, row 2 is selected; with 2 rows left and row 3 given, row 1 is.
		int rowCount = model.getRowCount();
		if (rowCount == 0) return;
		if (rowCount > row) {
			table.setRowSelectionInterval(row, row);
		} else {
			table.setRowSelectionInterval(rowCount - 1, rowCount - 1);
		}
	}
	
	private void browseButtonAction() {
		// The current location text is offered as the starting directory. A cancelled dialog
		// leaves file null and the field unchanged. On OSX the chosen path is the dialog's
		// directory string joined directly to the file name.
		File file = null;
		if(Constants.isOSX) {
			fileDialogOSX.setMode(FileDialog.LOAD);
			fileDialogOSX.setDirectory(locationTextField.getText());
			fileDialogOSX.setVisible(true);
			if(fileDialogOSX.getFile()!=null)
				file = new File(fileDialogOSX.getDirectory() + fileDialogOSX.getFile());
		}
		else {
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setCurrentDirectory( new File(locationTextField.getText()));
			if(fileChooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
				file=fileChooser.getSelectedFile();
		}

		if(file != null)
			locationTextField.setText(file.getPath());
	}
	
	private void remoteBrowseButtonAction() {
		//open the browser and add self as listener
		new RemoteFileBrowser().open((String)serverComboBox.getSelectedItem(), this);
		ownerDialog.setVisible(false);
	}
	
	/**
	 * Event received from the remoteFileBrowser
	 * @param index index passed by the browser
	 * @param path the list of remote paths
	 */
	public void remoteFilesSelected(int index, List<String> path) {
		// Only the first returned path is used. A null list leaves the location unchanged, and the
		// owner dialog is shown again either way.
		if (path != null)
			locationTextField.setText(path.get(0));
		ownerDialog.setVisible(true);
	}

	private void remoteCheckBoxStateChanged(boolean checked) {
		if(checked) {
			// Remote mode pushes the separator, and with it the advanced options, below the server
			// row. The location field stretches up to the Remote checkbox because the browse
			// button is hidden, and the server combo ends before the remote browse button. The
			// else branch restores the local layout.
			layout.putConstraint(north, topSeparator, vDist, south, serverComboBox);
			serverLabel.setVisible(true);
			serverComboBox.setVisible(true);
			layout.getConstraints(locationTextField).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, remoteCheckBox)));
			layout.getConstraints(serverComboBox).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, remoteBrowseButton)));
			remoteBrowseButton.setVisible(true);
			browseButton.setVisible(false);
		}
		else {
			layout.putConstraint(north, topSeparator, dist, south, locationTextField);
			serverLabel.setVisible(false);
			serverComboBox.setVisible(false);
			layout.getConstraints(locationTextField).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, browseButton)));
			layout.getConstraints(serverComboBox).setConstraint(east, Spring.sum(Spring.constant(-dist), layout.getConstraint(west, remoteCheckBox)));
			browseButton.setVisible(true);
			remoteBrowseButton.setVisible(false);
		}
	}
	
	private void mpiCheckboxStateChanged(boolean checked) {
		// MPI and external network access exclude each other. Checking MPI disables and clears the
		// network checkbox; unchecking it only re-enables the box without restoring its earlier
		// state.
		if(checked) {
			mpiParallelEnvLabel.setVisible(true);
			mpiParallelEnvTextField.setVisible(true);
			mpiNumSlotsLabel.setVisible(true);
			mpiNumSlotsTextField.setVisible(true);
			externalNetAccessCheckbox.setEnabled(false);
			externalNetAccessCheckbox.setSelected(false);
		}
		else {
			mpiParallelEnvLabel.setVisible(false);
			mpiParallelEnvTextField.setVisible(false);
			mpiNumSlotsLabel.setVisible(false);
			mpiNumSlotsTextField.setVisible(false);
			externalNetAccessCheckbox.setEnabled(true);
		}
	}
	
	/**
	 * Populate all the fields with the data from the module
	 */
	private void populateData() {
		//get any values set in the module and put them in controls
		URL execLocation = URL.makeURL(module.getExecLocation());
		// When makeURL yields null, the location stays empty and local mode remains. A host other
		// than localhost or empty selects remote mode, which shows the server controls through the
		// item listener before host and port are put in the combo.
		if(execLocation != null) {
			locationTextField.setText(execLocation.getPath());
			if(!execLocation.getHost().equals("localhost") && !execLocation.getHost().equals("")) {
				remoteCheckBox.setSelected(true);
				serverComboBox.setSelectedItem(execLocation.getHostAndPort());
			}
		}
		
		// The network flag is only read when MPI is off, matching the rule in
		// mpiCheckboxStateChanged.
		if (module.isMPIEnabled()) {
			mpiCheckbox.setSelected(true);
			mpiParallelEnvTextField.setText(module.getMPIParallelEnv());
			mpiNumSlotsTextField.setText(module.getMPINumSlots());
		} else if (module.isRequireNetAccess()) {
			externalNetAccessCheckbox.setSelected(true);
		}
		//Reading options for preserving filename and separate instance dir
		preserveFilenameCheckbox.setSelected(module.isPreserveInputFilename());
		separateInstanceDirCheckbox.setSelected(module.isSeparateInstanceDir());

		//Populate the grid specific variables table
		String gridVariables = module.getGridVariables();
		// Parses the stored string one pair per pass: the name is the text before the first '=',
		// and the value runs to the first ';' or to the end. For "A=1;B=2" the first pass stores
		// A=1 and leaves "B=2", the second stores B=2 and leaves "", ending the loop. A later
		// duplicate name replaces an earlier one, and trailing text with no '=' is dropped.
		Map<String, String> gridVarsMap = new HashMap<String, String>();
		if(gridVariables.length() > 0) {
			while(gridVariables.contains("=")) {
				int equalIndex = gridVariables.indexOf("=");
				int scolonIndex = gridVariables.indexOf(";");
				
				String field = gridVariables.substring(0, equalIndex);
				String value = "";
				
				if(scolonIndex > 0) {
					value = gridVariables.substring(equalIndex+1, scolonIndex);
					gridVariables = gridVariables.substring(scolonIndex+1);
				}
				else {
					value = gridVariables.substring(equalIndex+1);
					gridVariables = "";
				}
				
				gridVarsMap.put(field, value);
			}
		}
		
		// Rows are added in HashMap iteration order, so the table order need not match the stored
		// order.
		for (String field : gridVarsMap.keySet()) {
			String value = gridVarsMap.get(field);
			gridVarModel.addRow(new Object[] {field, value});
		}

		//Populate the environment variables table
		String envVariables = module.getEnvironmentVariables();
		Map<String, String> envVarsMap = new HashMap<String, String>();
		// The environment string is checked for null and otherwise parsed exactly like the grid
		// string.
		if(envVariables != null &&  envVariables.length() > 0) {
			while(envVariables.contains("=")) {
				int equalIndex = envVariables.indexOf("=");
				int scolonIndex = envVariables.indexOf(";");

				String field = envVariables.substring(0, equalIndex);
				String value = "";
				
				if(scolonIndex > 0) {
					value = envVariables.substring(equalIndex+1, scolonIndex);
					envVariables = envVariables.substring(scolonIndex+1);
				}
				else {
					value = envVariables.substring(equalIndex+1);
					envVariables = "";
				}

				envVarsMap.put(field, value);
			}
		}

		for (String field : envVarsMap.keySet()) {
			String value = envVarsMap.get(field);
			envVarModel.addRow(new Object[] {field, value});
		}
	}
	
	
	public boolean preOkEditAction() {
		// Stopping an active cell edit commits the typed text to the model, so the checks below
		// and okEditAction see it.
		if (gridVarTable.isEditing()) gridVarTable.getCellEditor().stopCellEditing();
		if (envVarTable.isEditing()) envVarTable.getCellEditor().stopCellEditing();
		((EditModuleDialog) ownerDialog).setActiveTab(2);
		Map<String, String> vars = new HashMap<String, String>();
		// Rows blank in both columns are removed, and the scan restarts from row 0 with the
		// collected names cleared. Removal shifts later rows, and without the clear the rescan
		// would report names already seen as duplicates. With rows (A,1), (blank,blank), (B,2), A
		// is stored, the blank row is removed, and the restarted scan stores A and B. A blank name
		// with a value, or a repeated name, stops with an error message and false. Names are
		// compared untrimmed, so "A" and "A " differ.
		for (int i = 0; i < gridVarModel.getRowCount(); i++) {
			String name = (String) gridVarModel.getValueAt(i, 0);
			String value = (String) gridVarModel.getValueAt(i, 1);
			if (name.trim().length() == 0 && value.trim().length() == 0) {
				gridVarModel.removeRow(i);			
				i = -1;
				vars.clear();
			} else {
				if (name.trim().length() == 0) {
					JOptionPane.showMessageDialog(this, "The name of the grid variable can't be left empty.\n" +
							"Please fix the name of the grid variable at line " + (i + 1) + " of Advanced Options",
							"Error found", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				if (vars.containsKey(name)) {
					JOptionPane.showMessageDialog(this, "Duplicate entry found for option " + name + 
							"\nPlease remove the duplicate in Grid Variables", "Error found", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				vars.put(name, value);
			}
		}
		vars.clear();
		// The environment table is checked by the same rules, starting from an empty set of names.
		for (int i = 0; i < envVarModel.getRowCount(); i++) {
			String name = (String) envVarModel.getValueAt(i, 0);
			String value = (String) envVarModel.getValueAt(i, 1);
			if (name.trim().length() == 0 && value.trim().length() == 0) {
				envVarModel.removeRow(i);
				i = -1;
				vars.clear();
			} else {
				if (name.trim().length() == 0) {
					JOptionPane.showMessageDialog(this, "The name of the environment variable can't be left empty.\n" +
							"Please fix the name of the environment variable at line " + (i + 1) + " of Advanced Options",
							"Error found", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				if (vars.containsKey(name)) {
					JOptionPane.showMessageDialog(this, "Duplicate entry found for option " + name + 
							"\nPlease remove the duplicate in Environment Variables", "Error found", JOptionPane.ERROR_MESSAGE);
					return false;
				}
				vars.put(name, value);
			}
		}
		
		// With MPI on, the parallel environment must be non-empty and contain no spaces, and the
		// slot count must parse as an int of 0 or more. Text such as "4a", or a number beyond int
		// range, lands in the catch. The location field is not validated here.
		if (mpiCheckbox.isSelected()) {
			String parallelEnv = mpiParallelEnvTextField.getText().trim();
			String numSlots = mpiNumSlotsTextField.getText().trim();
			if (parallelEnv.length() == 0) {
				JOptionPane.showMessageDialog(this, "Parallel Enviornment for MPI Job is not specified");
				return false;
			}
			if (parallelEnv.contains(" ")) {
				JOptionPane.showMessageDialog(this, "No spaces allowed in Parallel Enviornment for MPI Job");
				return false;
			}	
			if (numSlots.length() == 0) {
				JOptionPane.showMessageDialog(this, "Number of slots for MPI Job is not specified");
				return false;
			}
			try {
				int iNumSlots = Integer.parseInt(numSlots);
				if (iNumSlots < 0) {
					JOptionPane.showMessageDialog(this, "Number of slots for MPI Job can't be negative");
					return false;	
				}
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Number of slots for MPI Job should be a valid positive number");
				return false;
			}
			
		}
			
		
		return true;
	}
	
	
	/**
	 * Update the module with any changes made
	 */
	public void okEditAction() {
		//set the location
		String url = "";
		if(remoteCheckBox.isSelected())
			url = url + "pipeline://" + serverComboBox.getSelectedItem() + "/";
		else
			url = url + "pipeline://localhost/";
		url += locationTextField.getText().trim();
			
		module.setExecLocation(url);
		
		// Turning MPI off also clears the stored slot count and parallel environment to empty
		// strings.
		if (mpiCheckbox.isSelected()) {
			module.setMPIEnabled(true);
			module.setMPINumSlots(mpiNumSlotsTextField.getText().trim());
			module.setMPIParallelEnv(mpiParallelEnvTextField.getText().trim());
		} else {
			module.setMPIEnabled(false);
			module.setMPINumSlots("");
			module.setMPIParallelEnv("");
		}
		module.setRequireNetAccess(externalNetAccessCheckbox.isSelected());

		//Set option for preserving filename
		module.setPreserveInputFilename(preserveFilenameCheckbox.isSelected());
		module.setSeparateInstanceDir(separateInstanceDirCheckbox.isSelected());
		
		//Set name=value pairs for grid specific variables		
		StringBuilder gridVariables= new StringBuilder("");
		// Rows are joined in table order as name=value pairs separated by ';', the form
		// populateData parses. Rows (A,1) and (B,2) give "A=1;B=2", and an empty table gives "".
		// Blank rows are not skipped here.
		for (int i=0; i< gridVarModel.getRowCount();i++){
			String name = (String) gridVarModel.getValueAt(i, 0);
			String value = (String) gridVarModel.getValueAt(i, 1);
			if (gridVariables.length() > 0)
				gridVariables.append(";");
			gridVariables.append(name);
			gridVariables.append("=");
			gridVariables.append(value);
		}		
		module.setGridVariables(gridVariables.toString());

		//Set name=value pairs for environment variables		
		StringBuilder envVariables= new StringBuilder("");
		// Same encoding for the environment table.
		for (int i=0; i< envVarModel.getRowCount();i++){
			String name = (String) envVarModel.getValueAt(i, 0);
			String value = (String) envVarModel.getValueAt(i, 1);
			if (envVariables.length() > 0)
				envVariables.append(";");
			envVariables.append(name);
			envVariables.append("=");
			envVariables.append(value);
		}
		
		module.setEnvironmentVariables(envVariables.toString());
		
	}
	
	/**
	 * Nothing to do on cancel
	 */
	public void cancelEditAction() {
	}
	
	/**
	 * Work to do when the tab is activated
	 */
	public void tabActivated() { 
		// Hides the glass pane of the enclosing root pane each time this tab is shown.
		getRootPane().getGlassPane().setVisible(false);
	}
}
