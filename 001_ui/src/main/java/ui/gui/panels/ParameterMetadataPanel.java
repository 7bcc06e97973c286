/*
 * Swing panel for editing the metadata elements of a ConcreteParameter, plus the parameter's
 * hide-data flag. Each element is an XPath, a placement relative to the data (front or end), and
 * an optional prefix. The constructor creates the components, lays them out with SpringLayout,
 * wires the listeners, and then loads the parameter. The form at the top builds elements, and Add,
 * Update, Remove and row dragging change both the JList model and the parameter.
 * syncParameterOrder keeps the parameter's element order equal to the list order, and
 * parameterTableRowChanged swaps in another parameter and reloads the list.
 */
package ui.gui.panels;

import data.MetadataElement;
import data.parameter.ConcreteParameter;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputListener;

import ui.gui.ComponentFactory;

/**
 * Panel for defining the metadata elements whose values are put on the
 * command line for a parameter.
 * 
 */
public class ParameterMetadataPanel extends JPanel implements ParameterPanel {

	/**
	 * Shared by initLayout; every position is an edge constraint relative to another component or
	 * to the panel itself.
	 */
	private SpringLayout layout;

	// default horizontal distance between elements
	private final int dist = 5;

	// default vertical distance between elements
	private final int vDist = 8;

	// default margin of panel
	private final int panelMargin = 20;

	/**
	 * Edge names passed to putConstraint; they are the same strings as SpringLayout.WEST, EAST,
	 * NORTH and SOUTH.
	 */
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";

	private JCheckBox hideDataCheckBox;
	private JLabel xpathLabel;
	private JTextField xpathTextField;
	private JCheckBox prefixCheckBox;
	private JTextField prefixTextField;
	private JCheckBox spaceAfterPrefixCheckBox;
	private JLabel placeLocationLabel;
	private JComboBox placeLocationComboBox;

	private JButton addButton;
	private JButton updateButton;
	private JButton removeButton;

	private JSeparator topSeparator;

	private JLabel listMetadataElementsLabel;

	private JScrollPane xpathsPane;
	private JList xpathsList;
	private DefaultListModel xpathsListModel;

	/**
	 * Target of every add, update, remove and drag; replaced whenever parameterTableRowChanged is
	 * called.
	 */
	private ConcreteParameter parameter;

	static final long serialVersionUID = 1;

	/**
	 * The order matters: initLayout needs the components made by initComponents. Listeners are
	 * registered before populateData, so loading a parameter whose hide-data flag is set fires the
	 * hide-data listener and hides the location controls.
	 */
	public ParameterMetadataPanel(ConcreteParameter cp) {
		parameter = cp;

		initComponents();
		initLayout();
		initListeners();
		populateData();

		setVisible(true);

	}

	private void initComponents() {
		hideDataCheckBox = ComponentFactory.checkbox("Do not put data on command line");
		hideDataCheckBox
				.setToolTipText("Only metadata values will be on command line");

		xpathLabel = ComponentFactory
				.label("<html>XPath of metadata element to be extracted: "
						+ "(You can define the XPath<br>"
						+ "  as workflow variable and put the variable here. "
						+ "e.g. {var})</html>");
		xpathTextField = ComponentFactory.textfield(8);

		prefixCheckBox = ComponentFactory.checkbox("Prefix");
		prefixTextField = ComponentFactory.textfield(16);
		// The prefix field and its space checkbox start hidden; the prefix checkbox listener shows
		// them.
		prefixTextField.setVisible(false);

		spaceAfterPrefixCheckBox = ComponentFactory.checkbox("Space after prefix");
		spaceAfterPrefixCheckBox.setSelected(true);
		spaceAfterPrefixCheckBox.setVisible(false);

		placeLocationLabel = ComponentFactory.label("Place the value ");

		// Combo index 0 maps to FRONT and index 1 to END in add and update, and the other way
		// round in xpathListSelected; the default is index 1 (END).
		String[] locations = { "in front of the data", "after the data", };
		DefaultComboBoxModel cmodel = new DefaultComboBoxModel(locations);
		placeLocationComboBox = ComponentFactory.combobox(cmodel);
		placeLocationComboBox.setSelectedIndex(1);

		addButton = ComponentFactory.button("Add");

		updateButton = ComponentFactory.button("Update");
		// Update and Remove act on a selected row, so both start disabled until a row is chosen.
		updateButton.setEnabled(false);

		removeButton = ComponentFactory.button("Remove");
		removeButton.setEnabled(false);

		topSeparator = new JSeparator();

		listMetadataElementsLabel = ComponentFactory
				.label("List of metadata elements whose value will be put on command line");

		xpathsListModel = new DefaultListModel();
		xpathsList = new JList(xpathsListModel);
		xpathsPane = new JScrollPane(xpathsList);

	}

