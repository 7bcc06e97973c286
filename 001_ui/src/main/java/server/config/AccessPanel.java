/*
 * Builds a Swing page of text fields, checkboxes and a restriction table on a SpringLayout, fills
 * them from a preference map and writes them back into that same map. The constructor's order
 * matters: components exist before the layout places them, listeners attach next, and populateData
 * fills values last. Checkbox states decide which fields are enabled, together with a
 * privilege-escalation flag taken from the general page each time this page is shown. Restrictions
 * are edited through EditDARDialog, which reports back through updateDAR into the table model;
 * preSavePreferences checks the numbers before savePreferences stores everything as strings.
 */
package server.config;

import data.PreferencesConstants;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.table.AbstractTableModel;

import pipeline.Preferences;

import server.util.DirAccessRestriction;

import ui.gui.ComponentFactory;

/**
 * Access settings page of the server configuration: administrators, the per-user workflow limit,
 * guest access, shared workflows, user management and the directory access restrictions (edited
 * in EditDARDialog). Each field is named after its preference key.
 */
public class AccessPanel extends JPanel implements ServerConfigurer {

	static final long serialVersionUID = 1L;
	/**
	 * Short names for the SpringLayout edges used in every constraint.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	/**
	 * Pixel gaps: panelMargin from the panel's edges, dist between neighbours on a row, vDist
	 * between rows.
	 */
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;

	private Frame parent;
	/**
	 * The caller's map; savePreferences writes into it in place rather than into a copy.
	 */
	private Map<String, String> prefMap;
	private String defaultToolTip = "Leave it blank to use default value";
	private String separateByCommaToolTip = "Separate multiple entries by comma";

	private SpringLayout layout;
	/**
	 * The field of the row added most recently; the next row and the restriction label are placed
	 * below it, and null means the next row is the first.
	 */
	private JComponent lastRow;
	/**
	 * Measured to line all fields up in one column; addRow reuses this very label for its own row,
	 * so the widest text is shown by the component that was measured.
	 */
	private JLabel widestLabel;

	private JTextField serverAdminsTextField;
	private JTextField maxActiveWorkflowsTextField;
	private JCheckBox guestsEnabledCheckbox;
	private JTextField mappedGuestUserTextField;
	private JLabel mappedGuestUserNoteLabel;
	private JCheckBox shareWorkflowGuestCheckbox;
	private JTextField shareWorkflowFromUsersTextField;
	private JCheckBox userManagementCheckbox;
	private JTextField userLimitTextField;
	private JTextField guestsCapTextField;
	private JTextField guestLimitTextField;
	private JLabel darLabel;
	private JTable darTable;
	private DARTableModel darTableModel;
	private JScrollPane darScrollPane;
	private JButton addDARButton;
	private JButton editDARButton;
	private JButton removeDARButton;

	/** Whether jobs run as their users, as last read from the general page */
	private boolean privilegeEscalation = true;
	/** Row the open EditDARDialog replaces; -1 when it adds a new restriction */
	private int editingRow = -1;

	public AccessPanel(Frame parent, Map<String, String> prefMap) {
		this.parent = parent;
		this.prefMap = prefMap;
		// initLayout needs the components made here, and populateData sets the checkbox states
		// that updateEnabledState then reads.
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}

