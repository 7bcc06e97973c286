/*
 * Builds a Swing form that shows and edits one preference map. populateData fills the widgets from
 * the map, preSavePreferences checks the executables table, and savePreferences writes the widgets
 * back into the same map. Some values arrive as small XML documents, which the private parse
 * helper turns into XOM elements, while plain-text values pass through as they are. Whether the
 * parent frame is a ServerUtilFrame is fixed in the constructor, and it decides whether the
 * scratch directory and executables table are shown, loaded and saved at all. setPreferences only
 * swaps the map, so the widgets change only when populateData runs again.
 */
package server.config;

import data.Executable;
import data.PreferencesConstants;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.table.DefaultTableModel;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Preferences;

import server.terminal.gui.ServerUtilFrame;

import ui.gui.ComponentFactory;

/**
 * Executables settings page of the server configuration: the utilities path, the warnings for
 * missing executables and parameter files, and, from the server terminal only, the server's
 * executables (name, version, location) and its workflow scratch directory, which the server
 * keeps in its user data rather than in the preferences file.
 */
public class ExecutablesPanel extends JPanel implements ServerConfigurer {

	static final long serialVersionUID = 1L;
	/**
	 * Short aliases for the SpringLayout edge names, and spacing in pixels: panelMargin from the
	 * panel's edges, dist between a label and its field or between the buttons, vDist between
	 * rows.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;

	/** true if the parent is the Server Terminal frame */
	private boolean isServerTerminal;
	/**
	 * The map that every read and write goes to, changed in place by savePreferences; the scratch
	 * directory and executables keys are read or written only on the Server Terminal.
	 */
	private Map<String, String> prefMap;

	private JLabel utilitiesPathLabel;
	private JTextField utilitiesPathTextField;
	private JCheckBox warnExecutableNotFoundCheckbox;
	private JCheckBox warnParameterFileNotFoundCheckbox;
	private JLabel scratchDirLabel;
	private JTextField scratchDirTextField;
	private JLabel executablesLabel;
	private JTable executablesTable;
	private DefaultTableModel executablesTableModel;
	private JScrollPane executablesScrollPane;
	private JButton addButton;
	private JButton removeButton;

	/**
	 * isServerTerminal must be set before populateData, which branches on it, and initComponents
	 * must run before initLayout, which measures scratchDirLabel.
	 */
	public ExecutablesPanel(Frame parent, Map<String, String> prefMap) {
		isServerTerminal = parent instanceof ServerUtilFrame;
		this.prefMap = prefMap;
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}

	private void initComponents() {
		utilitiesPathLabel = ComponentFactory.label("Pipeline utilities path:");
		utilitiesPathTextField = ComponentFactory.textfield(35);
		utilitiesPathTextField.setName(PreferencesConstants.KEY_PipelineUtilitiesPath);
		warnExecutableNotFoundCheckbox = ComponentFactory.checkbox("Warn when a module's executable is not found on the server");
		warnExecutableNotFoundCheckbox.setName(PreferencesConstants.KEY_WarningForExecutableNotFound);
		warnParameterFileNotFoundCheckbox = ComponentFactory.checkbox("Warn when a parameter file is not found on the server");
		warnParameterFileNotFoundCheckbox.setName(PreferencesConstants.KEY_WarningForParameterFileNotFound);

		scratchDirLabel = ComponentFactory.label("Workflow scratch directory:");
		scratchDirTextField = ComponentFactory.textfield(35);
		scratchDirTextField.setName(PreferencesConstants.KEY_ServerWorkflowScratchdirInfo);

		executablesLabel = ComponentFactory.label("<html><b>Executables</b> (double-click a cell to edit)</html>");
		// Each row holds name, version and location in that order, and populateData,
		// preSavePreferences and savePreferences all rely on these column indexes 0, 1 and 2.
		executablesTableModel = new DefaultTableModel(new Object[] { "Name", "Version", "Location" }, 0);
		executablesTable = new JTable(executablesTableModel);
		executablesTable.setName(PreferencesConstants.KEY_ServerExecutableMappingInfo);
		executablesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		executablesTable.getTableHeader().setReorderingAllowed(false);
		executablesTable.getColumnModel().getColumn(2).setPreferredWidth(400);
		executablesScrollPane = new JScrollPane(executablesTable);
		executablesScrollPane.setPreferredSize(new Dimension(700, 250));
		addButton = ComponentFactory.button("Add");
		removeButton = ComponentFactory.button("Remove");
		// Both buttons get the larger of the two preferred widths, so they come out the same size.
		removeButton.setPreferredSize(new Dimension(Math.max(addButton.getPreferredSize().width,
			removeButton.getPreferredSize().width), removeButton.getPreferredSize().height));
		addButton.setPreferredSize(removeButton.getPreferredSize());
	}

