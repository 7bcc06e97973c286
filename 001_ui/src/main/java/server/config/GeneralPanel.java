/*
 * Builds a Swing form of text fields and check boxes for the server's general preferences, bound
 * to one string map. The constructor builds the widgets, lays them out row by row and then loads
 * them from the map. Layout goes through addHeading and addRow, which share lastRow to stack each
 * row below the one before it and widestLabel to put every field's left edge on one column.
 * savePreferences writes every widget back under its key, trimmed except for the password.
 * setPreferences only swaps the map, so the widgets change only when populateData runs again.
 */
package server.config;

import data.PreferencesConstants;

import java.awt.Frame;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Preferences;

import ui.gui.ComponentFactory;

/**
 * General settings page of the server configuration: the server's address and port, its
 * directories and files, its thread pool and its persistence database. populateData loads the
 * fields from prefMap, preSavePreferences checks them, and savePreferences writes them back into
 * the same map; a blank field is removed on save, so the server uses the default.
 * <p>
 * Each field is named after its preference key.
 */
public class GeneralPanel extends JPanel implements ServerConfigurer {

	static final long serialVersionUID = 1L;
	/**
	 * Short aliases for the SpringLayout edge names, and spacing in pixels: panelMargin from the
	 * panel's edges, dist between a label and its field, vDist between rows.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;

	private Map<String, String> prefMap;
	/**
	 * Shown as the tool tip on every field that textfield creates; the check boxes and the
	 * password field get none.
	 */
	private String defaultToolTip = "Leave it blank to use default value";

	/**
	 * Kept as a field because addHeading and addRow add constraints to it after initLayout creates
	 * it.
	 */
	private SpringLayout layout;
	/** The component the next row is placed under */
	private JComponent lastRow;
	/** Labels are right-aligned on the widest one */
	private JLabel widestLabel;

	private JLabel serverLabel;
	private JTextField hostnameTextField;
	private JTextField serverPortTextField;
	private JTextField maxThreadPoolSizeTextField;
	private JCheckBox usePrivilegeEscalationCheckbox;
	private JLabel locationsLabel;
	private JTextField tempDirTextField;
	private JTextField secureTempDirTextField;
	private JTextField uploadDirTextField;
	private JTextField logFileTextField;
	private JTextField serverLibraryTextField;
	private JCheckBox libraryMonitorSameDirCheckbox;
	private JTextField libraryMonitorFileTextField;
	private JLabel persistenceLabel;
	private JTextField persistenceURLTextField;
	private JTextField persistenceUsernameTextField;
	private JPasswordField persistencePasswordField;
	private JTextField daysToPersistTextField;
	private JTextField historyLogPathTextField;

	/**
	 * Layout needs every component built, and populateData fills them from prefMap.
	 */
	public GeneralPanel(Frame parent, Map<String, String> prefMap) {
		this.prefMap = prefMap;
		initComponents();
		initLayout();
		populateData();
	}

	private void initComponents() {
		serverLabel = ComponentFactory.label("<html><b>Server</b></html>");
		hostnameTextField = textfield(PreferencesConstants.KEY_Hostname, 25);
		serverPortTextField = textfield(PreferencesConstants.KEY_ServerPort, 6);
		maxThreadPoolSizeTextField = textfield(PreferencesConstants.KEY_MaximumThreadPoolSize, 6);
		usePrivilegeEscalationCheckbox = ComponentFactory.checkbox("Run jobs as the submitting user (privilege escalation)");
		usePrivilegeEscalationCheckbox.setName(PreferencesConstants.KEY_UsePrivilegeEscalation);

		locationsLabel = ComponentFactory.label("<html><b>Locations</b></html>");
		tempDirTextField = textfield(PreferencesConstants.KEY_TempFileLocation, 35);
		secureTempDirTextField = textfield(PreferencesConstants.KEY_SecureTempFileLocation, 35);
		uploadDirTextField = textfield(PreferencesConstants.KEY_UploadDirLocation, 35);
		logFileTextField = textfield(PreferencesConstants.KEY_LogFileLocation, 35);
		serverLibraryTextField = textfield(PreferencesConstants.KEY_ServerLibraryLocation, 35);
		libraryMonitorSameDirCheckbox = ComponentFactory.checkbox("Monitor the server library directory for changes");
		libraryMonitorSameDirCheckbox.setName(PreferencesConstants.KEY_ServerLibrarySameDirMonitor);
		libraryMonitorFileTextField = textfield(PreferencesConstants.KEY_ServerLibraryMonitorFile, 35);

		persistenceLabel = ComponentFactory.label("<html><b>Persistence</b></html>");
		persistenceURLTextField = textfield(PreferencesConstants.KEY_PersistenceURL, 35);
		persistenceUsernameTextField = textfield(PreferencesConstants.KEY_PersistenceUsername, 15);
		persistencePasswordField = ComponentFactory.passwordfield(15);
		persistencePasswordField.setName(PreferencesConstants.KEY_PersistencePassword);
		daysToPersistTextField = textfield(PreferencesConstants.KEY_DaysToPersistStatus, 6);
		historyLogPathTextField = textfield(PreferencesConstants.KEY_HistoryLogPath, 35);
	}