	private void initComponents() {
		serverAdminsTextField = textfield(PreferencesConstants.KEY_ServerAdmins, 30);
		serverAdminsTextField.setToolTipText(separateByCommaToolTip);
		maxActiveWorkflowsTextField = textfield(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser, 6);
		// Replaces the default tool tip that textfield set.
		maxActiveWorkflowsTextField.setToolTipText("-1 for no limit. " + defaultToolTip);
		guestsEnabledCheckbox = checkbox("Enable guest access", PreferencesConstants.KEY_GuestsEnabled);
		mappedGuestUserTextField = textfield(PreferencesConstants.KEY_MappedGuestUser, 15);
		mappedGuestUserNoteLabel = ComponentFactory.label("");
		shareWorkflowGuestCheckbox = checkbox("Guests may run workflows shared by users", PreferencesConstants.KEY_EnableShareWorkflowGuest);
		shareWorkflowFromUsersTextField = textfield(PreferencesConstants.KEY_ShareWorkflowFromUsers, 30);
		shareWorkflowFromUsersTextField.setToolTipText(separateByCommaToolTip);
		userManagementCheckbox = checkbox("Enable user management", PreferencesConstants.KEY_EnableUserManagement);
		userLimitTextField = textfield(PreferencesConstants.KEY_UserManagementLimitPercent, 4);
		guestsCapTextField = textfield(PreferencesConstants.KEY_UserManagementGuestsCapPercent, 4);
		guestLimitTextField = textfield(PreferencesConstants.KEY_UserManagementGuestLimitPercent, 4);

		darLabel = ComponentFactory.label("<html><b>Directory Access Restrictions</b> (double-click a row to edit)</html>");
		darTableModel = new DARTableModel();
		darTable = new JTable(darTableModel);
		darTable.setName(PreferencesConstants.KEY_DirAccessRestrictions);
		darTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		darTable.getTableHeader().setReorderingAllowed(false);
		// Widths for the number, users and directories columns; name and type keep the default
		// width.
		darTable.getColumnModel().getColumn(0).setPreferredWidth(30);
		darTable.getColumnModel().getColumn(3).setPreferredWidth(250);
		darTable.getColumnModel().getColumn(4).setPreferredWidth(250);
		darScrollPane = new JScrollPane(darTable);
		// The table area is 150 pixels high; the east constraint in initLayout stretches its width
		// with the panel.
		darScrollPane.setPreferredSize(new Dimension(700, 150));
		addDARButton = ComponentFactory.button("Add");
		editDARButton = ComponentFactory.button("Edit");
		removeDARButton = ComponentFactory.button("Remove");
	}

	private JTextField textfield(String key, int columns) {
		// Each field gets its preference key as its component name and the blank-means-default
		// tool tip, which callers may replace.
		JTextField field = ComponentFactory.textfield(columns);
		field.setName(key);
		field.setToolTipText(defaultToolTip);
		return field;
	}

	private JCheckBox checkbox(String text, String key) {
		JCheckBox box = ComponentFactory.checkbox(text);
		box.setName(key);
		return box;
	}

	private void initLayout() {
		layout = new SpringLayout();
		setLayout(layout);

		// Made before any row, since addRow reads its width for every field's offset.
		widestLabel = ComponentFactory.label("Guests' share of the server (%):");
		addRow("Server administrators:", serverAdminsTextField);
		addRow("Maximum active workflows per user:", maxActiveWorkflowsTextField);
		addRow("", guestsEnabledCheckbox);
		addRow("Map guests to account:", mappedGuestUserTextField);
		add(mappedGuestUserNoteLabel);
		// The note sits to the right of the mapped-user field, outside the row chain, so the next
		// row still goes below that field.
		layout.putConstraint(north, mappedGuestUserNoteLabel, 3, north, mappedGuestUserTextField);
		layout.putConstraint(west, mappedGuestUserNoteLabel, dist, east, mappedGuestUserTextField);
		addRow("", shareWorkflowGuestCheckbox);
		addRow("Share workflows of users:", shareWorkflowFromUsersTextField);
		addRow("", userManagementCheckbox);
		addRow("User's share of the server (%):", userLimitTextField);
		addRow(widestLabel.getText(), guestsCapTextField);
		addRow("Each guest's share (%):", guestLimitTextField);

		add(darLabel);
		// Twice the row gap separates the restriction section from the last field row.
		layout.putConstraint(north, darLabel, 2 * vDist, south, lastRow);
		layout.putConstraint(west, darLabel, panelMargin, west, this);
		add(darScrollPane);
		layout.putConstraint(north, darScrollPane, dist, south, darLabel);
		layout.putConstraint(west, darScrollPane, panelMargin, west, this);
		// The negative offset keeps the table 20 pixels inside the right edge, so it widens with
		// the panel.
		layout.putConstraint(east, darScrollPane, -panelMargin, east, this);
		add(addDARButton);
		layout.putConstraint(north, addDARButton, dist, south, darScrollPane);
		layout.putConstraint(west, addDARButton, panelMargin, west, this);
		add(editDARButton);
		// Edit and Remove share Add's top edge and follow it left to right, dist apart.
		layout.putConstraint(north, editDARButton, 0, north, addDARButton);
		layout.putConstraint(west, editDARButton, dist, east, addDARButton);
		add(removeDARButton);
		layout.putConstraint(north, removeDARButton, 0, north, addDARButton);
		layout.putConstraint(west, removeDARButton, dist, east, editDARButton);
	}