	private void initLayout() {
		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		add(utilitiesPathLabel);
		add(utilitiesPathTextField);
		layout.putConstraint(north, utilitiesPathTextField, panelMargin, north, this);
		// Each field's left edge sits two margins plus the scratch directory label's width from
		// the panel edge. The labels are pinned by their east edge 5 pixels left of their field,
		// so they line up on the right. This holds even offline, when that label is hidden.
		layout.putConstraint(west, utilitiesPathTextField, panelMargin * 2 + scratchDirLabel.getPreferredSize().width, west, this);
		layout.putConstraint(east, utilitiesPathLabel, -dist, west, utilitiesPathTextField);
		// Moves the label 3 pixels below the field's top so its text sits level with the field's
		// text.
		layout.putConstraint(north, utilitiesPathLabel, 3, north, utilitiesPathTextField);

		add(warnExecutableNotFoundCheckbox);
		layout.putConstraint(north, warnExecutableNotFoundCheckbox, vDist, south, utilitiesPathTextField);
		layout.putConstraint(west, warnExecutableNotFoundCheckbox, 0, west, utilitiesPathTextField);
		add(warnParameterFileNotFoundCheckbox);
		layout.putConstraint(north, warnParameterFileNotFoundCheckbox, dist, south, warnExecutableNotFoundCheckbox);
		layout.putConstraint(west, warnParameterFileNotFoundCheckbox, 0, west, utilitiesPathTextField);

		add(scratchDirLabel);
		add(scratchDirTextField);
		layout.putConstraint(north, scratchDirTextField, vDist, south, warnParameterFileNotFoundCheckbox);
		layout.putConstraint(west, scratchDirTextField, 0, west, utilitiesPathTextField);
		layout.putConstraint(east, scratchDirLabel, -dist, west, scratchDirTextField);
		layout.putConstraint(north, scratchDirLabel, 3, north, scratchDirTextField);

		add(executablesLabel);
		layout.putConstraint(north, executablesLabel, 2 * vDist, south, scratchDirTextField);
		layout.putConstraint(west, executablesLabel, panelMargin, west, this);
		add(executablesScrollPane);
		layout.putConstraint(north, executablesScrollPane, dist, south, executablesLabel);
		layout.putConstraint(west, executablesScrollPane, panelMargin, west, this);
		layout.putConstraint(east, executablesScrollPane, -panelMargin, east, this);
		add(addButton);
		layout.putConstraint(north, addButton, dist, south, executablesScrollPane);
		layout.putConstraint(west, addButton, panelMargin, west, this);
		add(removeButton);
		layout.putConstraint(north, removeButton, 0, north, addButton);
		layout.putConstraint(west, removeButton, dist, east, addButton);
	}

