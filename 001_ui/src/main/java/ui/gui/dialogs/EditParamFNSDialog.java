/*
 * Shows a modal editor for a Number or String module parameter: either one text field per value,
 * up to the parameter's cardinality, or a single list-file path on the local machine or a remote
 * server. The constructor checks the parameter, builds every widget once, lays out the non-list
 * view, attaches listeners and only then fills in the current values, so ticking the List or
 * Remote box while filling triggers the same relayout as a user click. OK writes the collected
 * values back into the parameter; Cancel, Escape or closing the window dispose without writing,
 * and showDialog reports which happened.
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
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import network.ConnectionInfo;

import pipeline.Constants;
import pipeline.Userdata;

import ui.gui.ComponentFactory;
import ui.gui.EditParameterValue;
import ui.gui.PipelineFrame;
import ui.gui.filters.DynamicFileFilter;

import util.NativeCalls;

/**
 * The dialog that opens up when a user chooses to edit a module parameter with
 * a basic NumberField (FN) or a basic StringField (FS) type.
 */
public class EditParamFNSDialog extends JDialog implements WindowListener {

	/**
	 * The parameter being edited and its properties.
	 */
	@SuppressWarnings("javadoc")
	private Parameter param;
	/**
	 * Either "Number" or "String"; the constructor rejects any other type, and the value is also
	 * used as the prefix of each value label.
	 */
	@SuppressWarnings("javadoc")
	private String paramType;
	/**
	 * Number of value fields shown in the non-list view; never negative after construction, and 0
	 * means the "Nothing to Edit" view.
	 */
	@SuppressWarnings("javadoc")
	private int cardinality;
	/**
	 * Set to true only by okButtonAction and to false by cancelButtonAction; showDialog returns it
	 * once the modal dialog is disposed.
	 */
	@SuppressWarnings("javadoc")
	private boolean modified;

	// Containers, layouts and panels
	@SuppressWarnings("javadoc")
	private SpringLayout layout;
	/**
	 * Replaced by a fresh SpringLayout on every displayWidgets call; remoteCheckBoxChanged adds
	 * constraints to whichever instance is current.
	 */
	@SuppressWarnings("javadoc")
	private JPanel panel;
	@SuppressWarnings("javadoc")
	private JScrollPane panelScrollPane;

	// Some private members for managing the layout
	private int panelMargin = 20;
	/**
	 * Horizontal gap between neighbouring widgets; vDist is the vertical gap between rows, and
	 * panelMargin is the padding around the whole panel.
	 */
	private int dist = 5;
	private int vDist = 8;
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;

	// Components that hold whatever values need to be shown
	@SuppressWarnings("javadoc")
	private JLabel paramNameLabel;
	@SuppressWarnings("javadoc")
	private JTextArea paramDescTextArea;
	@SuppressWarnings("javadoc")
	private JLabel valueLabels[];
	@SuppressWarnings("javadoc")
	private JTextField valueFields[];

	/**
	 * Creates a new <code>EditParamFNSDialog</code>.
	 * 
	 * @param parameter
	 *            the data.parameter.Parameter object this dialog is being used
	 *            for editing.
	 */
	public EditParamFNSDialog(Parameter parameter) {
		// Modal dialog owned by the main pipeline frame, so setVisible(true) in showDialog blocks
		// until dispose is called.
		super(PipelineFrame.getPipelineFrame(), true);
		if (parameter == null) {
			throw new NullPointerException("Null parameter passed to EditParamFSDialog constructor");
		}

		modified = false;
		param = parameter;
		paramType = param.getParameterType();
		cardinality = param.getCardinality();
		// A cardinality of -2 is treated as 0 and gets the "Nothing to Edit" view, while any other
		// negative value is rejected just below.
		if (cardinality == -2) {
			cardinality = 0;
		}

		// Check if wrong parameter is being passed to this dialog
		if (!paramType.equals("Number") && !paramType.equals("String")) {
			throw new IllegalArgumentException("Wrong parameter type passed to this dialog");
		}
		if (cardinality < 0) {
			throw new IllegalArgumentException("Wrong parameter cardinality passed to this dialog");
		}

		// Do dialog related stuff
		initComponents();
		initLayout();
		initListeners();
		populateData();
		setLocationRelativeTo(PipelineFrame.getPipelineFrame());
	}