	private void addRow(String labelText, JComponent field) {
		// Matching the widest text reuses widestLabel, so its measured size and the shown label
		// are the same component.
		JLabel label = labelText.equals(widestLabel.getText()) ? widestLabel : ComponentFactory.label(labelText);
		add(label);
		add(field);
		if (lastRow == null) {
			// The first row starts panelMargin below the top; each later row starts vDist below
			// the previous field.
			layout.putConstraint(north, field, panelMargin, north, this);
		} else {
			layout.putConstraint(north, field, vDist, south, lastRow);
		}
		// All fields start at one x: with a widest label 200 pixels wide this is 40 + 200 + 5 =
		// 245.
		layout.putConstraint(west, field, panelMargin * 2 + widestLabel.getPreferredSize().width + dist, west, this);
		// The label ends dist left of its field and sits 3 pixels lower than the field's top.
		layout.putConstraint(east, label, -dist, west, field);
		layout.putConstraint(north, label, 3, north, field);
		lastRow = field;
	}

	private void initListeners() {
		guestsEnabledCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});
		userManagementCheckbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});
		addDARButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Row -1 marks a new restriction for updateDAR; column 1 asks for neither the
				// users nor the directories field.
				openDARDialog(-1, 1);
			}
		});
		editDARButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Without a selection the button does nothing.
				if (darTable.getSelectedRow() >= 0) {
					openDARDialog(darTable.getSelectedRow(), 1);
				}
			}
		});
		removeDARButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = darTable.getSelectedRow();
				if (row >= 0) {
					darTableModel.remove(row);
				}
			}
		});
		darTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// rowAtPoint gives -1 for a click below the last row, which the check skips.
					int row = darTable.rowAtPoint(e.getPoint());
					if (row >= 0) {
						// The clicked column is passed on, so a double-click in Users or
						// Directories opens the dialog at that field.
						openDARDialog(row, darTable.columnAtPoint(e.getPoint()));
					}
				}
			}
		});
	}

	/**
	 * The dialog focuses the users field for column 3 and the directories field for column 4; its
	 * OK comes back through updateDAR.
	 */
	private void openDARDialog(int row, int col) {
		// Set before the dialog is shown, since updateDAR uses it to choose between replacing and
		// adding.
		editingRow = row;
		// Add passes no existing restriction.
		DirAccessRestriction dar = row >= 0 ? darTableModel.get(row) : null;
		EditDARDialog dialog = new EditDARDialog(this, dar, col);
		dialog.setVisible(true);
	}

	/**
	 * Replaces the restriction being edited, or adds it when the dialog was opened by Add.
	 */
	public void updateDAR(DirAccessRestriction dar) {
		// The bounds check sends the result to add if the edited row no longer exists, for example
		// after a removal that shrank the table.
		if (editingRow >= 0 && editingRow < darTableModel.getRowCount()) {
			darTableModel.set(editingRow, dar);
		} else {
			darTableModel.add(dar);
		}
		// Reset so that a later call not preceded by openDARDialog with a row adds rather than
		// overwrites.
		editingRow = -1;
	}

	/**
	 * The restrictions as edited on this page, saved or not.
	 */
	public List<DirAccessRestriction> getDirAccessRestrictions() {
		// A new list on each call, so changing it leaves the table as it is; the restriction
		// objects themselves are shared.
		return darTableModel.getAll();
	}

	public boolean isGuestsEnabled() {
		return guestsEnabledCheckbox.isSelected();
	}

	public Frame getFrame() {
		return parent;
	}

	/**
	 * Called when the page is shown: guests can be mapped to an account only while jobs run as
	 * their users, which the general page sets.
	 */
	public void tabActivated(GeneralPanel gp) {
		// The flag is only refreshed here, so it reflects the general page as of the last
		// activation.
		privilegeEscalation = gp.isPrivilegeEscalationEnabled();
		updateEnabledState();
	}

	private void updateEnabledState() {
		boolean guests = guestsEnabledCheckbox.isSelected();
		// Example: guests on with escalation off disables the account field and shows the note;
		// guests off clears the note and also disables the field.
		mappedGuestUserTextField.setEnabled(guests && privilegeEscalation);
		mappedGuestUserNoteLabel.setText(guests && !privilegeEscalation ? "(needs privilege escalation, on the General page)" : "");
		shareWorkflowGuestCheckbox.setEnabled(guests);
		shareWorkflowFromUsersTextField.setEnabled(guests);
		boolean um = userManagementCheckbox.isSelected();
		userLimitTextField.setEnabled(um);
		// Both guest percentages need user management and guest access; the user percentage needs
		// only user management.
		guestsCapTextField.setEnabled(um && guests);
		guestLimitTextField.setEnabled(um && guests);
	}

	@Override
	public void setPreferences(Map<String, String> prefMap) {
		// Only swaps the map; the fields keep their values until populateData runs again.
		this.prefMap = prefMap;
	}

	@Override
	public Map<String, String> getPreferences() {
		return prefMap;
	}

	/**
	 * Final, so the call from the constructor cannot run a subclass version. A key missing from
	 * the map gives null, which empties its text field.
	 */
	@Override
	public final void populateData() {
		serverAdminsTextField.setText(prefMap.get(PreferencesConstants.KEY_ServerAdmins));
		maxActiveWorkflowsTextField.setText(prefMap.get(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser));
		// Guests are on when either the current or the older key says so.
		guestsEnabledCheckbox.setSelected(booleanValue(PreferencesConstants.KEY_GuestsEnabled)
			|| booleanValue(PreferencesConstants.KEY_GuestsEnabled_Old));
		mappedGuestUserTextField.setText(prefMap.get(PreferencesConstants.KEY_MappedGuestUser));
		shareWorkflowGuestCheckbox.setSelected(booleanValue(PreferencesConstants.KEY_EnableShareWorkflowGuest));
		shareWorkflowFromUsersTextField.setText(prefMap.get(PreferencesConstants.KEY_ShareWorkflowFromUsers));
		userManagementCheckbox.setSelected(booleanValue(PreferencesConstants.KEY_EnableUserManagement));
		userLimitTextField.setText(prefMap.get(PreferencesConstants.KEY_UserManagementLimitPercent));
		guestsCapTextField.setText(prefMap.get(PreferencesConstants.KEY_UserManagementGuestsCapPercent));
		guestLimitTextField.setText(prefMap.get(PreferencesConstants.KEY_UserManagementGuestLimitPercent));

		List<DirAccessRestriction> dars = Preferences.fromDARXMLString(prefMap.get(PreferencesConstants.KEY_DirAccessRestrictions));
		// A null from the parse leaves the table empty rather than failing.
		darTableModel.setAll(dars == null ? new LinkedList<DirAccessRestriction>() : dars);
		// Runs last, once the checkboxes hold their loaded states.
		updateEnabledState();
	}

	/**
	 * A key absent from the map falls back to its preference default; only "true", in any letter
	 * case, counts as true, so null or any other text is false.
	 */
	private boolean booleanValue(String key) {
		String value = prefMap.get(key);
		if (value == null) {
			value = Preferences.getPreferences().getPrefDefault(key);
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * The workflow limit may be -1 (no limit); the percentages lie in 1..100. Blank fields pass.
	 */
	@Override
	public boolean preSavePreferences() {
		// The checks run in order and stop at the first field that fails, so the fields after it
		// are not checked then.
		return ServerConfigureFrame.checkNumberTextField(maxActiveWorkflowsTextField, -1, 99999)
			&& ServerConfigureFrame.checkNumberTextField(userLimitTextField, 1, 100)
			&& ServerConfigureFrame.checkNumberTextField(guestsCapTextField, 1, 100)
			&& ServerConfigureFrame.checkNumberTextField(guestLimitTextField, 1, 100);
	}

	@Override
	public void savePreferences() {
		// Text fields are stored trimmed, checkboxes as "true" or "false".
		prefMap.put(PreferencesConstants.KEY_ServerAdmins, serverAdminsTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser, maxActiveWorkflowsTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_GuestsEnabled, String.valueOf(guestsEnabledCheckbox.isSelected()));
		// The older key is cleared, so the current one alone decides from now on.
		prefMap.put(PreferencesConstants.KEY_GuestsEnabled_Old, "false");
		prefMap.put(PreferencesConstants.KEY_MappedGuestUser, mappedGuestUserTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_EnableShareWorkflowGuest, String.valueOf(shareWorkflowGuestCheckbox.isSelected()));
		prefMap.put(PreferencesConstants.KEY_ShareWorkflowFromUsers, shareWorkflowFromUsersTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_EnableUserManagement, String.valueOf(userManagementCheckbox.isSelected()));
		prefMap.put(PreferencesConstants.KEY_UserManagementLimitPercent, userLimitTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_UserManagementGuestsCapPercent, guestsCapTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_UserManagementGuestLimitPercent, guestLimitTextField.getText().trim());
		// No restriction gives null, which removes the key.
		prefMap.put(PreferencesConstants.KEY_DirAccessRestrictions, Preferences.toDARXMLString(darTableModel.getAll()));
	}

	/**
	 * The restrictions, one a row: number, name, type, users and directories.
	 */
	private static class DARTableModel extends AbstractTableModel {
		static final long serialVersionUID = 1L;
		private static final String[] COLUMNS = { "#", "Name", "Type", "Users", "Directories" };
		private List<DirAccessRestriction> dars = new LinkedList<DirAccessRestriction>();

		public int getRowCount() {
			return dars.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int col) {
			return COLUMNS[col];
		}

		public Object getValueAt(int row, int col) {
			DirAccessRestriction dar = dars.get(row);
			switch (col) {
				// The number is the position plus one and is not stored, so rows renumber after a
				// removal.
				case 0: return String.valueOf(row + 1);
				case 1: return dar.getName();
				case 2: return dar.getType();
				case 3: return join(dar.getUsers());
				// The default branch covers column 4, the directories.
				default: return join(dar.getDirs());
			}
		}

		/**
		 * Joins with ", "; an empty list gives an empty cell.
		 */
		private static String join(List<String> list) {
			StringBuilder sb = new StringBuilder();
			for (String s : list) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(s);
			}
			return sb.toString();
		}

		DirAccessRestriction get(int row) {
			return dars.get(row);
		}

		List<DirAccessRestriction> getAll() {
			return new LinkedList<DirAccessRestriction>(dars);
		}

		void setAll(List<DirAccessRestriction> list) {
			// Copied, so later changes to the caller's list do not reach the table.
			dars = new LinkedList<DirAccessRestriction>(list);
			// Each change fires a full data-changed event, so the table repaints every row.
			fireTableDataChanged();
		}

		void set(int row, DirAccessRestriction dar) {
			dars.set(row, dar);
			fireTableDataChanged();
		}

		void add(DirAccessRestriction dar) {
			dars.add(dar);
			fireTableDataChanged();
		}

		void remove(int row) {
			// Callers pass a row from the table's selection; a row out of range throws
			// IndexOutOfBoundsException.
			dars.remove(row);
			fireTableDataChanged();
		}
	}
}