	/**
	 * Creates a text field of the given column width that carries the shared tool tip.
	 */
	private JTextField textfield(String key, int columns) {
		JTextField field = ComponentFactory.textfield(columns);
		field.setName(key);
		field.setToolTipText(defaultToolTip);
		return field;
	}

	private void initLayout() {
		layout = new SpringLayout();
		setLayout(layout);

		// Built before any row so that its preferred width can fix the field column. The last row
		// passes the same text, so addRow reuses this label object and it ends up on the panel.
		widestLabel = ComponentFactory.label("Workflow history log directory:");
		// The first call must be addHeading: lastRow starts as null, only addHeading handles that
		// case, and addRow always anchors to lastRow.
		addHeading(serverLabel);
		addRow("Hostname:", hostnameTextField);
		addRow("Port:", serverPortTextField);
		addRow("Maximum number of threads:", maxThreadPoolSizeTextField);
		// An empty label keeps the check box in the field column.
		addRow("", usePrivilegeEscalationCheckbox);
		addHeading(locationsLabel);
		addRow("Temporary directory:", tempDirTextField);
		addRow("Secure temporary directory:", secureTempDirTextField);
		addRow("Upload directory:", uploadDirTextField);
		addRow("Log file:", logFileTextField);
		addRow("Server library:", serverLibraryTextField);
		addRow("", libraryMonitorSameDirCheckbox);
		addRow("Library monitor file:", libraryMonitorFileTextField);
		addHeading(persistenceLabel);
		addRow("Database URL:", persistenceURLTextField);
		addRow("Database username:", persistenceUsernameTextField);
		addRow("Database password:", persistencePasswordField);
		addRow("Days to keep workflow status:", daysToPersistTextField);
		addRow(widestLabel.getText(), historyLogPathTextField);
	}

	/**
	 * The first heading goes panelMargin below the panel's top, and later headings go 2 * vDist
	 * (16 pixels) below the previous row, all flush with the left margin.
	 */
	private void addHeading(JLabel heading) {
		add(heading);
		if (lastRow == null) {
			layout.putConstraint(north, heading, panelMargin, north, this);
		} else {
			layout.putConstraint(north, heading, 2 * vDist, south, lastRow);
		}
		layout.putConstraint(west, heading, panelMargin, west, this);
		lastRow = heading;
	}

