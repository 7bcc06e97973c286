/*
 * Builds the advanced settings page as one column of labelled text fields and check boxes, each
 * tied to a preference key through parallel key and component arrays. The constructor fills those
 * arrays and lays them out top to bottom with SpringLayout. It then copies values from the shared
 * preferences map into them. Before a save, preSavePreferences checks the numeric fields, and
 * savePreferences then writes every field and box back into that same map, which getPreferences
 * hands out. tabActivated refreshes the note beside the NFS validation paths from the Access
 * page's current restrictions.
 */
package server.config;

import data.PreferencesConstants;

import java.awt.Frame;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import pipeline.Preferences;

import server.util.DirAccessRestriction;

import ui.gui.ComponentFactory;

/**
 * Advanced settings page of the server configuration: network, encryption, concurrency, file
 * checks, grid queues, e-mail notification, failover and the crawler. Each field is named after
 * its preference key; a blank field is removed on save, so the server uses the default.
 */
public class MiscPanel extends JPanel implements ServerConfigurer {

	static final long serialVersionUID = 1L;
	/**
	 * Short names for the SpringLayout edges used in the constraints below.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	/**
	 * Pixel spacing: panelMargin from the panel edges, dist between a label and its field, and
	 * vDist between rows (twice that above a heading).
	 */
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 6;

	/**
	 * The map this page reads in populateData and writes in savePreferences; getPreferences
	 * returns this same object.
	 */
	private Map<String, String> prefMap;
	private String defaultToolTip = "Leave it blank to use default value";

	private SpringLayout layout;
	/**
	 * The component the next row or heading is placed under; null until the first heading is
	 * added.
	 */
	private JComponent lastRow;
	/**
	 * The label whose preferred width fixes where the field column starts, so every field lines up
	 * to the right of the longest label.
	 */
	private JLabel widestLabel;

	/** Text fields and their keys, in page order */
	private String[] textKeys;
	/**
	 * textFields[i] edits the value of textKeys[i]; field() depends on this index pairing.
	 */
	private JTextField[] textFields;
	/** Check boxes and their keys, in page order */
	private String[] boxKeys;
	private JCheckBox[] boxes;
	/** Fields that must hold a positive number when not blank */
	private String[] numberKeys = {
		PreferencesConstants.KEY_NetworkPacketSize,
		PreferencesConstants.KEY_ConnectTimeoutSec,
		PreferencesConstants.KEY_ConnectionTimeoutAfterNumInterval,
		PreferencesConstants.KEY_ServerStatIntervalSec,
		PreferencesConstants.KEY_DirListRecTimeoutSec,
		PreferencesConstants.KEY_MaxConcurrentMetadataGenerator,
		PreferencesConstants.KEY_MaxConcurrentStringExtractor,
		PreferencesConstants.KEY_ExecutableRuntimeCount,
		PreferencesConstants.KEY_HTTPServerPort,
		PreferencesConstants.KEY_FailoverCheckIntervalSec,
		PreferencesConstants.KEY_FailoverRetries };

	/**
	 * Shows the restricted directories to the right of the NFS validation paths field.
	 */
	private JLabel nfsDirsLabel;

	public MiscPanel(Frame parent, Map<String, String> prefMap) {
		this.prefMap = prefMap;
		// Order matters: initLayout looks fields up by key in the arrays that initComponents
		// fills, and populateData needs both the fields and prefMap.
		initComponents();
		initLayout();
		populateData();
	}

	private void initComponents() {
		textKeys = new String[] {
			PreferencesConstants.KEY_NetworkPacketSize,
			PreferencesConstants.KEY_ConnectTimeoutSec,
			PreferencesConstants.KEY_ConnectionTimeoutAfterNumInterval,
			PreferencesConstants.KEY_ServerStatIntervalSec,
			PreferencesConstants.KEY_DirListRecTimeoutSec,
			PreferencesConstants.KEY_HTTPServerPort,
			PreferencesConstants.KEY_PrivateKeyLocation,
			PreferencesConstants.KEY_PublicKeyLocation,
			PreferencesConstants.KEY_MaxConcurrentMetadataGenerator,
			PreferencesConstants.KEY_MaxConcurrentStringExtractor,
			PreferencesConstants.KEY_ExecutableRuntimeCount,
			PreferencesConstants.KEY_WarnLowDiskSpacePercent,
			PreferencesConstants.KEY_NFSValidationPaths,
			PreferencesConstants.KEY_NetworkAccessQueue,
			PreferencesConstants.KEY_MPIQueue,
			PreferencesConstants.KEY_EmailerRecipients,
			PreferencesConstants.KEY_EmailerSender,
			PreferencesConstants.KEY_EmailerSMTPHost,
			PreferencesConstants.KEY_FailoverCheckIntervalSec,
			PreferencesConstants.KEY_FailoverRetries,
			PreferencesConstants.KEY_FailoverAliasInterface,
			PreferencesConstants.KEY_FailoverAliasSubInterfaceNum,
			PreferencesConstants.KEY_FailoverPostScript };
		textFields = new JTextField[textKeys.length];
		for (int i = 0; i < textKeys.length; i++) {
			// Each field carries its key as its component name, plus the blank-means-default tool
			// tip.
			textFields[i] = ComponentFactory.textfield(30);
			textFields[i].setName(textKeys[i]);
			textFields[i].setToolTipText(defaultToolTip);
		}
		boxKeys = new String[] {
			PreferencesConstants.KEY_EnableEncryption,
			PreferencesConstants.KEY_ClearOldTempFilesEnabled,
			PreferencesConstants.KEY_EnableOutputFileCheck,
			PreferencesConstants.KEY_FailoverEnabled,
			PreferencesConstants.KEY_EnableCrawler };
		boxes = new JCheckBox[boxKeys.length];
		// Check box labels, matched to boxKeys by index.
		String[] boxTexts = {
			"Encrypt the connections",
			"Clear old temporary files",
			"Check that modules wrote their output files",
			"Enable failover",
			"Enable the crawler" };
		for (int i = 0; i < boxKeys.length; i++) {
			boxes[i] = ComponentFactory.checkbox(boxTexts[i]);
			boxes[i].setName(boxKeys[i]);
		}
		nfsDirsLabel = ComponentFactory.label("");
	}