	private void initListeners() {
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Inserts below the selected row, or appends when nothing is selected. With row 2
				// selected, the new row goes to index 3. With no selection, getSelectedRow gives
				// -1, row becomes 0 and is replaced by the row count.
				int row = executablesTable.getSelectedRow() + 1;
				if (row <= 0) {
					row = executablesTableModel.getRowCount();
				}
				executablesTableModel.insertRow(row, new Object[] { "", "", "" });
				// Selecting the new blank row means a second Add puts the next row right after it.
				executablesTable.setRowSelectionInterval(row, row);
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = executablesTable.getSelectedRow();
				if (row >= 0) {
					// Ending an open edit first commits its value and detaches the editor from the
					// row that is about to go.
					stopEditing();
					executablesTableModel.removeRow(row);
				}
			}
		});
	}

	/**
	 * Commits the value in an open cell editor to the model, so code that reads or removes rows
	 * sees what the user typed rather than the last committed value.
	 */
	private void stopEditing() {
		if (executablesTable.isEditing()) {
			executablesTable.getCellEditor().stopCellEditing();
		}
	}

	@Override
	public void setPreferences(Map<String, String> prefMap) {
		this.prefMap = prefMap;
	}

	@Override
	public Map<String, String> getPreferences() {
		return prefMap;
	}

	/**
	 * The executables and the scratch directory come from the server, so offline they are hidden
	 * and a note says to use the Server Terminal.
	 */
	@Override
	public final void populateData() {
		// From the server: <pipelineUtilitiesPath><server hostname=".." path=".."/></pipelineUtilitiesPath>
		String utilitiesPath = prefMap.get(PreferencesConstants.KEY_PipelineUtilitiesPath);
		// parse gives null for a plain path or a blank value, so the raw string is shown. An XML
		// value with a server child shows that child's path attribute, and an XML value without
		// one is shown as raw text.
		Element utilities = parse(utilitiesPath);
		if (utilities != null && utilities.getFirstChildElement("server") != null) {
			utilitiesPath = utilities.getFirstChildElement("server").getAttributeValue("path");
		}
		utilitiesPathTextField.setText(utilitiesPath);
		warnExecutableNotFoundCheckbox.setSelected(booleanValue(PreferencesConstants.KEY_WarningForExecutableNotFound));
		warnParameterFileNotFoundCheckbox.setSelected(booleanValue(PreferencesConstants.KEY_WarningForParameterFileNotFound));

		// Clearing the rows first keeps a repeated populateData from adding the executables twice.
		executablesTableModel.setRowCount(0);
		// Offline, the early return leaves the scratch directory and executables keys in the map
		// untouched. savePreferences also returns before those keys, so they pass through
		// unchanged.
		if (!isServerTerminal) {
			executablesLabel.setText("<html>Executables and the workflow scratch directory: please use the Server Terminal tool to connect to server and edit.</html>");
			executablesScrollPane.setVisible(false);
			addButton.setVisible(false);
			removeButton.setVisible(false);
			scratchDirLabel.setVisible(false);
			scratchDirTextField.setVisible(false);
			return;
		}

		// The server sends <tempdir><server hostname=".." port=".." path=".."/></tempdir>.
		scratchDirTextField.setText("");
		// The field was cleared just above, so a missing or unreadable value, or a server element
		// without a path, leaves it blank instead of showing an earlier value.
		Element scratch = parse(prefMap.get(PreferencesConstants.KEY_ServerWorkflowScratchdirInfo));
		if (scratch != null) {
			Element server = scratch.getFirstChildElement("server");
			if (server != null && server.getAttributeValue("path") != null) {
				scratchDirTextField.setText(server.getAttributeValue("path"));
			}
		}

		// and <executableDefs><executable .../>...</executableDefs>
		Element defs = parse(prefMap.get(PreferencesConstants.KEY_ServerExecutableMappingInfo));
		if (defs != null) {
			Elements executables = defs.getChildElements("executable");
			for (int i = 0; i < executables.size(); i++) {
				// Entries for which fromXML_XOM returns null are skipped rather than shown as
				// empty rows.
				Executable exe = Executable.fromXML_XOM(executables.get(i));
				if (exe != null) {
					executablesTableModel.addRow(new Object[] { exe.getName(), exe.getVersion(), exe.getLocation() });
				}
			}
		}
	}

	/**
	 * Returns the root element of xml, or null when xml is null, blank or fails to parse for any
	 * reason; each caller treats null as no data.
	 */
	private static Element parse(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		try {
			return new Builder().build(new StringReader(xml)).getRootElement();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A key absent from the map falls back to the default from Preferences. Boolean.parseBoolean
	 * gives true only for "true" in any letter case, so null or any other text reads as false.
	 */
	private boolean booleanValue(String key) {
		String value = prefMap.get(key);
		if (value == null) {
			value = Preferences.getPreferences().getPrefDefault(key);
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * Every executable needs a name and a location.
	 */
	@Override
	public boolean preSavePreferences() {
		// Offline the table is hidden and never saved, so there is nothing to check.
		if (!isServerTerminal) {
			return true;
		}
		// Commits an open edit so that a value just typed into a cell is checked too.
		stopEditing();
		for (int row = 0; row < executablesTableModel.getRowCount(); row++) {
			// Name and location are trimmed, so a cell holding only spaces counts as blank; the
			// version may stay empty.
			String name = String.valueOf(executablesTableModel.getValueAt(row, 0)).trim();
			String location = String.valueOf(executablesTableModel.getValueAt(row, 2)).trim();
			if (name.length() == 0 || location.length() == 0) {
				JOptionPane.showMessageDialog(this,
						"Please specify the name and the location of each executable",
						"Invalid Entry",
						JOptionPane.ERROR_MESSAGE);
				// Selects the first bad row so the user sees which one to fix, then returns false
				// at once, leaving later rows unchecked.
				executablesTable.setRowSelectionInterval(row, row);
				return false;
			}
		}
		return true;
	}

	/**
	 * The scratch directory goes to the server as a plain path, the executables as an
	 * executableDefs document.
	 */
	@Override
	public void savePreferences() {
		// The utilities path is stored as trimmed plain text even when it was loaded from an XML
		// value, and the check box states are stored as "true" or "false".
		prefMap.put(PreferencesConstants.KEY_PipelineUtilitiesPath, utilitiesPathTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_WarningForExecutableNotFound, String.valueOf(warnExecutableNotFoundCheckbox.isSelected()));
		prefMap.put(PreferencesConstants.KEY_WarningForParameterFileNotFound, String.valueOf(warnParameterFileNotFoundCheckbox.isSelected()));
		if (!isServerTerminal) {
			return;
		}
		// Commits an open edit so the last typed cell value is included in what is written.
		stopEditing();
		prefMap.put(PreferencesConstants.KEY_ServerWorkflowScratchdirInfo, scratchDirTextField.getText().trim());
		// The element is rebuilt from the table on each save, so removed rows disappear and rows
		// keep their table order; an empty table gives an executableDefs element with no children.
		Element root = new Element("executableDefs");
		for (int row = 0; row < executablesTableModel.getRowCount(); row++) {
			Executable exe = new Executable(
				String.valueOf(executablesTableModel.getValueAt(row, 0)).trim(),
				String.valueOf(executablesTableModel.getValueAt(row, 1)).trim(),
				String.valueOf(executablesTableModel.getValueAt(row, 2)).trim());
			root.appendChild(exe.toXML_XOM());
		}
		prefMap.put(PreferencesConstants.KEY_ServerExecutableMappingInfo, root.toXML());
	}
}