	/**
	 * A right-aligned label and its field, under the previous row.
	 */
	private void addRow(String labelText, JComponent field) {
		// Matching on text is how the sizing label gets placed: the row whose text equals
		// widestLabel's reuses that label instead of a new one.
		JLabel label = labelText.equals(widestLabel.getText()) ? widestLabel : ComponentFactory.label(labelText);
		add(label);
		add(field);
		layout.putConstraint(north, field, vDist, south, lastRow);
		// If widestLabel is 200 pixels wide, every field starts 2 * 20 + 200 + 5 = 245 pixels from
		// the left edge, and its label's right edge lies 5 pixels before that, at 240.
		layout.putConstraint(west, field, panelMargin * 2 + widestLabel.getPreferredSize().width + dist, west, this);
		layout.putConstraint(east, label, -dist, west, field);
		// Moves the label 3 pixels below the field's top so its text sits level with the field's
		// text.
		layout.putConstraint(north, label, 3, north, field);
		// The next heading or row is placed below this field.
		lastRow = field;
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
	 * A key missing from the map shows blank, or for the check boxes the default state.
	 */
	@Override
	public final void populateData() {
		hostnameTextField.setText(prefMap.get(PreferencesConstants.KEY_Hostname));
		serverPortTextField.setText(prefMap.get(PreferencesConstants.KEY_ServerPort));
		maxThreadPoolSizeTextField.setText(prefMap.get(PreferencesConstants.KEY_MaximumThreadPoolSize));
		// The check boxes go through booleanValue because a missing key cannot be shown as blank.
		usePrivilegeEscalationCheckbox.setSelected(booleanValue(PreferencesConstants.KEY_UsePrivilegeEscalation));
		tempDirTextField.setText(prefMap.get(PreferencesConstants.KEY_TempFileLocation));
		secureTempDirTextField.setText(prefMap.get(PreferencesConstants.KEY_SecureTempFileLocation));
		uploadDirTextField.setText(prefMap.get(PreferencesConstants.KEY_UploadDirLocation));
		logFileTextField.setText(prefMap.get(PreferencesConstants.KEY_LogFileLocation));
		serverLibraryTextField.setText(prefMap.get(PreferencesConstants.KEY_ServerLibraryLocation));
		libraryMonitorSameDirCheckbox.setSelected(booleanValue(PreferencesConstants.KEY_ServerLibrarySameDirMonitor));
		libraryMonitorFileTextField.setText(prefMap.get(PreferencesConstants.KEY_ServerLibraryMonitorFile));
		persistenceURLTextField.setText(prefMap.get(PreferencesConstants.KEY_PersistenceURL));
		persistenceUsernameTextField.setText(prefMap.get(PreferencesConstants.KEY_PersistenceUsername));
		persistencePasswordField.setText(prefMap.get(PreferencesConstants.KEY_PersistencePassword));
		daysToPersistTextField.setText(prefMap.get(PreferencesConstants.KEY_DaysToPersistStatus));
		historyLogPathTextField.setText(prefMap.get(PreferencesConstants.KEY_HistoryLogPath));
	}

	/**
	 * The stored value, or the default when the key is not in the map.
	 */
	private boolean booleanValue(String key) {
		String value = prefMap.get(key);
		if (value == null) {
			value = Preferences.getPreferences().getPrefDefault(key);
		}
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing default or
		// any other text gives an unticked box.
		return Boolean.parseBoolean(value);
	}

	/**
	 * The port must lie in 1..65535 and the counts must be positive numbers; blank fields pass.
	 */
	@Override
	public boolean preSavePreferences() {
		// && stops at the first field that fails, so with a port of 70000 the thread and day
		// counts are not checked; the counts use the form without explicit bounds.
		return ServerConfigureFrame.checkNumberTextField(serverPortTextField, 1, 65535)
			&& ServerConfigureFrame.checkNumberTextField(maxThreadPoolSizeTextField)
			&& ServerConfigureFrame.checkNumberTextField(daysToPersistTextField);
	}

	@Override
	public void savePreferences() {
		// Every key is written, blank or not, so each save replaces all of these entries in the
		// map.
		prefMap.put(PreferencesConstants.KEY_Hostname, hostnameTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_ServerPort, serverPortTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_MaximumThreadPoolSize, maxThreadPoolSizeTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_UsePrivilegeEscalation, String.valueOf(usePrivilegeEscalationCheckbox.isSelected()));
		prefMap.put(PreferencesConstants.KEY_TempFileLocation, tempDirTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_SecureTempFileLocation, secureTempDirTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_UploadDirLocation, uploadDirTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_LogFileLocation, logFileTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_ServerLibraryLocation, serverLibraryTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_ServerLibrarySameDirMonitor, String.valueOf(libraryMonitorSameDirCheckbox.isSelected()));
		prefMap.put(PreferencesConstants.KEY_ServerLibraryMonitorFile, libraryMonitorFileTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_PersistenceURL, persistenceURLTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_PersistenceUsername, persistenceUsernameTextField.getText().trim());
		// getPassword returns characters that are turned into a String and stored untrimmed, so
		// spaces around a password are kept.
		prefMap.put(PreferencesConstants.KEY_PersistencePassword, new String(persistencePasswordField.getPassword()));
		prefMap.put(PreferencesConstants.KEY_DaysToPersistStatus, daysToPersistTextField.getText().trim());
		prefMap.put(PreferencesConstants.KEY_HistoryLogPath, historyLogPathTextField.getText().trim());
	}

	/**
	 * Whether jobs run as their users; the access page needs it for guests mapped to an account.
	 */
	public boolean isPrivilegeEscalationEnabled() {
		// Reads the check box itself, not the map, so an unsaved change shows here before
		// savePreferences writes it.
		return usePrivilegeEscalationCheckbox.isSelected();
	}
}