	/**
	 * Linear lookup of the text field for a key; it returns null for a key not in textKeys. Every
	 * key in numberKeys has a field here.
	 */
	private JTextField field(String key) {
		for (int i = 0; i < textKeys.length; i++)
			if (textKeys[i].equals(key))
				return textFields[i];
		return null;
	}

	/**
	 * Same lookup for check boxes; it returns null when the key is not in boxKeys.
	 */
	private JCheckBox box(String key) {
		for (int i = 0; i < boxKeys.length; i++)
			if (boxKeys[i].equals(key))
				return boxes[i];
		return null;
	}

	private void initLayout() {
		layout = new SpringLayout();
		setLayout(layout);

		// Built before any row, so its width is known when the first row computes the field
		// column.
		widestLabel = ComponentFactory.label("Connection timeout after intervals:");
		addHeading("Network");
		addRow("Network packet size (bytes):", field(PreferencesConstants.KEY_NetworkPacketSize));
		addRow("Connect timeout (sec):", field(PreferencesConstants.KEY_ConnectTimeoutSec));
		// Passing the same text makes addRow reuse widestLabel itself instead of creating a second
		// label with that text.
		addRow(widestLabel.getText(), field(PreferencesConstants.KEY_ConnectionTimeoutAfterNumInterval));
		addRow("Server status interval (sec):", field(PreferencesConstants.KEY_ServerStatIntervalSec));
		addRow("Directory listing timeout (sec):", field(PreferencesConstants.KEY_DirListRecTimeoutSec));
		addRow("HTTP server port:", field(PreferencesConstants.KEY_HTTPServerPort));
		addRow("", box(PreferencesConstants.KEY_EnableEncryption));
		addRow("Private key:", field(PreferencesConstants.KEY_PrivateKeyLocation));
		addRow("Public key:", field(PreferencesConstants.KEY_PublicKeyLocation));
		addHeading("Execution");
		addRow("Concurrent metadata generators:", field(PreferencesConstants.KEY_MaxConcurrentMetadataGenerator));
		addRow("Concurrent string extractors:", field(PreferencesConstants.KEY_MaxConcurrentStringExtractor));
		addRow("Executable runtime samples:", field(PreferencesConstants.KEY_ExecutableRuntimeCount));
		addRow("Warn at free disk space (%):", field(PreferencesConstants.KEY_WarnLowDiskSpacePercent));
		addRow("", box(PreferencesConstants.KEY_ClearOldTempFilesEnabled));
		addRow("", box(PreferencesConstants.KEY_EnableOutputFileCheck));
		addRow("NFS validation paths:", field(PreferencesConstants.KEY_NFSValidationPaths));
		// The note is not made lastRow, so the next row still stacks under the NFS field while the
		// note sits beside it, 3 pixels down from its top.
		add(nfsDirsLabel);
		layout.putConstraint(north, nfsDirsLabel, 3, north, lastRow);
		layout.putConstraint(west, nfsDirsLabel, dist, east, lastRow);
		addRow("Network access queue:", field(PreferencesConstants.KEY_NetworkAccessQueue));
		addRow("MPI queue:", field(PreferencesConstants.KEY_MPIQueue));
		addHeading("E-mail");
		addRow("Recipients:", field(PreferencesConstants.KEY_EmailerRecipients));
		addRow("Sender:", field(PreferencesConstants.KEY_EmailerSender));
		addRow("SMTP host:", field(PreferencesConstants.KEY_EmailerSMTPHost));
		addHeading("Failover");
		addRow("", box(PreferencesConstants.KEY_FailoverEnabled));
		addRow("Check interval (sec):", field(PreferencesConstants.KEY_FailoverCheckIntervalSec));
		addRow("Retries:", field(PreferencesConstants.KEY_FailoverRetries));
		addRow("Alias interface:", field(PreferencesConstants.KEY_FailoverAliasInterface));
		addRow("Alias sub-interface number:", field(PreferencesConstants.KEY_FailoverAliasSubInterfaceNum));
		addRow("Post-failover script:", field(PreferencesConstants.KEY_FailoverPostScript));
		addHeading("Crawler");
		addRow("", box(PreferencesConstants.KEY_EnableCrawler));
	}