	/**
	 * Initialize the layout
	 */
	private void initLayout() {
		layout = new SpringLayout();
		setLayout(layout);
		//
		// xpathLabel
		this.add(xpathLabel);
		// The left margin uses vDist (8), while the top offset uses dist (5).
		layout.putConstraint(west, xpathLabel, vDist, west, this);
		layout.putConstraint(north, xpathLabel, dist, north, this);

		//
		// xpathTextField
		add(xpathTextField);
		layout.putConstraint(west, xpathTextField, 0, west, xpathLabel);
		layout.putConstraint(north, xpathTextField, dist, south, xpathLabel);

		//
		// prefixCheckBox
		add(prefixCheckBox);
		layout.putConstraint(west, prefixCheckBox, 0, west, xpathLabel);
		layout.putConstraint(north, prefixCheckBox, 2 * dist, south,
				xpathTextField);

		//
		// prefixTextField
		add(prefixTextField);
		// Lines the prefix field up with the combo box's left edge so both inputs share one
		// column; the combo box already exists from initComponents, so it can be referenced before
		// it is added.
		layout.putConstraint(west, prefixTextField, 0, west, placeLocationComboBox);
		layout.putConstraint(south, prefixTextField, 3, south, prefixCheckBox);

		//
		// spaceAfterPrefixCheckBox
		add(spaceAfterPrefixCheckBox);
		layout.putConstraint(west, spaceAfterPrefixCheckBox, dist, east,
				prefixTextField);
		layout.putConstraint(south, spaceAfterPrefixCheckBox, 0, south,
				prefixCheckBox);

		//
		// placeLocationLabel
		add(placeLocationLabel);
		layout.putConstraint(west, placeLocationLabel, 0, west, xpathLabel);
		layout.putConstraint(north, placeLocationLabel, 2 * dist, south,
				prefixTextField);

		//
		// placeLocationComboBox
		add(placeLocationComboBox);
		layout.putConstraint(west, placeLocationComboBox, dist, east,
				placeLocationLabel);
		layout.putConstraint(south, placeLocationComboBox, dist, south,
				placeLocationLabel);

		//
		// addButton
		add(addButton);
		// The Add button's right edge matches the text field's right edge, which also anchors the
		// Update and Remove buttons below it.
		layout.putConstraint(east, addButton, 0, east, xpathTextField);
		layout.putConstraint(south, addButton, dist, south,
				placeLocationLabel);

		//
		// topSeparator
		add(topSeparator);
		// The separator spans the panel: its west edge sits 2 in from the left, and its east edge
		// 2 past the panel's east spring.
		layout.getConstraints(topSeparator).setConstraint(east,
				Spring.sum(Spring.constant(2), layout.getConstraint(east, this)));
		layout.putConstraint(west, topSeparator, 2, west, this);
		layout.putConstraint(north, topSeparator, vDist, south,
				placeLocationComboBox);

		//
		// listMetadataElementsLabel
		add(listMetadataElementsLabel);
		layout.putConstraint(west, listMetadataElementsLabel, 0, west, xpathLabel);
		layout.putConstraint(north, listMetadataElementsLabel, 2 * dist, south,
				topSeparator);

		//
		// xpathsPane
		add(xpathsPane);
		// The list pane stretches to fill: its right edge sits 5 left of Remove, its bottom 8
		// above the hide-data checkbox, and its top 8 below its label, so it takes whatever height
		// remains.
		layout.getConstraints(xpathsPane).setConstraint(
				east,
				Spring.sum(Spring.constant(-dist),
						layout.getConstraint(west, removeButton)));
		layout.putConstraint(west, xpathsPane, 0, west, xpathLabel);
		layout.getConstraints(xpathsPane)
				.setConstraint(
						south,
						Spring.sum(Spring.constant(-vDist),
								layout.getConstraint(north, hideDataCheckBox)));
		layout.putConstraint(north, xpathsPane, vDist, south,
				listMetadataElementsLabel);

		//
		// updateButton
		add(updateButton);
		// Update and Remove are stacked at the right; Update's top is level with the list top, and
		// Remove sits 8 below Update.
		layout.putConstraint(east, updateButton, 0, east, addButton);
		layout.putConstraint(north, updateButton, 0, north, xpathsPane);

		//
		// removeButton
		add(removeButton);
		layout.putConstraint(east, removeButton, 0, east, addButton);
		layout.putConstraint(north, removeButton, vDist, south, updateButton);

		//
		// hideDataCheckBox
		add(hideDataCheckBox);
		layout.putConstraint(west, hideDataCheckBox, vDist, west, this);
		// The negative offset puts the checkbox's bottom edge 5 above the panel's bottom edge.
		layout.putConstraint(south, hideDataCheckBox, -dist, south, this);

		// right margin of the panel
		layout.putConstraint(east, this, vDist, east, xpathTextField);

		validate();
	}