	/**
	 * Shows the modal dialog.
	 * 
	 * @return whether the parameter was modified.
	 */
	public boolean showDialog() {
		// Blocks here while the modal dialog is open; modified has been set by OK (true) or by
		// Cancel, Escape or window closing (false) by the time it returns.
		setVisible(true);
		return modified;
	}

	/**
	 * Initializes the top most component variables.
	 */
	@SuppressWarnings("serial")
	private void initComponents() {

		panel = new JPanel();

		// The plural title is used only when more than one value field will be shown.
		if (cardinality > 1) {
			setTitle("Edit Values");
		} else {
			setTitle("Edit Value");
		}
		List<ConnectionInfo> connections = Userdata.getUserdata().getConnections();

		paramNameLabel = ComponentFactory.label(param.getName());
		Font font = paramNameLabel.getFont();
		font = new Font(font.getName(), Font.BOLD, font.getSize());
		paramNameLabel.setFont(font);

		paramDescTextArea = ComponentFactory.textarea(param.getDescription());
		paramDescTextArea.setEditable(false);
		paramDescTextArea.setLineWrap(true);
		paramDescTextArea.setWrapStyleWord(true);
		paramDescTextArea.setBackground(panel.getBackground());

		// One label/field pair per value; for example, a Number parameter with cardinality 3 gets
		// fields labelled "Number 1:", "Number 2:" and "Number 3:". With cardinality 0 both arrays
		// are empty.
		valueFields = new JTextField[cardinality];
		valueLabels = new JLabel[cardinality];
		for (int i = 0; i < cardinality; i++) {
			valueFields[i] = ComponentFactory.textfield(6);
			// Lets the field stretch horizontally without limit but keeps its preferred height.
			valueFields[i].setMaximumSize(new Dimension(Short.MAX_VALUE, valueFields[i].getPreferredSize().height));
			valueLabels[i] = ComponentFactory.label(paramType + " " + String.valueOf(i + 1) + ":  ");
		}
		listFileLabel = ComponentFactory.label("List file:  ");
		listFileTextField = ComponentFactory.textfield(20);
		listFileTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, listFileTextField.getPreferredSize().height));
		serverLabel = ComponentFactory.label("Server:");
		serverComboBox = ComponentFactory.combobox();
		// Editable, so the user can type a host that is not among the saved connection addresses
		// added below.
		serverComboBox.setEditable(true);
		serverComboBox.setMaximumSize(new Dimension(Short.MAX_VALUE, serverComboBox.getPreferredSize().height));
		// Populate the serverComboBox with connection info
		for (ConnectionInfo ci : connections) {
			serverComboBox.addItem(ci.address);
		}
		listCheckBox = ComponentFactory.checkbox("List");
		listCheckBox.setFocusable(false);
		remoteCheckBox = ComponentFactory.checkbox("Remote");
		fileChooser = EditParameterValue.getFileChooser();
		// Filters are cleared and replaced by a single list-file filter, and directories as well
		// as files can be chosen.
		fileChooser.resetChoosableFileFilters();
		DynamicFileFilter fileFilter = new DynamicFileFilter("list", "List file");
		fileChooser.addChoosableFileFilter(fileFilter);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (Constants.isOSX) {
			browseButton = ComponentFactory.button("Change...");
		} else {
			browseButton = ComponentFactory.button("Browse...");
		}
		okButton = ComponentFactory.button("OK");
		cancelButton = ComponentFactory.button("Cancel");
		helpButton = ComponentFactory.button("Help");

		// The separators would be used for all parameter types
		topSeparator = new JSeparator();
		topSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		topSeparator.setMinimumSize(new Dimension(240, 10));

		bottomSeparator = new JSeparator();
		bottomSeparator.setMaximumSize(new Dimension(Short.MAX_VALUE, 10));
		bottomSeparator.setMinimumSize(new Dimension(240, 10));

		// Make a scroll pane for the dialog
		panelScrollPane = new JScrollPane(panel);
		// The panel sits inside a scroll pane, which becomes the dialog's content in
		// displayWidgets.
		panelScrollPane.createVerticalScrollBar();
	}

	/**
	 * Display the correct layout by default.
	 */
	private void initLayout() {
		// Builds the single-value view first; the list view is only built when the List box is
		// selected.
		displayWidgets("non-list");
		displayWidgets("non-list");
	}

	/**
	 * Displays the widgets corresponding to the kind of parameter that is being
	 * edited.
	 */
	private void displayWidgets(String widgets) {

		// Set up the spring layout for the dialog
		layout = new SpringLayout();
		// Each call starts from an empty panel with a new layout, so every constraint for the
		// chosen view is set again below.
		getContentPane().add(panelScrollPane);
		panel.setLayout(layout);
		panel.removeAll(); // Brings us to a blank slate

		panel.add(paramNameLabel);
		layout.putConstraint(north, paramNameLabel, panelMargin, north, panel);
		layout.putConstraint(west, paramNameLabel, panelMargin, west, panel);

		panel.add(paramDescTextArea);
		layout.putConstraint(north, paramDescTextArea, vDist, south, paramNameLabel);
		// We have a fixed width for the textArea irrespective of the size of the string
		layout.getConstraints(paramDescTextArea).setConstraint(east, layout.getConstraint(east, topSeparator));
		layout.putConstraint(west, paramDescTextArea, 0, west, topSeparator);

		panel.add(listCheckBox);
		layout.putConstraint(north, listCheckBox, vDist, south, paramDescTextArea);
		layout.putConstraint(east, listCheckBox, 0, east, topSeparator);

		panel.add(topSeparator);
		layout.putConstraint(north, topSeparator, dist, south, listCheckBox);
		layout.putConstraint(west, topSeparator, panelMargin, west, panel);

		// What's the minimum width for our dialog?
		int minWidth = paramNameLabel.getPreferredSize().width + listCheckBox.getPreferredSize().width + 20;

		if (widgets.equals("non-list")) {
			if (minWidth > 240) {
				topSeparator.setPreferredSize(new Dimension(minWidth, 10));
				bottomSeparator.setPreferredSize(new Dimension(minWidth, 10));
			} else {
				topSeparator.setPreferredSize(new Dimension(240, 10));
				bottomSeparator.setPreferredSize(new Dimension(240, 10));
			}

			// With no value fields the bottom separator is placed under the "Nothing to Edit"
			// label instead.
			if (cardinality == 0) {
				JLabel nothingToEditLabel = ComponentFactory.label("Nothing to Edit");
				panel.add(nothingToEditLabel);
				layout.putConstraint(north, nothingToEditLabel, vDist, south, topSeparator);
				layout.putConstraint(west, nothingToEditLabel, panelMargin, west, panel);

				panel.add(bottomSeparator);
				layout.putConstraint(north, bottomSeparator, vDist, south, nothingToEditLabel);
				layout.putConstraint(west, bottomSeparator, panelMargin, west, panel);
			} else {
				panel.add(valueLabels[0]);
				// Labels sit 2 pixels lower than the field they belong to; each field's right edge
				// follows the top separator, so all fields share one right edge.
				layout.putConstraint(north, valueLabels[0], vDist + 2, south, topSeparator);
				layout.putConstraint(west, valueLabels[0], panelMargin, west, panel);

				panel.add(valueFields[0]);
				layout.putConstraint(north, valueFields[0], vDist, south, topSeparator);
				layout.getConstraints(valueFields[0]).setConstraint(east, layout.getConstraint(east, topSeparator));
				layout.putConstraint(west, valueFields[0], dist, east, valueLabels[0]);

				// Each further pair is stacked below the previous field, giving one row per value.
				for (int i = 1; i < cardinality; i++) {
					panel.add(valueLabels[i]);
					layout.putConstraint(north, valueLabels[i], vDist + 2, south, valueFields[i - 1]);
					layout.putConstraint(west, valueLabels[i], panelMargin, west, panel);

					panel.add(valueFields[i]);
					layout.putConstraint(north, valueFields[i], vDist, south, valueFields[i - 1]);
					layout.getConstraints(valueFields[i]).setConstraint(east, layout.getConstraint(east, topSeparator));
					layout.putConstraint(west, valueFields[i], dist, east, valueLabels[i]);
				}

				panel.add(bottomSeparator);
				// Needs cardinality >= 1, which holds in this branch; the bottom separator spans
				// the same width as the top one.
				layout.putConstraint(north, bottomSeparator, vDist, south, valueFields[cardinality - 1]);
				layout.getConstraints(bottomSeparator).setConstraint(east, layout.getConstraint(east, topSeparator));
				layout.getConstraints(bottomSeparator).setConstraint(west, layout.getConstraint(west, topSeparator));
			}
		} else {
			// Adjust the width of the dialog box
			if (minWidth > 480) {
				topSeparator.setPreferredSize(new Dimension(minWidth, 10));
				bottomSeparator.setPreferredSize(new Dimension(minWidth, 10));
			} else {
				topSeparator.setPreferredSize(new Dimension(480, 10));
				bottomSeparator.setPreferredSize(new Dimension(480, 10));
			}
			panel.add(listFileLabel);
			layout.putConstraint(west, listFileLabel, panelMargin, west, panel);
			layout.putConstraint(north, listFileLabel, vDist, south, topSeparator);

			panel.add(listFileTextField);
			// The right edges are chained from right to left: the browse button is tied to the
			// separator's edge, the Remote box sits left of it, and the path field ends left of
			// the Remote box.
			layout.putConstraint(east, listFileTextField, -dist, west, remoteCheckBox);
			layout.getConstraints(listFileTextField).setConstraint(west, layout.getConstraint(east, listFileLabel));
			layout.putConstraint(north, listFileTextField, vDist, south, topSeparator);

			panel.add(remoteCheckBox);
			layout.putConstraint(north, remoteCheckBox, vDist, south, topSeparator);
			layout.putConstraint(east, remoteCheckBox, -dist, west, browseButton);

			panel.add(browseButton);
			layout.putConstraint(east, browseButton, 0, east, topSeparator);
			layout.putConstraint(north, browseButton, vDist - 4, south, topSeparator);

			// Bring in the serverLabel and serverComboBox, visible only while Remote is ticked
			panel.add(serverLabel);
			layout.putConstraint(west, serverLabel, 0, west, listFileTextField);
			layout.putConstraint(north, serverLabel, vDist, south, browseButton);
			// The server row and the browse button are shown as alternatives, chosen by whether
			// Remote is ticked when the view is built.
			serverLabel.setVisible(remoteCheckBox.isSelected());
			browseButton.setVisible(!remoteCheckBox.isSelected());

			panel.add(serverComboBox);
			layout.getConstraints(serverComboBox).setConstraint(east, layout.getConstraint(east, listFileTextField));
			layout.putConstraint(west, serverComboBox, dist, east, serverLabel);
			layout.putConstraint(north, serverComboBox, vDist, south, browseButton);
			serverComboBox.setVisible(remoteCheckBox.isSelected());

			panel.add(bottomSeparator);
			// The bottom separator sits under the server row in remote mode and under the browse
			// button otherwise; remoteCheckBoxChanged moves this anchor when the box is toggled.
			layout.putConstraint(north, bottomSeparator, vDist, south, remoteCheckBox.isSelected() ? serverComboBox : browseButton);
			layout.getConstraints(bottomSeparator).setConstraint(east, layout.getConstraint(east, topSeparator));
			layout.getConstraints(bottomSeparator).setConstraint(west, layout.getConstraint(west, topSeparator));
		}

		panel.add(okButton);
		panel.add(cancelButton);

		layout.putConstraint(north, okButton, vDist, south, bottomSeparator);
		layout.putConstraint(north, cancelButton, vDist, south, bottomSeparator);
		// The button order follows the platform: Cancel is rightmost on Windows and OK is
		// rightmost elsewhere, with Help always at the left edge.
		if (Constants.isWindows) { // On Windows, Cancel is the rightmost button
			layout.putConstraint(east, cancelButton, 0, east, topSeparator);
			layout.putConstraint(east, okButton, -dist, west, cancelButton);
		} else {
			layout.putConstraint(east, okButton, 0, east, topSeparator);
			layout.putConstraint(east, cancelButton, -dist, west, okButton);
		}

		panel.add(helpButton);
		layout.putConstraint(north, helpButton, vDist, south, bottomSeparator);
		layout.putConstraint(west, helpButton, 0, west, topSeparator);

		// Tying the panel's bottom and right edges to the OK button and the separator gives it a
		// preferred size that pack uses to size the dialog.
		layout.putConstraint(south, panel, panelMargin, south, okButton);
		layout.putConstraint(east, panel, panelMargin, east, topSeparator);

		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(okButton);

		validate();
		pack();

		// Hiding and showing the OK button again refreshes its display state
		okButton.setVisible(false);
		okButton.setVisible(true);

		validate();
	}

	/**
	 * Adds action listeners to all buttons and check boxes.
	 */
	private void initListeners() {
		// Register a key listener on each of the panel's components so that
		// pressing ESCAPE cancels the dialog
		Component[] everything = panel.getComponents();
		for (Component comp : everything) {
			comp.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent evt) {
					if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
						cancelButtonAction();
					}
				}
			});
		}

		listCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				// Toggling List swaps the whole layout between the list-file view and the
				// per-value view.
				if (evt.getStateChange() == ItemEvent.SELECTED) {
					displayWidgets("list");
				} else {
					displayWidgets("non-list");
				}
			}
		});

		// Remote checkbox event
		remoteCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				remoteCheckBoxChanged(evt);
			}
		});

		// Browse button event
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				browseButtonAction();
			}
		});

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				okButtonAction();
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
	 * Shows the server row in place of the browse button when Remote is ticked, and re-anchors the
	 * bottom separator under whichever row is visible.
	 */
	private void remoteCheckBoxChanged(ItemEvent evt) {
		if (evt.getStateChange() == ItemEvent.SELECTED) {
			browseButton.setVisible(false);
			serverLabel.setVisible(true);
			serverComboBox.setVisible(true);
			if (serverComboBox.getItemCount() > 0) {
				// The first saved connection is preselected when there is one; populateData may
				// then replace it with the parameter's own server.
				serverComboBox.setSelectedIndex(0);
			}
			layout.putConstraint(north, bottomSeparator, vDist, south, serverComboBox);
		} else {
			browseButton.setVisible(true);
			serverLabel.setVisible(false);
			serverComboBox.setVisible(false);
			layout.putConstraint(north, bottomSeparator, vDist, south, browseButton);
		}
		validate();
		// Revalidates without calling pack, so the dialog keeps its current size.
		repaint();
	}

	/**
	 * To fill the value text field and the list file check box and list file location text field, if necessary.
	 */
	private void populateData() {
		List<Variable> paramValues = param.getValues();
		/**
		 * If we find just one value in list parameters, then we need to check if that list corresponds to a proper list
		 * file.
		 */
		if (paramValues.size() == 1 && paramValues.get(0).getRawValue().trim().endsWith(".list")) {
			/**
			 * If this was indeed a list file, then populate the listFileTextField and activate the listFileCheckBox. In
			 * any other case, don't do anything.
			 * 
			 * Works for local 'path/to/my.list' and remote 'pipeline://host/path/to/bla.list' or '...:8002/...'
			 */
			Variable var = paramValues.get(0);
			URL url = null;
			try {
				url = new URL(var.getRawValue());
				// Selecting the box fires the List listener, so the list view is built before the
				// path is written into it.
				listCheckBox.setSelected(true);
				listFileTextField.setText(url.getPath());
				String server = url.getHost();
				if (!server.contains("localhost") && !server.equals("127.0.0.1")) {
					remoteCheckBox.setSelected(true);
					remoteCheckBox.setVisible(true);
					if (url.getPort() != URL.DEFAULT_PORT) {
						server += ":" + url.getPort();
					}
					serverComboBox.setSelectedItem(server);
				} else {
					// Hide server combo box
					serverComboBox.setVisible(false);
				}
				// Returns early, so in list mode the per-value fields stay empty.
				return;

			} catch (Exception e) {
				// Do nothing
			}
		}

		// Filling in the common data
		int count = 0;
		for (Variable val : paramValues) {
			// Values beyond the cardinality are dropped; with cardinality 0 the loop stops before
			// writing any field.
			if (count == cardinality) {
				break;
			}
			valueFields[count].setText(val.getRawValue());
			count++;
		}
	}

	private void okButtonAction() {
		List<Variable> vals = new LinkedList<Variable>();
		if (listCheckBox.isSelected()) {
			// A blank path leaves vals empty, so the parameter ends up with no values.
			if (listFileTextField.getText().trim().length() == 0) {
				// Passing an empty list to param.setValues clears that parameter
				param.setValues(vals);
			} else {
				Variable var = new Variable(param.getModule().getParentModule());
				if (!remoteCheckBox.isSelected()) { // Local mode
					var.setValue("pipeline://localhost/" + listFileTextField.getText());
				} else { // Remote mode
					var.setValue("pipeline://" + serverComboBox.getSelectedItem() + "/" + listFileTextField.getText());
				}
				vals.add(var);
			}
		} else {
			for (int i = 0; i < cardinality; i++) {
				// Blank fields are skipped and the rest are kept in order, so fields "1", "" and
				// "3" give the two values 1 and 3.
				if (!valueFields[i].getText().trim().equals("")) { // Ignore all blank values
					Variable var = new Variable(param.getModule().getParentModule());
					var.setValue(valueFields[i].getText());
					vals.add(var);
				}
			}
		}
		// Replaces every existing value of the parameter with vals, then closes the dialog so
		// showDialog returns true.
		param.setValues(vals);
		modified = true;
		dispose();
	}

	private void cancelButtonAction() {
		// Leaves the parameter unchanged; showDialog returns false.
		modified = false;
		dispose();
	}

	private void helpButtonAction() {
		// Opens the help page for this dialog in the system browser; the dialog stays open.
		NativeCalls.openBrowser(Constants.getHelpURL(this));
	}

	/**
	 * Handles browse button logic
	 */
	private void browseButtonAction() {
		// A chosen file or directory replaces the path text, and a cancelled chooser leaves it as
		// it was.
		int returnVal = fileChooser.showDialog(this, "Select");
		if (JFileChooser.APPROVE_OPTION == returnVal) {
			File myFile = fileChooser.getSelectedFile();
			listFileTextField.setText(myFile.getPath());
		}
	}

	/**
	 * Remaining title bar event handler.
	 */

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the window from the title bar is handled like Cancel, so no values are written.
		cancelButtonAction();
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	// Separators, buttons and other widgets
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
  * Serialization version id that JDialog, being Serializable, expects.
  */
 @SuppressWarnings("javadoc") static final long serialVersionUID = 1L;
}