	/**
	 * A bold heading at the left margin: 20 pixels below the panel top for the first one,
	 * otherwise 12 pixels (2 * vDist) below the previous row.
	 */
	private void addHeading(String text) {
		JLabel heading = ComponentFactory.label("<html><b>" + text + "</b></html>");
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
	 * Each row hangs below lastRow and becomes the new lastRow, so rows appear in call order.
	 * Check box rows pass an empty label text and get a blank label.
	 */
	private void addRow(String labelText, JComponent field) {
		JLabel label = labelText.equals(widestLabel.getText()) ? widestLabel : ComponentFactory.label(labelText);
		add(label);
		add(field);
		layout.putConstraint(north, field, vDist, south, lastRow);
		// Every field starts at the same x. With a widest label 200 pixels wide, that is 40 + 200
		// + 5 = 245 pixels from the left. The label ends dist pixels left of the field and is
		// dropped 3 pixels to line up with its text.
		layout.putConstraint(west, field, panelMargin * 2 + widestLabel.getPreferredSize().width + dist, west, this);
		layout.putConstraint(east, label, -dist, west, field);
		layout.putConstraint(north, label, 3, north, field);
		lastRow = field;
	}

	/**
	 * Called when the page is shown: lists, beside the NFS validation paths, the directories named
	 * by the access restrictions as edited on the Access page, saved or not.
	 */
	public void tabActivated(AccessPanel ap) {
		// The LinkedHashSet drops repeats after trimming and keeps first-seen order, and blank
		// entries are skipped. For restrictions listing " /a ", "/b" and "/a", the label reads
		// Restricted directories: /a, /b.
		Set<String> dirs = new LinkedHashSet<String>();
		for (DirAccessRestriction dar : ap.getDirAccessRestrictions()) {
			for (String dir : dar.getDirs()) {
				if (dir.trim().length() > 0)
					dirs.add(dir.trim());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String dir : dirs) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(dir);
		}
		// With no directories the note is cleared entirely.
		nfsDirsLabel.setText(dirs.isEmpty() ? "" : "Restricted directories: " + sb);
	}

	@Override
	public void setPreferences(Map<String, String> prefMap) {
		// Only swaps the map; the fields keep their old contents until populateData runs.
		this.prefMap = prefMap;
	}

	@Override
	public Map<String, String> getPreferences() {
		return prefMap;
	}

	/**
	 * Final, so the call from the constructor cannot run a subclass override before the subclass
	 * is set up.
	 */
	@Override
	public final void populateData() {
		for (int i = 0; i < textKeys.length; i++) {
			// A key absent from the map gives null, which leaves the field blank.
			textFields[i].setText(prefMap.get(textKeys[i]));
		}
		for (int i = 0; i < boxKeys.length; i++) {
			String value = prefMap.get(boxKeys[i]);
			// A check box is never left undetermined: a missing value falls back to the preference
			// default. Boolean.parseBoolean then turns anything but "true" (any case), including
			// null, into false.
			if (value == null) {
				value = Preferences.getPreferences().getPrefDefault(boxKeys[i]);
			}
			boxes[i].setSelected(Boolean.parseBoolean(value));
		}
	}

	/**
	 * The counts, timeouts and ports must be positive numbers; the disk space warning lies in
	 * -1..100 (-1 for none). Blank fields pass.
	 */
	@Override
	public boolean preSavePreferences() {
		// Fields are checked in numberKeys order, and the check stops at the first field that
		// fails.
		for (String key : numberKeys) {
			// The port is capped at 65535; the other numbers only need to fit in an int.
			int max = key.equals(PreferencesConstants.KEY_HTTPServerPort) ? 65535 : Integer.MAX_VALUE;
			if (!ServerConfigureFrame.checkNumberTextField(field(key), 1, max))
				return false;
		}
		// Reached only when every numeric field has passed.
		return ServerConfigureFrame.checkNumberTextField(field(PreferencesConstants.KEY_WarnLowDiskSpacePercent), -1, 100);
	}

	@Override
	public void savePreferences() {
		for (int i = 0; i < textKeys.length; i++) {
			// Every field is written, trimmed; a blank one goes into the map as an empty string
			// rather than being left out.
			prefMap.put(textKeys[i], textFields[i].getText().trim());
		}
		for (int i = 0; i < boxKeys.length; i++) {
			// Check boxes always store "true" or "false", so after a save each box key is present
			// in the map even if it was absent before.
			prefMap.put(boxKeys[i], String.valueOf(boxes[i].isSelected()));
		}
	}
}