	/**
	 * Adds the listeners
	 */
	private void initListeners() {

		// One listener object handles selection, press and drag events, so the row recorded on
		// press is the one that dragging moves.
		XPathListListener listener = new XPathListListener(xpathsList,
				xpathsListModel);
		xpathsList.getSelectionModel().addListSelectionListener(listener);
		xpathsList.addMouseListener(listener);
		xpathsList.addMouseMotionListener(listener);

		// Only visibility changes here; any hidden prefix text is kept, but add and update read it
		// only while this box is checked.
		prefixCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean enablePrefix = prefixCheckBox.isSelected();
				prefixTextField.setVisible(enablePrefix);
				spaceAfterPrefixCheckBox.setVisible(enablePrefix);
			}

		});

		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addButtonAction();
			}

		});

		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeButtonAction();
			}

		});

		updateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateButtonAction();
			}

		});

		// Writes the flag straight to the parameter and hides the location controls, because
		// addButtonAction always uses END when data is hidden. The null check covers events fired
		// while no parameter is set.
		hideDataCheckBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean hideData = hideDataCheckBox.isSelected();
				if (parameter != null) {
					parameter.setHideData(hideData);
				}

				placeLocationLabel.setVisible(!hideData);
				placeLocationComboBox.setVisible(!hideData);
			}

		});
	}

	/**
	 * Performs an action when the add button is clicked
	 */
	private void addButtonAction() {
		int selected = placeLocationComboBox.getSelectedIndex();

		// Rejects a blank or whitespace-only XPath; the -1 check covers a combo box with nothing
		// selected.
		if (xpathTextField.getText().trim().equals("") || selected == -1) {
			JOptionPane.showMessageDialog(
					this,
					"You must enter an XPath or a variable",
					"Unable to add",
					JOptionPane.ERROR_MESSAGE,
					new ImageIcon(getClass().getResource(
							"/ui/gui/graphics/faucet_only_64.png")));
			return;
		}

		String xpath = xpathTextField.getText().trim();
		MetadataElement.Location loc = null;

		// With data hidden, the combo box is ignored and the value goes after the data.
		if (hideDataCheckBox.isSelected()) {
			loc = MetadataElement.Location.END;
		} else {
			if (selected == 0) {
				loc = MetadataElement.Location.FRONT;
			} else if (selected == 1) {
				loc = MetadataElement.Location.END;
			}
		}

		// Defaults are no prefix and a space. Example: with the box checked and the text "  ",
		// trimming gives "", so spaceAfterPrefix stays true whatever the space checkbox shows.
		String prefix = "";
		boolean spaceAfterPrefix = true;
		if(prefixCheckBox.isSelected()){
			prefix = prefixTextField.getText().trim();
			if(prefix.trim().length() > 0){
				spaceAfterPrefix = spaceAfterPrefixCheckBox.isSelected();
			}
		}		
		MetadataElement me = new MetadataElement(xpath, loc, prefix,
				spaceAfterPrefix);

		// add to the list
		xpathsListModel.addElement(me);
		parameter.addMetadataElement(me);

		// empty xpathTextField
		xpathTextField.setText("");
		prefixTextField.setText("");
		spaceAfterPrefixCheckBox.setSelected(true);
		prefixCheckBox.setSelected(false);
		xpathsList.setSelectedIndex(-1);

		updateButton.setEnabled(false);
		removeButton.setEnabled(false);
	}

	/**
	 * Replaces the selected element with one built from the form, at the same list index. Unlike
	 * adding, the location comes from the combo box even when hide-data is set.
	 */
	private void updateButtonAction() {
		int selectedLocation = placeLocationComboBox.getSelectedIndex();
		int selectedItem = xpathsList.getSelectedIndex();

		if (xpathTextField.getText().trim().equals("") || selectedLocation == -1
				|| selectedItem == -1) {
			JOptionPane.showMessageDialog(this,
					"You must enter an XPath or a variable \n"
							+ "and select an item to update",
					"Unable to update", JOptionPane.ERROR_MESSAGE,
					new ImageIcon(getClass().getResource(
							"/ui/gui/graphics/faucet_only_64.png")));
			return;
		}

		// The old element is read before the list slot is overwritten, so it can still be removed
		// from the parameter.
		MetadataElement oldme = (MetadataElement) xpathsListModel.get(selectedItem);

		String xpath = xpathTextField.getText().trim();
		MetadataElement.Location loc = null;

		if (selectedLocation == 0) {
			loc = MetadataElement.Location.FRONT;
		} else if (selectedLocation == 1) {
			loc = MetadataElement.Location.END;
		}

		String prefix = "";
		boolean spaceAfterPrefix = true;
		if(prefixCheckBox.isSelected()){
			prefix = prefixTextField.getText().trim();
			if(prefix.trim().length() > 0){
				spaceAfterPrefix = spaceAfterPrefixCheckBox.isSelected();
			}
		}		

		MetadataElement me = new MetadataElement(xpath, loc, prefix, spaceAfterPrefix);

		// replace the element in the list
		xpathsListModel.remove(selectedItem);
		xpathsListModel.insertElementAt(me, selectedItem);
		if (oldme != null) {
			parameter.removeMetadataElement(oldme);
		}
		parameter.addMetadataElement(me);
		// Example: with list [A,B,C] and B replaced by B2 at index 1, the parameter has had B
		// removed and B2 added. Syncing then re-adds all three in list order A, B2, C.
		syncParameterOrder();

		// empty xpathTextField
		xpathTextField.setText("");
		prefixTextField.setText("");
		spaceAfterPrefixCheckBox.setSelected(true);
		prefixCheckBox.setSelected(false);
		xpathsList.setSelectedIndex(-1);

		updateButton.setEnabled(false);
		removeButton.setEnabled(false);
	}

	/**
	 * Removes the selected element from the parameter and the list, then selects a neighbouring
	 * row and loads it into the form.
	 */
	private void removeButtonAction() {
		int selected = xpathsList.getSelectedIndex();
		if (selected == -1) {
			return;
		}
		MetadataElement me = (MetadataElement) xpathsListModel.get(selected);
		if (me != null) {
			parameter.removeMetadataElement(me);
		}

		xpathsListModel.remove(selected);

		ListSelectionModel selectionModel = xpathsList.getSelectionModel();
		int rowCount = xpathsListModel.getSize();
		// Example: removing index 2 of 3 leaves 2 rows, so index 1 is selected. Removing index 0
		// selects the element that moved into index 0. Removing the only row leaves 0 rows, so -1
		// is passed and the form is cleared.
		if (selected >= rowCount) {
			selectionModel.setSelectionInterval(rowCount - 1, rowCount - 1);

			xpathListSelected(rowCount - 1);
		} else {
			selectionModel.setSelectionInterval(selected, selected);

			xpathListSelected(selected);
		}
	}

	/**
	 * Makes the parameter hold its metadata elements in the order of the list
	 */
	private void syncParameterOrder() {
		// Every listed element is removed first and then added back in list order, so the
		// parameter's order for them comes only from these add calls.
		for (int i = 0; i < xpathsListModel.getSize(); i++) {
			parameter.removeMetadataElement((MetadataElement) xpathsListModel.get(i));
		}
		for (int i = 0; i < xpathsListModel.getSize(); i++) {
			parameter.addMetadataElement((MetadataElement) xpathsListModel.get(i));
		}
	}

	/**
	 * Populates the data in this panel
	 */
	private void populateData() {
		// A null parameter leaves the list empty. Setting the checkbox fires the hide-data
		// listener only when its state actually changes.
		xpathsListModel.clear();

		if (parameter != null) {
			for (MetadataElement me : parameter.getMetadataElements()) {
				xpathsListModel.addElement(me);
			}
			hideDataCheckBox.setSelected(parameter.isHideData());
		}
	}

	@Override
	public void parameterTableRowChanged(ConcreteParameter parameter) {
		// The field is assigned before setSelected, so the hide-data listener that may fire writes
		// to the new parameter rather than the previous one.
		this.parameter = parameter;

		if (parameter == null) {
			return;
		}

		xpathsListModel.clear();

		for (MetadataElement me : parameter.getMetadataElements()) {
			xpathsListModel.addElement(me);
		}
		hideDataCheckBox.setSelected(parameter.isHideData());
	}

	/**
	 * Loads the element at the given row into the form, or clears the form for -1, and enables or
	 * disables Update and Remove to match.
	 */
	private void xpathListSelected(int clickedRow) {
		if (clickedRow == -1) {
			// empty xpathTextField
			xpathTextField.setText("");
			prefixTextField.setText("");
			spaceAfterPrefixCheckBox.setSelected(true);
			prefixCheckBox.setSelected(false);
			xpathsList.setSelectedIndex(-1);

			updateButton.setEnabled(false);
			removeButton.setEnabled(false);

			return;
		}
		MetadataElement me = (MetadataElement) xpathsListModel.get(clickedRow);
		xpathTextField.setText(me.getXPath());
		// A non-empty prefix checks the prefix box, and its item listener then shows the prefix
		// field and space checkbox.
		if(me.getPrefix().length() > 0){
			prefixCheckBox.setSelected(true);
			prefixTextField.setText(me.getPrefix());
			spaceAfterPrefixCheckBox.setSelected(me.spaceAfterPrefix());
		}else{
			prefixCheckBox.setSelected(false);
			prefixTextField.setText("");
			spaceAfterPrefixCheckBox.setSelected(true);
		}

		// Maps the location back to the combo index, FRONT to 0 and END to 1.
		if (me.getLocation().equals(MetadataElement.Location.FRONT)) {
			placeLocationComboBox.setSelectedIndex(0);
		} else if (me.getLocation().equals(MetadataElement.Location.END)) {
			placeLocationComboBox.setSelectedIndex(1);
		}

		updateButton.setEnabled(true);
		removeButton.setEnabled(true);
	}

	private class XPathListListener implements MouseInputListener,
			ListSelectionListener {
		private final JList xpathsList;
		private final DefaultListModel xpathsListModel;

		/**
		 * The row recorded at the last press; dragging updates it, so each drag event moves the
		 * element one step from its current position.
		 */
		private int clickedRow = -1;

		public XPathListListener(JList xpathsList, DefaultListModel xpathsListModel) {
			this.xpathsList = xpathsList;
			this.xpathsListModel = xpathsListModel;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// Pressing a row loads the list's selected element into the form.
			clickedRow = xpathsList.getSelectedIndex();
			xpathListSelected(clickedRow);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Restores the normal cursor after the hand cursor set while dragging.
			xpathsList.setCursor(Cursor.getDefaultCursor());

		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			xpathsList.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			int currRow = xpathsList.locationToIndex(e.getPoint());
			// Moves the pressed element to the row under the cursor. The list model is reordered
			// and the parameter follows its order. Example: pressing row 1 and dragging over row
			// 3 removes the element at 1 and inserts it at 3.
			if (currRow != clickedRow && currRow != -1) {
				MetadataElement me = (MetadataElement) xpathsListModel.get(clickedRow);
				xpathsListModel.remove(clickedRow);
				xpathsListModel.insertElementAt(me, currRow);
				syncParameterOrder();
				clickedRow = currRow;
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
		}

		/**
		 * Acts only on the final event of a selection change, and only toggles the buttons;
		 * filling the form happens on mouse press.
		 */
		@Override
		public void valueChanged(ListSelectionEvent e) {
			if (!e.getValueIsAdjusting()) {
				xpathsListSelectionChanged();
			}
		}
	}

	private void xpathsListSelectionChanged() {
		int selected = xpathsList.getSelectedIndex();
		if (selected == -1) {
			updateButton.setEnabled(false);
			removeButton.setEnabled(false);
		} else {
			updateButton.setEnabled(true);
			removeButton.setEnabled(true);
		}
	}
}
