/*
 * Builds a Swing form for the grid-engine entries of a string-keyed preference map, loads the map
 * into it, checks the edits and writes them back into the same map. The constructor creates the
 * widgets, places them with SpringLayout, attaches listeners and only then calls populateData, so
 * loaded values already drive the listeners. Enable and visibility rules live in state-change
 * helpers that the checkbox listeners and populateData share, with the master grid checkbox
 * applied last. Callers run preSavePreferences before savePreferences, since the check may rewrite
 * field text or refuse the save, and then read the result through getPreferences.
 */
package server.config;

import data.PreferencesConstants;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import pipeline.Constants;
import pipeline.Preferences;

import ui.gui.ComponentFactory;

import util.GridVariableChecker;
import util.NativeCalls;

public class GridPanel extends JPanel implements ServerConfigurer {

	static final long serialVersionUID = 1L;
	/**
	 * Short aliases for the SpringLayout edge names, used by the putConstraint calls in
	 * initLayout. The string-based setConstraint calls there spell out "East" and "West" instead.
	 */
	private final String west = SpringLayout.WEST;
	private final String east = SpringLayout.EAST;
	private final String north = SpringLayout.NORTH;
	private final String south = SpringLayout.SOUTH;
	/**
	 * Left and top inset for the section headers. Indented rows add 10 to it, and the restart
	 * icons sit in the strip it leaves at the left edge.
	 */
	private final int panelMargin = 20;
	/**
	 * Horizontal gap between a label and its field. It is also how far a field's bottom hangs
	 * below its label's bottom, so the taller field lines up with the label text.
	 */
	private final int dist = 5;
	/**
	 * Vertical gap between rows. Several rows use multiples of it, such as 4 * vDist = 32 pixels
	 * above the variable policy row.
	 */
	private final int vDist = 8;
	/** If launched from a terminal */
	private boolean isServerTerminal;
	/**
	 * When false, pluginComboBoxChanged returns at once, so choosing a plugin entry leaves the jar
	 * and class fields alone. populateData clears it while it selects the entry that matches the
	 * loaded class, then sets it back so that later user choices refill the fields.
	 */
	private boolean updateComboBoxFields;
	/** Preference values obtained via this.setPreferences() */
	private Map<String, String> prefMap;
	private final String separateByCommaToolTip = "Separate multiple entries by comma";
	/**
	 * Tooltip shared by all the restart icons; initComponents sets it just before the icons
	 * receive it.
	 */
	private String restartToolTip;
	private String defaultToolTip = "Leave it blank to use default value";
	private JLabel restartEnableGridLabel;
	private JCheckBox enableGridCheckbox;
	private JLabel restartnativeSpecLabel;
	private JLabel submissionQueueLabel;
	private JTextField submissionQueueTextField;
	private JCheckBox gridMemoryReportCheckbox;
	private JLabel nativeSpecLabel;
	private JTextField nativeSpecTextField;
	private JLabel jobNamePrefixLabel;
	private JTextField jobNamePrefixField;
	private JLabel restartcomplexResourceLabel;
	private JLabel complexResourceLabel;
	private JTextField complexResourceTextField;
	private JLabel gridVariablePolicyLabel;
	private JComboBox gridVariablePolicyComboBox;
	private JTextField gridVariablePolicyTextField;
	private JLabel gridVariablesPrefixLabel;
	private JTextField gridVariablesPrefixTextField;
	private JLabel maxSubmitThreadsLabel;
	private JSpinner maxSubmitThreadsSpinner;
	/**
	 * Number models behind the spinners. The thread model's minimum is 1, while the slot and
	 * resubmission models start at 0.
	 */
	private SpinnerNumberModel totalSlotsModel;
	private SpinnerNumberModel resubmissionLimitModel;
	private SpinnerNumberModel maxSubmitThreadsModel;
	private JLabel resubmissionLimitLabel;
	private JSpinner resubmissionLimitSpinner;
	/**
	 * A choice between a fixed slot count and a command, only one of which can be selected at a
	 * time. The listeners show the spinner for one choice and the command field for the other, and
	 * savePreferences blanks the key of the mode not chosen.
	 */
	private JRadioButton totalSlotsCommandButton, totalSlotsKnownButton;
	private ButtonGroup totalSlotsButtonGroup;
	private JPanel totalSlotsPanel;
	private JSpinner totalSlotsNumberSpinner;
	private JTextField totalSlotsCmdTextField;
	private JLabel restartarrayJobLabel;
	private JLabel arrayJobLabel;
	private JCheckBox enableArrayJobCheckbox;
	private JLabel restartchunkNumJobsLabel;
	private JLabel chunkNumJobsLabel;
	private JTextField chunkNumJobsTextField;
	private JLabel chunkNumJobsDefaultLabel;
	/**
	 * Range 0 to 999; the label beside the spinner marks 0 as disabled.
	 */
	private SpinnerNumberModel useFileStatWithTimeoutSpinnerModel;
	private JLabel useFileStatWithTimeoutLabel;
	private JSpinner useFileStatWithTimeoutSpinner;
	private JLabel useFileStatWithTimeoutDisabledLabel;
	private JLabel restartchunkSizeLabel;
	private JLabel chunkSizeLabel;
	private JTextField chunkSizeTextField;
	private JLabel chunkSizeDefaultLabel;
	private JCheckBox increaseChunkSizeCheckbox;
	private JLabel maxChunkSizeJobsLabel;
	private JTextField maxChunkSizeJobsTextField;
	private JLabel maxChunkSizeJobsDefaultLabel;
	private JLabel restartpluginLabel;
	private JLabel pluginLabel;
	private JComboBox pluginComboBox;
	private JCheckBox pluginRestartableCheckbox;
	private JCheckBox pluginEnableMonitoredJobVerificationCheckbox;
	private JLabel pluginRestartableFileLabel;
	private JTextField pluginRestartableFileField;
	private JLabel pluginRestartableFileDefaultLabel;
	private JLabel pluginRestartablePortLabel;
	private JTextField pluginRestartablePortField;
	private JLabel pluginRestartablePortDefaultLabel;
	private JLabel pluginRestartableMemLabel;
	private JTextField pluginRestartableMemField;
	private JLabel pluginRestartableMemDefaultLabel;
	private JLabel restartjarfilesLabel;
	private JLabel restartPluginRestartableLabel;
	private JLabel jarfilesLabel;
	private JTextField jarfilesTextField;
	private JLabel jarfileClassLabel;
	private JTextField jarfileClassTextField;
	private JCheckBox gridUserIsAdminCheckbox;
	private JLabel gridAccountingLabel;
	private JLabel restartgridAcctURLLabel;
	private JLabel gridAcctURLLabel;
	private JTextField gridAcctURLTextField;
	private JLabel restartgridAcctUserLabel;
	private JLabel gridAcctUserLabel;
	private JTextField gridAcctUserTextField;
	private JLabel gridAcctPassLabel;
	private JPasswordField gridAcctPassField;

	
	/**
	 * prefMap must be non-null, because populateData reads it at once. isServerTerminal is stored
	 * before initComponents because that method hides the restart icons when it is false. The call
	 * order matters: initLayout needs every widget created, and populateData relies on the
	 * radio-button listeners from initListeners to show either the slot spinner or the command
	 * field.
	 */
	public GridPanel(boolean isServerTerminal, Map<String, String> prefMap) {
		this.isServerTerminal = isServerTerminal;
		this.prefMap = prefMap;
		initComponents();
		initLayout();
		initListeners();
		populateData();
	}
	
	/**
	 * Creates every widget and sets fixed sizes, ranges, tooltips and the restart icons, but adds
	 * nothing to the panel; initLayout does the placement.
	 */
	private void initComponents() {
		// Starts true so that a plugin choice made after loading refills the jar and class fields.
		updateComboBoxFields = true;
		enableGridCheckbox = ComponentFactory.checkbox("<html><b>Enable Grid</b></html>");
		
		submissionQueueLabel = ComponentFactory.label("Job submission queue:");
		submissionQueueTextField = ComponentFactory.textfield(10);

		nativeSpecLabel = ComponentFactory.label("Grid engine native specification:");
		nativeSpecTextField = ComponentFactory.textfield(20);

		jobNamePrefixLabel = ComponentFactory.label("Job name prefix:");
		jobNamePrefixField = ComponentFactory.textfield(8);
		
		complexResourceLabel = ComponentFactory.label("Complex resource attributes:");
		complexResourceTextField = ComponentFactory.textfield(20);

		gridMemoryReportCheckbox = ComponentFactory.checkbox("Report SGE memory usage");
			
		gridVariablePolicyLabel = ComponentFactory.label("Grid Variables policy:");
		gridVariablePolicyComboBox = ComponentFactory.combobox();
		gridVariablePolicyComboBox.addItem("Disallow all variables, except specified");
		gridVariablePolicyComboBox.addItem("Allow all variables, except specified");
		gridVariablePolicyTextField = ComponentFactory.textfield(10);
		gridVariablesPrefixLabel = ComponentFactory.label("Prefix before each variable:");
		gridVariablesPrefixTextField = ComponentFactory.textfield(5);
		
		maxSubmitThreadsLabel = ComponentFactory.label("Max number of parallel submission threads:"); 
		// Options are initial value, minimum, maximum, step
		maxSubmitThreadsModel = new SpinnerNumberModel(1,1,999,1);   // maxSubmitThreads can not be 0
		maxSubmitThreadsSpinner = ComponentFactory.spinner(maxSubmitThreadsModel);
		// Width is fixed at 60 pixels. The maximum width of Short.MAX_VALUE leaves the
		// width unbounded.
		maxSubmitThreadsSpinner.setPreferredSize(
			new Dimension(60, maxSubmitThreadsSpinner.getPreferredSize().height) );
		maxSubmitThreadsSpinner.setMaximumSize(
			new Dimension(Short.MAX_VALUE, maxSubmitThreadsSpinner.getPreferredSize().height) );
			
		resubmissionLimitLabel = ComponentFactory.label("Max number of resubmissions for \"error stated\" jobs:");
		// Allows 0 to 99 resubmissions. populateData falls back to 3 when the stored text doesn't
		// parse.
		resubmissionLimitModel = new SpinnerNumberModel(0,0,99,1);
		resubmissionLimitSpinner = ComponentFactory.spinner(resubmissionLimitModel);
			
		totalSlotsPanel = new JPanel();
		// Fixed at 300 by 100. The inner layout places the children relative to the panel's edges
		// and sets no constraint on its bottom, so the panel's height would not follow from them.
		totalSlotsPanel.setPreferredSize(new Dimension(300, 100));
		totalSlotsPanel.setBorder(BorderFactory.createTitledBorder("Total number of slots"));
		totalSlotsKnownButton = ComponentFactory.radiobutton("Known number");
		totalSlotsCommandButton= ComponentFactory.radiobutton("Get from command");		
		totalSlotsButtonGroup = new ButtonGroup();
		totalSlotsButtonGroup.add(totalSlotsKnownButton);
		totalSlotsButtonGroup.add(totalSlotsCommandButton);
		// Allows 0 to 99999 slots. populateData uses 0 when no count is stored.
		totalSlotsModel = new SpinnerNumberModel(0, 0, 99999, 1);
		totalSlotsNumberSpinner = ComponentFactory.spinner(totalSlotsModel);
		totalSlotsCmdTextField = ComponentFactory.textfield(20);
			
		arrayJobLabel = ComponentFactory.label("<html><b>Array Job</b></html>");
		enableArrayJobCheckbox = ComponentFactory.checkbox("Enable");

		chunkNumJobsLabel = ComponentFactory.label("Break into chunks when number of jobs exceeds:");
		chunkNumJobsTextField = ComponentFactory.textfield(5);
		chunkNumJobsTextField.setToolTipText(defaultToolTip);
		// These default labels only show text. savePreferences writes the field's trimmed text, so
		// a blank field stays blank in the map.
		chunkNumJobsDefaultLabel = ComponentFactory.label("(default: 200)");
		useFileStatWithTimeoutSpinnerModel = new SpinnerNumberModel(0, 0, 999, 1);
		useFileStatWithTimeoutLabel = ComponentFactory.label("Use File Stat with Timeout: ");
		useFileStatWithTimeoutSpinner = ComponentFactory.spinner(useFileStatWithTimeoutSpinnerModel);
		useFileStatWithTimeoutDisabledLabel = ComponentFactory.label("(0 - disabled)");
			
		chunkSizeLabel = ComponentFactory.label("Chunk size:");
		chunkSizeTextField = ComponentFactory.textfield(5);
		chunkSizeTextField.setToolTipText(defaultToolTip);
		chunkSizeDefaultLabel = ComponentFactory.label("(default: 50)");
		increaseChunkSizeCheckbox = ComponentFactory.checkbox("Gradually increase chunk size."); 
		
		maxChunkSizeJobsLabel = ComponentFactory.label("Maximum chunk size:");
		maxChunkSizeJobsTextField = ComponentFactory.textfield(5);
		maxChunkSizeJobsTextField.setToolTipText(defaultToolTip);
		maxChunkSizeJobsDefaultLabel = ComponentFactory.label("(default: 400)");
			
		pluginLabel = ComponentFactory.label("<html><b>Grid Plugin</b></html>");
		// The three entries are matched by their text. populateData selects them by exact string,
		// and pluginComboBoxChanged compares them ignoring case. Any entry other than the first
		// two fills the jar field with a directory only.
		String[] pluginCombo = new String[] { "JGDI", "DRMAA", "Customized" };
		// Built directly rather than through ComponentFactory; the first entry, JGDI, is selected
		// from the start.
		pluginComboBox = new JComboBox<String>(pluginCombo);
		
		pluginRestartableCheckbox = ComponentFactory.checkbox("Use Restartable Service");
		pluginRestartableFileLabel = ComponentFactory.label("JAR File:");
		pluginRestartableFileField = ComponentFactory.textfield(20);
		pluginRestartableFileDefaultLabel = ComponentFactory.label("(default: <SERVER_PATH>/dist/gridplugins/PipelineGridService.jar)");
		pluginRestartablePortLabel = ComponentFactory.label("Port:");
		pluginRestartablePortField = ComponentFactory.textfield(3);
		pluginRestartablePortDefaultLabel = ComponentFactory.label("(default: 8111)");
		pluginRestartableMemLabel = ComponentFactory.label("Memory (MB):");
		pluginRestartableMemField = ComponentFactory.textfield(3);
		// Has empty text. The JAR file label is anchored to this label's right edge, so it still
		// holds a place in the row.
		pluginRestartableMemDefaultLabel = ComponentFactory.label("");
		
		pluginEnableMonitoredJobVerificationCheckbox = ComponentFactory.checkbox("Enable monitored job verification");
		
		jarfilesLabel = ComponentFactory.label("Jar file(s):");
		jarfilesTextField = ComponentFactory.textfield(30);
		jarfilesTextField.setToolTipText(separateByCommaToolTip);
		jarfileClassLabel = ComponentFactory.label("Class:");
		jarfileClassTextField = ComponentFactory.textfield(20);
		jarfileClassTextField.setToolTipText(separateByCommaToolTip);
		
		gridUserIsAdminCheckbox = ComponentFactory.checkbox("Pipeline user is a grid engine admin"); 
		gridAccountingLabel = ComponentFactory.label("<html><b>Grid Accounting</b></html>");
		gridAcctURLLabel = ComponentFactory.label("URL:");
		gridAcctURLTextField = ComponentFactory.textfield(20);
		gridAcctUserLabel = ComponentFactory.label("Username:");
		gridAcctUserTextField = ComponentFactory.textfield(15);
		gridAcctPassLabel = ComponentFactory.label("Password:");
		gridAcctPassField = ComponentFactory.passwordfield(15);

		// For server terminal
		restartToolTip = "Changes to this line of value(s) require server restart.";
		// The icon is loaded from the class path, and all eleven restart labels share this one
		// ImageIcon.
		ImageIcon restartIcon = new ImageIcon(getClass().getResource("/ui/gui/graphics/icons/restart.png"));
		restartEnableGridLabel = new JLabel(restartIcon);
		restartnativeSpecLabel = new JLabel(restartIcon);
		restartcomplexResourceLabel = new JLabel(restartIcon);
		restartarrayJobLabel = new JLabel(restartIcon);
		restartchunkNumJobsLabel = new JLabel(restartIcon);
		restartchunkSizeLabel = new JLabel(restartIcon);
		restartpluginLabel = new JLabel(restartIcon);
		restartjarfilesLabel = new JLabel(restartIcon);
		restartPluginRestartableLabel = new JLabel(restartIcon);
		restartgridAcctURLLabel = new JLabel(restartIcon);
		restartgridAcctUserLabel = new JLabel(restartIcon);
		restartEnableGridLabel.setToolTipText(restartToolTip);
		restartnativeSpecLabel.setToolTipText(restartToolTip);
		restartcomplexResourceLabel.setToolTipText(restartToolTip);
		restartarrayJobLabel.setToolTipText(restartToolTip);
		restartchunkNumJobsLabel.setToolTipText(restartToolTip);
		restartchunkSizeLabel.setToolTipText(restartToolTip);
		restartpluginLabel.setToolTipText(restartToolTip);
		restartjarfilesLabel.setToolTipText(restartToolTip);
		restartPluginRestartableLabel.setToolTipText(restartToolTip);
		restartgridAcctURLLabel.setToolTipText(restartToolTip);
		restartgridAcctUserLabel.setToolTipText(restartToolTip);
		// Not server terminal
		if (!isServerTerminal) {
			// The icons are hidden but are still added and constrained in initLayout, because the
			// other restart icons take their left edge from restartEnableGridLabel.
			// setIsServerTerminal does not reach this code, so this visibility is fixed at
			// construction.
			restartEnableGridLabel.setVisible(false);
			restartnativeSpecLabel.setVisible(false);
			restartcomplexResourceLabel.setVisible(false);
			restartarrayJobLabel.setVisible(false);
			restartchunkNumJobsLabel.setVisible(false);
			restartchunkSizeLabel.setVisible(false);
			restartpluginLabel.setVisible(false);
			restartjarfilesLabel.setVisible(false);
			restartPluginRestartableLabel.setVisible(false);
			restartgridAcctURLLabel.setVisible(false);
			restartgridAcctUserLabel.setVisible(false);
		}
	}
	
	/**
	 * Places each widget with SpringLayout constraints that tie its edges to a neighbour or to the
	 * panel, so moving one widget moves every widget that hangs off it. Rows run top to bottom:
	 * the grid checkbox; native specification and job prefix; queue, complex attributes and memory
	 * report; variable policy; submission threads and resubmissions beside the slot panel; array
	 * job options; plugin; restartable service; the verification and admin checkboxes; and
	 * accounting.
	 */
	private void initLayout() {
		// Two layouts are needed, one for this panel and one for the slot panel, because a
		// SpringLayout only lays out the container it is set on.
		SpringLayout layout = new SpringLayout();
		SpringLayout totalSlotsLayout = new SpringLayout();
		this.setLayout(layout);
		totalSlotsPanel.setLayout(totalSlotsLayout);
		
		add(restartEnableGridLabel);
		// Each restart icon shares its row's bottom edge. This icon sits at the panel's left edge,
		// and the later icons copy its left edge.
		layout.putConstraint(south, restartEnableGridLabel, 0,
			south, enableGridCheckbox);
		layout.putConstraint(west, restartEnableGridLabel, 0,
			west, this);
		add(enableGridCheckbox);
		layout.putConstraint(north, enableGridCheckbox, panelMargin,
			north, this);
		layout.putConstraint(west, enableGridCheckbox, panelMargin,
			west, this);

		add(restartnativeSpecLabel);
		layout.putConstraint(south, restartnativeSpecLabel, 0,
			south, nativeSpecLabel);
		layout.putConstraint(west, restartnativeSpecLabel, 0,
			west, restartEnableGridLabel);
		
		
		add(nativeSpecLabel);
		// Indented by panelMargin + 10 = 30 pixels, which sets the left column for most of the
		// labels below.
		layout.putConstraint(north, nativeSpecLabel, vDist,
			south, enableGridCheckbox);
		layout.putConstraint(west, nativeSpecLabel, panelMargin + 10,
			west, this);
		
		add(nativeSpecTextField);
		// The field's right edge is 5 pixels left of the job prefix label, so the field stretches
		// to fill the gap. getConstraint returns a proxy spring, which is why the label can be
		// referenced before it is added and constrained.
		SpringLayout.Constraints layoutCons1 = layout.getConstraints(nativeSpecTextField);
		layoutCons1.setConstraint("East", Spring.sum(Spring.constant(-dist), 
			layout.getConstraint("West",jobNamePrefixLabel)));
		layout.putConstraint(south, nativeSpecTextField, 5,
			south, nativeSpecLabel);
		layout.putConstraint(west, nativeSpecTextField, dist,
			east, nativeSpecLabel);
		
		add(jobNamePrefixLabel);
		layout.putConstraint(north, jobNamePrefixLabel, 0,
			north, nativeSpecLabel);
		layout.putConstraint(east, jobNamePrefixLabel, -dist,
			west, jobNamePrefixField);
		
		add(jobNamePrefixField);
		layoutCons1 = layout.getConstraints(jobNamePrefixField);
		// Only the right edge is fixed, 30 pixels in from the panel's right, so the field keeps
		// its preferred width. The prefix label is then placed to its left, which anchors this row
		// from the right side.
		layoutCons1.setConstraint("East", Spring.sum(Spring.constant(-30), 
			layout.getConstraint("East",this)));
		layout.putConstraint(north, jobNamePrefixField, 0,
			north, nativeSpecTextField);
		
		add(restartcomplexResourceLabel);
		layout.putConstraint(south, restartcomplexResourceLabel, 0,
			south, complexResourceLabel);
		layout.putConstraint(west, restartcomplexResourceLabel, 0,
			west, restartEnableGridLabel);
		
		add(submissionQueueLabel);
		layout.putConstraint(north, submissionQueueLabel,16,
			south, nativeSpecTextField);
		// Right-aligned with the native specification label, so the queue field starts where the
		// specification field does.
		layout.putConstraint(east, submissionQueueLabel,0,
			east,nativeSpecLabel);
	
		add(submissionQueueTextField);
		layout.putConstraint(south, submissionQueueTextField, dist,
			south, submissionQueueLabel);
		layout.putConstraint(west, submissionQueueTextField, dist,
			east, nativeSpecLabel);
			
		add(complexResourceLabel);
		layout.putConstraint(north, complexResourceLabel, 16,
			south, nativeSpecTextField);
		layout.putConstraint(west, complexResourceLabel, dist,
			east, submissionQueueTextField);
		
		add(complexResourceTextField);
		layoutCons1 = layout.getConstraints(complexResourceTextField);
		// The right edge is copied from the native specification field, so the complex attributes
		// field ends where that field ends. The memory checkbox then sits after it.
		layoutCons1.setConstraint("East", layout.getConstraint("East", nativeSpecTextField));
		layout.putConstraint(south, complexResourceTextField, dist,
			south, complexResourceLabel);
		layout.putConstraint(west, complexResourceTextField, dist,
			east, complexResourceLabel);
		
		add(gridMemoryReportCheckbox);
		layout.putConstraint(south, gridMemoryReportCheckbox, dist,
			south, complexResourceLabel);
		layout.putConstraint(west, gridMemoryReportCheckbox, dist,
			east, complexResourceTextField);

		add(gridVariablePolicyLabel);
		// Placed 4 * vDist = 32 pixels below the complex attributes field and right-aligned with
		// the native specification label.
		layout.putConstraint(south, gridVariablePolicyLabel, 4 * vDist,
			south, complexResourceTextField);
		layout.putConstraint(east, gridVariablePolicyLabel, 0,
			east, nativeSpecLabel);
		
		add(gridVariablePolicyComboBox);
		layout.putConstraint(south, gridVariablePolicyComboBox, dist,
			south, gridVariablePolicyLabel);
		layout.putConstraint(west, gridVariablePolicyComboBox, dist,
			east, gridVariablePolicyLabel);
		
		add(gridVariablePolicyTextField);
		layoutCons1 = layout.getConstraints(gridVariablePolicyTextField);
		// The policy field stretches from the combo box to 20 pixels short of the prefix label.
		// The prefix label's position comes from the prefix field, which is pinned 30 pixels from
		// the right.
		layoutCons1.setConstraint("East", Spring.sum(Spring.constant(-20), 
			layout.getConstraint("West",gridVariablesPrefixLabel)));
		layout.putConstraint(south, gridVariablePolicyTextField, 0,
			south, gridVariablePolicyComboBox);
		layout.putConstraint(west, gridVariablePolicyTextField, dist,
			east, gridVariablePolicyComboBox);
		
		add(gridVariablesPrefixLabel);
		layout.putConstraint(south, gridVariablesPrefixLabel, 0,
			south, gridVariablePolicyLabel);
		layout.putConstraint(east, gridVariablesPrefixLabel, -dist,
			west, gridVariablesPrefixTextField);
		
		add(gridVariablesPrefixTextField);
		layout.putConstraint(south, gridVariablesPrefixTextField, dist,
			south, gridVariablesPrefixLabel);
		layout.putConstraint(east, gridVariablesPrefixTextField, -30,
			east, this);
			
		add(maxSubmitThreadsLabel);
		layout.putConstraint(north, maxSubmitThreadsLabel, 16,
			south, gridVariablePolicyComboBox);
		layout.putConstraint(west, maxSubmitThreadsLabel,0,
			west,nativeSpecLabel);
		
		add(maxSubmitThreadsSpinner);
		layout.putConstraint(south, maxSubmitThreadsSpinner, 5,
			south, maxSubmitThreadsLabel);
		layout.putConstraint(west, maxSubmitThreadsSpinner, dist,
			east, maxSubmitThreadsLabel);
		
		add(resubmissionLimitLabel);
		layout.putConstraint(north, resubmissionLimitLabel, 0,
			north, maxSubmitThreadsLabel);
		layout.putConstraint(west, resubmissionLimitLabel,dist,
			east, maxSubmitThreadsSpinner);
		
		add(resubmissionLimitSpinner);
		layout.putConstraint(south, resubmissionLimitSpinner, 5,
			south, resubmissionLimitLabel);
		layout.putConstraint(west, resubmissionLimitSpinner, 5,
			east, resubmissionLimitLabel);
		
		add(totalSlotsPanel);
		// The slot panel sits at the right of the thread row. Its top is aligned with the thread
		// spinner and its right edge is 30 pixels in.
		layout.putConstraint(north, totalSlotsPanel, 0,
			north, maxSubmitThreadsSpinner);
		layout.putConstraint(east, totalSlotsPanel, -30,
			east, this);
		
		totalSlotsPanel.add(totalSlotsKnownButton);
		totalSlotsLayout.putConstraint(north, totalSlotsKnownButton, 0,
			north, totalSlotsPanel);
		totalSlotsLayout.putConstraint(west, totalSlotsKnownButton, dist,
			west, totalSlotsPanel);
		
		totalSlotsPanel.add(totalSlotsNumberSpinner);
		totalSlotsLayout.putConstraint(north, totalSlotsNumberSpinner, vDist,
			south, totalSlotsKnownButton);
		// The spinner's left edge is 25 pixels inside the known button's right edge, in the same
		// slot-panel row as the command field. The radio listeners keep only one of the two
		// visible.
		totalSlotsLayout.putConstraint(west, totalSlotsNumberSpinner,-25,
			east, totalSlotsKnownButton);
		
		totalSlotsPanel.add(totalSlotsCommandButton);
		totalSlotsLayout.putConstraint(north, totalSlotsCommandButton, 0,
			north, totalSlotsKnownButton);
		totalSlotsLayout.putConstraint(west, totalSlotsCommandButton, dist,
			east, totalSlotsKnownButton);
		
		totalSlotsPanel.add(totalSlotsCmdTextField);
		// Left edge at the panel's left and right edge at its right, so the command field spans
		// the full width of the slot panel.
		totalSlotsLayout.getConstraints(totalSlotsCmdTextField).setConstraint("East",
		totalSlotsLayout.getConstraint("East",totalSlotsPanel));
		totalSlotsLayout.putConstraint(north, totalSlotsCmdTextField, vDist,
			south, totalSlotsCommandButton);
		totalSlotsLayout.putConstraint(west, totalSlotsCmdTextField, 0,
			west, totalSlotsPanel);
		
		add(restartarrayJobLabel);
		layout.putConstraint(south, restartarrayJobLabel, 0,
			south, arrayJobLabel);
		layout.putConstraint(west, restartarrayJobLabel, 0,
			west, restartEnableGridLabel);
		
		add(arrayJobLabel);
		// Section headers such as this one go back to panelMargin. This one is 2 * vDist = 16
		// pixels below the thread label.
		layout.putConstraint(north, arrayJobLabel, 2 * vDist,
			south, maxSubmitThreadsLabel);
		layout.putConstraint(west, arrayJobLabel, panelMargin,
			west, this);
		
		add(enableArrayJobCheckbox);
		// The checkbox's bottom is dist - 2 = 3 pixels below the header's bottom.
		layout.putConstraint(south, enableArrayJobCheckbox, dist - 2,
			south, arrayJobLabel);
		layout.putConstraint(west, enableArrayJobCheckbox,dist,
			east,arrayJobLabel);
		
		add(restartchunkNumJobsLabel);
		layout.putConstraint(south, restartchunkNumJobsLabel, 0,
			south, chunkNumJobsLabel);
		layout.putConstraint(west, restartchunkNumJobsLabel, 0,
			west, restartEnableGridLabel);
			
		add(chunkNumJobsLabel);
		layout.putConstraint(north, chunkNumJobsLabel, vDist,
			south, enableArrayJobCheckbox);
		layout.putConstraint(west, chunkNumJobsLabel, 0,
			west,nativeSpecLabel);
		
		add(chunkNumJobsTextField);
		layout.putConstraint(south, chunkNumJobsTextField, 5,
			south, chunkNumJobsLabel);
		layout.putConstraint(west, chunkNumJobsTextField, 5,
			east, chunkNumJobsLabel);
		
		add(chunkNumJobsDefaultLabel);
		layout.putConstraint(south, chunkNumJobsDefaultLabel, 0,
			south, chunkNumJobsLabel);
		layout.putConstraint(west, chunkNumJobsDefaultLabel, 5,
			east, chunkNumJobsTextField);

		add(restartchunkSizeLabel);
		layout.putConstraint(south, restartchunkSizeLabel, 0,
			south, chunkSizeLabel);
		layout.putConstraint(west, restartchunkSizeLabel, 0,
			west, restartEnableGridLabel);
		
		add(chunkSizeLabel);
		layout.putConstraint(north, chunkSizeLabel, 20,
                south, chunkNumJobsTextField);
		layout.putConstraint(west, chunkSizeLabel, 0,
			west,nativeSpecLabel);
		
		add(chunkSizeTextField);
		layout.putConstraint(south, chunkSizeTextField, 5,
			south, chunkSizeLabel);
		layout.putConstraint(west, chunkSizeTextField, 5,
			east, chunkSizeLabel);
		
		add(chunkSizeDefaultLabel);
		layout.putConstraint(south, chunkSizeDefaultLabel, 0,
			south, chunkSizeLabel);
		layout.putConstraint(west, chunkSizeDefaultLabel, 5,
			east, chunkSizeTextField);

		add(useFileStatWithTimeoutLabel);
		// Shares the chunk trigger row, 20 pixels right of its default label. The array job helper
		// enables and disables the file-stat timeout together with the chunk rows.
		layout.putConstraint(south, useFileStatWithTimeoutLabel, 0,
			south, chunkNumJobsLabel);
		layout.putConstraint(west, useFileStatWithTimeoutLabel, 20,
			east, chunkNumJobsDefaultLabel);

		add(useFileStatWithTimeoutSpinner);
		layout.putConstraint(south, useFileStatWithTimeoutSpinner, vDist,
			south, chunkNumJobsLabel);
		layout.putConstraint(west, useFileStatWithTimeoutSpinner, 5,
			east, useFileStatWithTimeoutLabel);
		
		add(useFileStatWithTimeoutDisabledLabel);
		layout.putConstraint(south, useFileStatWithTimeoutDisabledLabel, 0,
			south, chunkNumJobsLabel);
		layout.putConstraint(west, useFileStatWithTimeoutDisabledLabel, 5,
			east, useFileStatWithTimeoutSpinner);

		add(increaseChunkSizeCheckbox);
		layout.putConstraint(south, increaseChunkSizeCheckbox, 0,
			south, chunkSizeLabel);
		layout.putConstraint(west, increaseChunkSizeCheckbox,10,
			east,chunkSizeDefaultLabel);
		
		add(maxChunkSizeJobsLabel);
		// -dist + 2 = -3, so the label's bottom is 3 pixels above the checkbox's bottom.
		layout.putConstraint(south, maxChunkSizeJobsLabel, -dist + 2,
			south, increaseChunkSizeCheckbox);
		layout.putConstraint(west, maxChunkSizeJobsLabel,10,
			east, increaseChunkSizeCheckbox);
		
		add(maxChunkSizeJobsTextField);
		layout.putConstraint(south, maxChunkSizeJobsTextField, 5,
			south, maxChunkSizeJobsLabel);
		layout.putConstraint(west, maxChunkSizeJobsTextField, 5,
			east, maxChunkSizeJobsLabel);
		
		add(maxChunkSizeJobsDefaultLabel);
		layout.putConstraint(south, maxChunkSizeJobsDefaultLabel, 0,
			south, maxChunkSizeJobsLabel);
		layout.putConstraint(west, maxChunkSizeJobsDefaultLabel, 5,
			east, maxChunkSizeJobsTextField);

		add(restartpluginLabel);
		layout.putConstraint(south, restartpluginLabel, 0,
			south, pluginLabel);
		layout.putConstraint(west, restartpluginLabel, 0,
			west, restartEnableGridLabel);
		
		add(pluginLabel);
		// Placed 2 * vDist + 7 = 23 pixels below the maximum chunk field.
		layout.putConstraint(north, pluginLabel, 2 * vDist + 7,
			south, maxChunkSizeJobsTextField);
		layout.putConstraint(west, pluginLabel, panelMargin,
			west, this);
		
		add(pluginComboBox);
		layout.putConstraint(south, pluginComboBox, vDist - 1,
			south, pluginLabel);
		layout.putConstraint(west, pluginComboBox,dist * 2,
			east, pluginLabel);

		add(restartjarfilesLabel);
		layout.putConstraint(south, restartjarfilesLabel, 0,
			south, jarfilesLabel);
		layout.putConstraint(west, restartjarfilesLabel, 0,
			west, restartEnableGridLabel);
		
		add(jarfilesLabel);

		layout.putConstraint(north, jarfilesLabel, vDist,
			south, pluginComboBox);
		layout.putConstraint(west, jarfilesLabel, 0,
			west, nativeSpecLabel);
		
		add(jarfilesTextField);
		layoutCons1 = layout.getConstraints(jarfilesTextField);
		// The jar field's right edge meets the Class label's left edge, the label's right edge
		// meets the class field, and that field is pinned 30 pixels from the panel's right. As a
		// result the jar field takes the remaining width.
		layoutCons1.setConstraint("East", layout.getConstraint("West", jarfileClassLabel));

		layout.putConstraint(south, jarfilesTextField, 5,
			south, jarfilesLabel);
		layout.putConstraint(west, jarfilesTextField, dist,
			east, jarfilesLabel);
		
		add(jarfileClassLabel);
		layout.putConstraint(south, jarfileClassLabel, 0,
			south, jarfilesLabel);
		layout.putConstraint(east, jarfileClassLabel, 0,
			west, jarfileClassTextField);
		
		add(jarfileClassTextField);
		layout.putConstraint(south, jarfileClassTextField, dist,
			south, jarfileClassLabel);
		layout.putConstraint(east, jarfileClassTextField, -30,
			east, this);

		add(restartPluginRestartableLabel);
		layout.putConstraint(south, restartPluginRestartableLabel, 0,
                        south, pluginRestartableCheckbox);
		layout.putConstraint(west, restartPluginRestartableLabel, 0,
			west, restartEnableGridLabel);
		

		add(pluginRestartableCheckbox);
		// 2 * vDist - 3 = 13 pixels below the Class label, and left-aligned with the jar label.
		layout.putConstraint(north, pluginRestartableCheckbox, 2 * vDist - 3,
			south, jarfileClassLabel);
		layout.putConstraint(west, pluginRestartableCheckbox, 0,
			west, jarfilesLabel);
		
		add(pluginRestartablePortLabel);
		layout.putConstraint(north, pluginRestartablePortLabel, dist,
			north, pluginRestartableCheckbox);
		layout.putConstraint(west, pluginRestartablePortLabel,dist * 2,
			east, pluginRestartableCheckbox);
		
		add(pluginRestartablePortField);
		layout.putConstraint(south, pluginRestartablePortField, dist,
			south, pluginRestartablePortLabel);
		layout.putConstraint(west, pluginRestartablePortField,dist,
			east, pluginRestartablePortLabel);
		
		add(pluginRestartablePortDefaultLabel);
		layout.putConstraint(south, pluginRestartablePortDefaultLabel, 0,
			south, pluginRestartablePortLabel);
		layout.putConstraint(west, pluginRestartablePortDefaultLabel,dist,
			east, pluginRestartablePortField);
		
		add(pluginRestartableMemLabel);
		layout.putConstraint(south, pluginRestartableMemLabel, 0,
			south, pluginRestartablePortLabel);
		layout.putConstraint(west, pluginRestartableMemLabel,dist * 2,
			east, pluginRestartablePortDefaultLabel);

		add(pluginRestartableMemField);
		layout.putConstraint(south, pluginRestartableMemField, dist,
			south, pluginRestartableMemLabel);
		layout.putConstraint(west, pluginRestartableMemField,dist,
			east, pluginRestartableMemLabel);
		
		add(pluginRestartableMemDefaultLabel);
		layout.putConstraint(south, pluginRestartableMemDefaultLabel, 0,
			south, pluginRestartableMemLabel);
		layout.putConstraint(west, pluginRestartableMemDefaultLabel,dist,
			east, pluginRestartableMemField);
		
		add(pluginRestartableFileLabel);
		layout.putConstraint(south, pluginRestartableFileLabel, 0,
			south, pluginRestartableMemLabel);
		// Follows the empty memory default label, so the gap from the memory field is dist, plus
		// that label's width, plus dist * 2.
		layout.putConstraint(west, pluginRestartableFileLabel,dist * 2,
			east, pluginRestartableMemDefaultLabel);
		
		add(pluginRestartableFileField);
		layoutCons1 = layout.getConstraints(pluginRestartableFileField);
		// Stretches from its label to 30 pixels short of the panel's right edge. The default label
		// below is pinned to the same right edge, 2 pixels under the field.
		layoutCons1.setConstraint("East", Spring.sum(Spring.constant(-30), 
			layout.getConstraint("East",this)));

		layout.putConstraint(south, pluginRestartableFileField, dist,
			south, pluginRestartableFileLabel);
		layout.putConstraint(west, pluginRestartableFileField,dist,
			east, pluginRestartableFileLabel);
		
		add(pluginRestartableFileDefaultLabel);
		layoutCons1 = layout.getConstraints(pluginRestartableFileDefaultLabel);
		layoutCons1.setConstraint("East", Spring.sum(Spring.constant(-30), 
			layout.getConstraint("East",this)));
		layout.putConstraint(north, pluginRestartableFileDefaultLabel, 2,
			south, pluginRestartableFileField);
		
		add(pluginEnableMonitoredJobVerificationCheckbox);
		// Both checkboxes sit 2 * vDist - 4 = 12 pixels below the port label. The admin checkbox
		// is placed 5 pixels after the verification checkbox.
		layout.putConstraint(north, pluginEnableMonitoredJobVerificationCheckbox,
			2 * vDist - 4, south, pluginRestartablePortLabel);
                 layout.putConstraint(west, pluginEnableMonitoredJobVerificationCheckbox,0,
                        west,nativeSpecLabel);

		add(gridUserIsAdminCheckbox);
		layout.putConstraint(north, gridUserIsAdminCheckbox,
			2 * vDist - 4, south, pluginRestartablePortLabel);
                 layout.putConstraint(west, gridUserIsAdminCheckbox,5,
                        east, pluginEnableMonitoredJobVerificationCheckbox);
		

		add(gridAccountingLabel);
		layout.putConstraint(north, gridAccountingLabel, vDist, south, gridUserIsAdminCheckbox);
		layout.putConstraint(west, gridAccountingLabel, panelMargin, west, this);
	
		add(restartgridAcctURLLabel);
		layout.putConstraint(south, restartgridAcctURLLabel, 0,
			south, gridAcctURLLabel);
		layout.putConstraint(west, restartgridAcctURLLabel, 0,
			west, restartEnableGridLabel);
		
		add(gridAcctURLLabel);
		layout.putConstraint(north, gridAcctURLLabel, vDist - 4, south, gridAccountingLabel);
		// The URL label is right-aligned with the user label, which is right-aligned with the Grid
		// Accounting header, so both fields start at the same x. The rows chain downward: the URL
		// label sits under the header, and the user label under the URL field.
		layout.putConstraint(east, gridAcctURLLabel, 0, east, gridAcctUserLabel);
		add(gridAcctURLTextField);
		layoutCons1 = layout.getConstraints(gridAcctURLTextField);
		// The URL field ends where the password field ends, so it spans both the username and
		// password columns.
		layoutCons1.setConstraint("East", layout.getConstraint("East", gridAcctPassField));
		layout.putConstraint(south, gridAcctURLTextField, dist, south, gridAcctURLLabel);
		layout.putConstraint(west, gridAcctURLTextField, dist, east, gridAcctURLLabel);
		
		add(restartgridAcctUserLabel);
		layout.putConstraint(south, restartgridAcctUserLabel, 0,
			south, gridAcctUserLabel);
		layout.putConstraint(west, restartgridAcctUserLabel, 0,
			west, restartEnableGridLabel);
		
		add(gridAcctUserLabel);
		layout.putConstraint(north, gridAcctUserLabel, vDist - 4, south, gridAcctURLTextField);
		layout.putConstraint(east, gridAcctUserLabel, 0, east, gridAccountingLabel);
		add(gridAcctUserTextField);
		layout.putConstraint(south, gridAcctUserTextField, dist, south, gridAcctUserLabel);
		layout.putConstraint(west, gridAcctUserTextField, dist, east, gridAcctUserLabel);
		
		add(gridAcctPassLabel);
		layout.putConstraint(south, gridAcctPassLabel, 0, south, gridAcctUserLabel);
		// The password label is panelMargin = 20 pixels after the username field.
		layout.putConstraint(west, gridAcctPassLabel, panelMargin, east, gridAcctUserTextField);
		add(gridAcctPassField);
		layout.putConstraint(south, gridAcctPassField, dist, south, gridAcctPassLabel);
		layout.putConstraint(west, gridAcctPassField, dist, east, gridAcctPassLabel);
		// Validates the panel so that the new constraints are applied.
		this.validate();
	}
	
	/**
	 * Each listener turns the item event into a boolean and passes it to a helper or to
	 * setVisible. populateData and gridCheckBoxStateChanged also call the same helpers directly.
	 */
	private void initListeners() {
		enableGridCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				gridCheckBoxStateChanged(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		enableArrayJobCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				enableArrayJobCheckboxStateChanged(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		// Switching within the ButtonGroup raises a deselect on one button and a select on the
		// other. Both listeners set the same visibility, so either event order leaves the command
		// field and the spinner in opposite states.
		totalSlotsCommandButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				totalSlotsCmdTextField.setVisible(selected);
				totalSlotsNumberSpinner.setVisible(!selected);
			}
		});
		totalSlotsKnownButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean selected = e.getStateChange() == ItemEvent.SELECTED;
				totalSlotsCmdTextField.setVisible(!selected);
				totalSlotsNumberSpinner.setVisible(selected);
			}
		});
		increaseChunkSizeCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				increaseChunkSizeCheckboxStateChanged(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
		// Only SELECTED events are acted on. Changing the selection also raises a DESELECTED event
		// for the old entry, which would otherwise refill the fields twice.
		pluginComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					pluginComboBoxChanged();
				}
			}
		});
		pluginRestartableCheckbox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				pluginRestartableStateChanged(e.getStateChange() == ItemEvent.SELECTED);
			}
		});
	}
	
	/**
	 * Only stores the flag. pluginComboBoxChanged reads it on each call, but the restart icons
	 * keep the visibility chosen in initComponents.
	 */
	public void setIsServerTerminal(boolean b) {
		isServerTerminal = b;
	}

	/**
	 * Swaps the map reference only. The widgets keep showing the old values until populateData
	 * runs again, and savePreferences then writes into the new map.
	 */
	@Override
	public void setPreferences(Map<String, String> prefMap) {
		this.prefMap = prefMap;
	}
	
	/**
	 * Copies each stored value into its widget, then replays the state-change helpers so that
	 * enabling and visibility match the loaded checkboxes. It is declared final, so the call from
	 * the constructor always runs this body. A missing key leaves its checkbox unchecked, except
	 * for monitored job verification, which defaults to checked.
	 */
	@Override
	public final void populateData() {
		// parseBoolean gives false for null and for any text other than "true" in any case, so a
		// missing key leaves grid unchecked.
		boolean gridEnabled = Boolean.parseBoolean(prefMap.get(PreferencesConstants.KEY_GridEnabled));
		enableGridCheckbox.setSelected(gridEnabled);
		
		nativeSpecTextField.setText(prefMap.get(PreferencesConstants.KEY_GridEngineNativeSpecification));
		jobNamePrefixField.setText(prefMap.get(PreferencesConstants.KEY_GridJobNamePrefix));
		submissionQueueTextField.setText(prefMap.get(PreferencesConstants.KEY_GridSubmissionQueue));
		complexResourceTextField.setText(prefMap.get(PreferencesConstants.KEY_GridComplexResourceAttributes));
		gridMemoryReportCheckbox.setSelected(Boolean.parseBoolean(prefMap.get(PreferencesConstants.KEY_GridReportMemoryUsage)));
			
		// The allowed-variables key is read first. The disallowed key is consulted only when the
		// allowed key is absent or empty, and both absent gives an empty list at index 0.
		String vars = prefMap.get(PreferencesConstants.KEY_GridAllowedVariables);
		if(vars != null && vars.length() > 0) {
			gridVariablePolicyTextField.setText(vars);
			gridVariablePolicyComboBox.setSelectedIndex(0); // "Allow variables"
		} else {
			vars = prefMap.get(PreferencesConstants.KEY_GridDisallowedVariables);
			// A disallowed value that is present but empty still selects entry 1, with an empty
			// text field.
			if(vars != null) {
				gridVariablePolicyTextField.setText(vars);
				gridVariablePolicyComboBox.setSelectedIndex(1); // "Disallow variables"
			} else {  // Default
				gridVariablePolicyTextField.setText("");
				gridVariablePolicyComboBox.setSelectedIndex(0); // "Allow variables"
			}
		}
		gridVariablesPrefixTextField.setText(prefMap.get(PreferencesConstants.KEY_GridVariablesPrefix));
		
		// Integer.parseInt throws NumberFormatException on null or non-numeric text, so a missing
		// or bad value shows 1. For example, "4" shows 4 and "abc" shows 1.
		try {
			maxSubmitThreadsSpinner.setValue(Integer.parseInt(prefMap.get(PreferencesConstants.KEY_GridMaxSubmitThreads)));
		} catch (Exception e) {
			maxSubmitThreadsSpinner.setValue(1);
		}
		try {
			resubmissionLimitSpinner.setValue(Integer.parseInt(prefMap.get(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions)));
		} catch (Exception e) {
			// Same fallback pattern, so a missing limit shows 3.
			resubmissionLimitSpinner.setValue(3);
		}
		// A non-blank command wins: the command button is selected and any stored count is
		// ignored. Otherwise the count goes into the spinner, or 0 when it is missing or empty,
		// and the known button is selected.
		String totalSlotsCmd = prefMap.get(PreferencesConstants.KEY_GridTotalSlotsCmd);
		if (totalSlotsCmd != null && totalSlotsCmd.trim().length() > 0) {
                totalSlotsCommandButton.setSelected(true);
                totalSlotsCmdTextField.setText(totalSlotsCmd);
		} else {
                String totalSlotsNum = prefMap.get(PreferencesConstants.KEY_GridTotalSlots);
                if (totalSlotsNum != null && !totalSlotsNum.isEmpty()) {
                        totalSlotsNumberSpinner.setValue(Integer.valueOf(totalSlotsNum));
                } else {
                        totalSlotsNumberSpinner.setValue(0);
                }
                // Selecting the button fires its listener, which shows the spinner and hides the
                // command field.
                totalSlotsKnownButton.setSelected(true);
		}
		
		String s = prefMap.get(PreferencesConstants.KEY_GridUseArrayJobs);
		// Requires an exact lowercase match, so "TRUE" leaves this box unchecked, while the
		// parseBoolean checks above accept it.
		if (s != null && s.equals("true")) {
			enableArrayJobCheckbox.setSelected(true);
		} else {
			enableArrayJobCheckbox.setSelected(false);
		}
		s = prefMap.get(PreferencesConstants.KEY_GridArrayJobsDynamicIncrease);
		if (s != null && s.equals("true")) {
			increaseChunkSizeCheckbox.setSelected(true);
		} else {
			increaseChunkSizeCheckbox.setSelected(false);
		}

		chunkNumJobsTextField.setText(prefMap.get(PreferencesConstants.KEY_GridArrayJobsMinCardinality4Chunks));
		chunkSizeTextField.setText(prefMap.get(PreferencesConstants.KEY_GridArrayJobsChunkSize));
		maxChunkSizeJobsTextField.setText(prefMap.get(PreferencesConstants.KEY_GridArrayJobsMaxArraySize));
        
		// A missing key leaves the spinner at its previous value, which is 0 on first load.
		String num = prefMap.get(PreferencesConstants.KEY_GridUseFileStatWithTimeout);
		if (num != null) {
			useFileStatWithTimeoutSpinner.setValue(Integer.parseInt(num));
		}
		jarfilesTextField.setText(prefMap.get(PreferencesConstants.KEY_GridPluginJARFiles));
		jarfileClassTextField.setText(prefMap.get(PreferencesConstants.KEY_GridPluginClass));
		
		// The plugin entry is guessed from the lowercased class name. "jgdiplugin.JGDIPlugin"
		// contains "jgdi" and picks JGDI, "drmaaplugin.DRMAAPlugin" picks DRMAA, and any other or
		// empty class picks Customized.
		String jarClass = jarfileClassTextField.getText().toLowerCase();
		// If either field holds text, the combo box event below must not overwrite the loaded
		// values. If both are empty, the event may fill them from the chosen entry.
		if (jarfilesTextField.getText().trim().length() > 0 ||
			jarfileClassTextField.getText().trim().length() > 0) {
			updateComboBoxFields = false;
		}
		if (jarClass.contains("jgdi")) {
			pluginComboBox.setSelectedItem("JGDI");
		} else if (jarClass.contains("drmaa")) {
			pluginComboBox.setSelectedItem("DRMAA");
		} else {
			pluginComboBox.setSelectedItem("Customized");
		}
		
		pluginRestartableCheckbox.setSelected(Boolean.parseBoolean(prefMap.get(PreferencesConstants.KEY_GridPluginUseRestartableService)));
		pluginRestartablePortField.setText(prefMap.get(PreferencesConstants.KEY_GridPluginRestartableServicePort));
		pluginRestartableMemField.setText(prefMap.get(PreferencesConstants.KEY_GridPluginRestartableServiceMemory));
		pluginRestartableFileField.setText(prefMap.get(PreferencesConstants.KEY_GridPluginRestartableServiceFile));
		// Restored after the plugin fields are set, so later user choices in the combo box refill
		// the jar and class fields.
		updateComboBoxFields = true;

		// A missing key means checked. savePreferences keeps this by not writing "true" for a key
		// that is not yet present.
		if (!prefMap.containsKey(PreferencesConstants.KEY_GridEnableMonitoredJobVerification)) {
			pluginEnableMonitoredJobVerificationCheckbox.setSelected(true);
		} else {
			pluginEnableMonitoredJobVerificationCheckbox.setSelected(Boolean.parseBoolean(prefMap.get(PreferencesConstants.KEY_GridEnableMonitoredJobVerification)));
		}
		
		gridUserIsAdminCheckbox.setSelected(Boolean.parseBoolean(prefMap.get(PreferencesConstants.KEY_GridUserIsAdmin)));
		
		gridAcctURLTextField.setText(prefMap.get(PreferencesConstants.KEY_GridJobAccountingURL));
		gridAcctUserTextField.setText(prefMap.get(PreferencesConstants.KEY_GridJobAccountingUsername));
		gridAcctPassField.setText(prefMap.get(PreferencesConstants.KEY_GridJobAccountingPassword));
		
		// Change the enable state of components
		enableArrayJobCheckboxStateChanged(enableArrayJobCheckbox.isSelected());
		increaseChunkSizeCheckboxStateChanged(increaseChunkSizeCheckbox.isSelected());
		pluginRestartableStateChanged(pluginRestartableCheckbox.isSelected());
		// Must be last. Disabling components will call actionListener and will be overwritten.
		gridCheckBoxStateChanged(enableGridCheckbox.isSelected());
	}
	
	/**
	 * Checks entered data before saving.
	 * @return boolean True if data is good for saving, false otherwise.
	 */
	@Override
	public boolean preSavePreferences() {
		// The checks run only with grid enabled; a disabled grid always passes. Any failed check
		// shows a dialog and returns false, and nothing is written to the map here. The queue step
		// can change the native specification and slot command fields even when a later check then
		// fails.
		if (enableGridCheckbox.isSelected()) {
			// Check if grid variable policy is satisfied
			if (gridVariablePolicyTextField.getText().trim().length() > 0) {
				// Exactly one of allowed and disallowed gets the trimmed text, chosen by the combo
				// index, and the other stays null. The GridVariableChecker constructor is used
				// only for the exception it may throw, whose message is shown.
				String allowed = null, disallowed = null;
				if (gridVariablePolicyComboBox.getSelectedIndex() == 0) {
					allowed = gridVariablePolicyTextField.getText().trim();
				} else {
					disallowed = gridVariablePolicyTextField.getText().trim();
				}
				try {
					new GridVariableChecker(allowed, disallowed);
				} catch (Exception ex) {
					int option = JOptionPane.showConfirmDialog(
						this, ex.getMessage() + "\nWould you like to get help ?", 
						"Invalid Entry for Grid Variable Policy", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
					// OK_OPTION and YES_OPTION share the value 0, so answering Yes opens the help
					// page. Either answer refuses the save.
					if (option == JOptionPane.OK_OPTION) {
						NativeCalls.openBrowser(Constants.getHelpURLString("ServerConfigGridVariablePolicy")); 
					}
					return false;
				}
				// The token is matched with a space on each side, so the specification must
				// contain " _pgridvars " exactly.
				if (nativeSpecTextField.getText().contains(" _pgridvars ") == false) {
					int option = JOptionPane.showConfirmDialog(
					this, "You have set Grid Variable Policy but it will not be effective until\n" +
						"Grid Engine Native Specification doesn't contain value \"_pgridvars\".\n\n" +
						"By clicking \"OK\" you will disable the Grid Variable Policy\n\n" +
						"Click \"Cancel\" and insert \"_pgridvars\" wherever appropriate in field\n" + 
						"Grid Engine Native Specification to enable Grid Variable Policy.",
						"Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
					// Only Cancel refuses the save. OK, or closing the dialog, lets the checks go
					// on with the policy text unchanged.
					if (option == JOptionPane.CANCEL_OPTION)
						return false;
				}
			}
			
			// Check for given queue, replace queue name in specification with _pqueue 
			if (submissionQueueTextField.getText().trim().length() > 0) {
				// Every literal occurrence of the queue name in the native specification and in
				// the slot command is replaced by _pqueue. For example, queue "all.q" turns "-q
				// all.q -pe smp 2" into "-q _pqueue -pe smp 2".
				String queue = submissionQueueTextField.getText().trim();
				if (nativeSpecTextField.getText().contains(queue)) {
					String nativeSpec = nativeSpecTextField.getText().replace(queue, "_pqueue");
					nativeSpecTextField.setText(nativeSpec);
				}
				if (totalSlotsCmdTextField.getText().contains(queue)) {
					String totalSlotsCmd = totalSlotsCmdTextField.getText().replace(queue, "_pqueue");
					totalSlotsCmdTextField.setText(totalSlotsCmd);
				}
			}
		
			// The number checks apply only when array jobs are enabled, and the maximum chunk
			// field is checked only when gradual increase is on.
			// ServerConfigureFrame.checkNumberTextField decides each field, and any false result
			// aborts the save.
			if (enableArrayJobCheckbox.isSelected()) {
				// Check number textfields
				if (!ServerConfigureFrame.checkNumberTextField(chunkNumJobsTextField) || 
					!ServerConfigureFrame.checkNumberTextField(chunkSizeTextField) || 
					(increaseChunkSizeCheckbox.isSelected() && !ServerConfigureFrame.checkNumberTextField(maxChunkSizeJobsTextField))) {
					return false;
				}
				
				// Check number validity for chunk size
				if (increaseChunkSizeCheckbox.isSelected()) {
					try {
					// When both fields parse, a chunk size of 100 with a maximum of 50 shows the
					// error and focuses the chunk size field. A blank or non-numeric value throws
					// and skips the comparison.
					int initial = Integer.parseInt(chunkSizeTextField.getText().trim());
					int max = Integer.parseInt(maxChunkSizeJobsTextField.getText().trim());
					if (initial > max) {
						JOptionPane.showMessageDialog(this, 
							"Chunk size is greater than maximum chunk size", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
						chunkSizeTextField.requestFocus();  
						return false;
					}
					}	catch(Exception e){}  // Default value will be used
				}
			}
			
			// Jgdi textfields must have values
			if (jarfilesTextField.getText().trim().length() == 0) {
				// Jar files and a class are required whenever grid is on, whatever plugin entry is
				// chosen. The jar field is checked first and gets focus when empty.
				JOptionPane.showMessageDialog(this, 
					"Please specify jar file location", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
				jarfilesTextField.requestFocus();
				return false;
			} 
			if (jarfileClassTextField.getText().trim().length() == 0) {
				JOptionPane.showMessageDialog(this, 
					"Please specify class for grid  plugin", "Invalid Entry", JOptionPane.ERROR_MESSAGE);
				jarfileClassTextField.requestFocus();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes the form into prefMap, trimming most of the text. With grid off only the enabled flag
	 * changes, and every other grid key keeps its earlier value. Some keys are written only in
	 * certain states: the chunk keys when array jobs are on, the service settings when the
	 * restartable service is on, and the resubmission limit and verification flag under their own
	 * conditions.
	 */
	@Override
	public void savePreferences() {		
		if (!enableGridCheckbox.isSelected()) {
			prefMap.put(PreferencesConstants.KEY_GridEnabled, "false");
		} else {
			prefMap.put(PreferencesConstants.KEY_GridEnabled, "true");
		
			String nativeSpecification = nativeSpecTextField.getText().trim();
			// Removes the "_pmem " and "_pstack " tokens, each with its trailing space, after
			// trimming. For example, "_pmem _pstack -q _pqueue" becomes "-q _pqueue".
			nativeSpecification = nativeSpecification.replace("_pmem ", "");
			nativeSpecification = nativeSpecification.replace("_pstack ", "");
			// The queue and the three restartable service fields are stored as typed, without
			// trimming.
			prefMap.put(PreferencesConstants.KEY_GridSubmissionQueue, submissionQueueTextField.getText());
			prefMap.put(PreferencesConstants.KEY_GridEngineNativeSpecification, nativeSpecification);
			prefMap.put(PreferencesConstants.KEY_GridJobNamePrefix, jobNamePrefixField.getText());
			prefMap.put(PreferencesConstants.KEY_GridReportMemoryUsage, String.valueOf(gridMemoryReportCheckbox.isSelected()));
			prefMap.put(PreferencesConstants.KEY_GridComplexResourceAttributes, complexResourceTextField.getText().trim());
			
			// The policy text goes under the key that matches the combo entry, and the other key
			// is set to empty. For example, entry 1 with "PATH" stores an empty allowed list and
			// "PATH" as disallowed, which populateData reads back as entry 1.
			if (gridVariablePolicyComboBox.getSelectedIndex() == 0) { // "Allow variables"
				prefMap.put(PreferencesConstants.KEY_GridAllowedVariables, gridVariablePolicyTextField.getText().trim());
				prefMap.put(PreferencesConstants.KEY_GridDisallowedVariables, "");
			} else { // "Disallow variables"
				prefMap.put(PreferencesConstants.KEY_GridDisallowedVariables, gridVariablePolicyTextField.getText().trim());
				prefMap.put(PreferencesConstants.KEY_GridAllowedVariables, "");
			}
			prefMap.put(PreferencesConstants.KEY_GridVariablesPrefix, gridVariablesPrefixTextField.getText().trim());
			prefMap.put(PreferencesConstants.KEY_GridMaxSubmitThreads, String.valueOf(maxSubmitThreadsSpinner.getValue()));
			
			// The limit is written when it differs from the preference default, compared as
			// strings, or when a value is already stored. For example, with a default of "3", a
			// limit of 3 writes nothing unless the key is already present.
			String defLimit = Preferences.getPreferences().
				getPrefDefault(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions);
			// The spinner's model is built from int values and populateData sets Integer values,
			// so the cast to Integer holds.
			Integer limit = (Integer)resubmissionLimitSpinner.getValue();
			if (!defLimit.equals(String.valueOf(limit))) {
				prefMap.put(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions, String.valueOf(limit));
			} else if (prefMap.containsKey(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions)) {
				prefMap.put(PreferencesConstants.KEY_GridLimitNumErroredJobResubmissions, String.valueOf(limit));
			}
			// The key of the mode not chosen is set to empty, so populateData, which prefers a
			// non-blank command, restores the same mode.
			if (totalSlotsKnownButton.isSelected()) {
				prefMap.put(PreferencesConstants.KEY_GridTotalSlots, String.valueOf(totalSlotsNumberSpinner.getValue()));
				prefMap.put(PreferencesConstants.KEY_GridTotalSlotsCmd, "");			
			} else {
				prefMap.put(PreferencesConstants.KEY_GridTotalSlots, "");
				prefMap.put(PreferencesConstants.KEY_GridTotalSlotsCmd, totalSlotsCmdTextField.getText().trim());
			}
			prefMap.put(PreferencesConstants.KEY_GridUseArrayJobs, String.valueOf(enableArrayJobCheckbox.isSelected()));
			// With array jobs off, the chunk keys keep their stored values. The maximum size is
			// blanked when gradual increase is off.
			if (enableArrayJobCheckbox.isSelected()) {
				prefMap.put(PreferencesConstants.KEY_GridArrayJobsMinCardinality4Chunks, chunkNumJobsTextField.getText().trim());
				prefMap.put(PreferencesConstants.KEY_GridArrayJobsChunkSize, chunkSizeTextField.getText().trim());
				prefMap.put(PreferencesConstants.KEY_GridArrayJobsDynamicIncrease, String.valueOf(increaseChunkSizeCheckbox.isSelected()));
				if (increaseChunkSizeCheckbox.isSelected()) {
                    prefMap.put(PreferencesConstants.KEY_GridArrayJobsMaxArraySize, maxChunkSizeJobsTextField.getText().trim());
                } else {
                	prefMap.put(PreferencesConstants.KEY_GridArrayJobsMaxArraySize, "");
                }
            }
            // Written in every grid-enabled save, outside the array job branch, even though the
            // spinner is disabled while array jobs are off.
            prefMap.put(PreferencesConstants.KEY_GridUseFileStatWithTimeout, String.valueOf(
            	useFileStatWithTimeoutSpinner.getValue()));

            prefMap.put(PreferencesConstants.KEY_GridPluginJARFiles, jarfilesTextField.getText().trim());
            prefMap.put(PreferencesConstants.KEY_GridPluginClass, jarfileClassTextField.getText().trim());
            
            // Only save restartable service settings if the service is used
            prefMap.put(PreferencesConstants.KEY_GridPluginUseRestartableService, String.valueOf(pluginRestartableCheckbox.isSelected()));
            if (pluginRestartableCheckbox.isSelected()) {
                prefMap.put(PreferencesConstants.KEY_GridPluginRestartableServicePort, pluginRestartablePortField.getText());
                prefMap.put(PreferencesConstants.KEY_GridPluginRestartableServiceMemory, pluginRestartableMemField.getText());
                prefMap.put(PreferencesConstants.KEY_GridPluginRestartableServiceFile, pluginRestartableFileField.getText());
            }
            
            // The checked state is written only over an existing value, because populateData
            // treats a missing key as checked.
            if (!pluginEnableMonitoredJobVerificationCheckbox.isSelected()) {
				prefMap.put(PreferencesConstants.KEY_GridEnableMonitoredJobVerification, String.valueOf(pluginEnableMonitoredJobVerificationCheckbox.isSelected()));
            } else if (prefMap.containsKey(PreferencesConstants.KEY_GridEnableMonitoredJobVerification)) {
				prefMap.put(PreferencesConstants.KEY_GridEnableMonitoredJobVerification, "true");
            }
			prefMap.put(PreferencesConstants.KEY_GridUserIsAdmin, String.valueOf(gridUserIsAdminCheckbox.isSelected()));
			
			prefMap.put(PreferencesConstants.KEY_GridJobAccountingURL, gridAcctURLTextField.getText().trim());
			prefMap.put(PreferencesConstants.KEY_GridJobAccountingUsername, gridAcctUserTextField.getText().trim());
			// getPassword returns a char array, which is converted to a String for the map.
			prefMap.put(PreferencesConstants.KEY_GridJobAccountingPassword, 
				new String(gridAcctPassField.getPassword()));
		}
	}

	/**
	 * Returns the map field itself, so it holds whatever savePreferences has written into it.
	 */
	@Override
	public Map<String, String> getPreferences() {
		return prefMap;
	}
	
	/**
	 * Applies the master switch. Section headers are bold only while grid is on, and every grid
	 * widget is enabled or disabled together, including the widgets that the sub-options control.
	 */
	private void gridCheckBoxStateChanged(boolean selected) {
		if (selected) {
			arrayJobLabel.setText("<html><b>Array Job</b></html>");
			pluginLabel.setText("<html><b>Grid Plugin</b></html>");
			gridAccountingLabel.setText("<html><b>Grid Accounting</b></html>");
		} else {
			arrayJobLabel.setText("Array Job");
			pluginLabel.setText("Grid Plugin");
			gridAccountingLabel.setText("Grid Accounting");
		}
		nativeSpecLabel.setEnabled(selected);
		nativeSpecTextField.setEnabled(selected);
		jobNamePrefixLabel.setEnabled(selected);
		jobNamePrefixField.setEnabled(selected);
		submissionQueueLabel.setEnabled(selected);
		submissionQueueTextField.setEnabled(selected);
		complexResourceLabel.setEnabled(selected);
		complexResourceTextField.setEnabled(selected);
		gridMemoryReportCheckbox.setEnabled(selected);
		gridVariablePolicyLabel.setEnabled(selected);
		gridVariablePolicyComboBox.setEnabled(selected);
		gridVariablePolicyTextField.setEnabled(selected);
		gridVariablesPrefixLabel.setEnabled(selected);
		gridVariablesPrefixTextField.setEnabled(selected);
		maxSubmitThreadsLabel.setEnabled(selected);
		maxSubmitThreadsSpinner.setEnabled(selected);
		resubmissionLimitLabel.setEnabled(selected);
		resubmissionLimitSpinner.setEnabled(selected);
		totalSlotsPanel.setEnabled(selected);
		totalSlotsNumberSpinner.setEnabled(selected);
		totalSlotsCommandButton.setEnabled(selected);
		totalSlotsKnownButton.setEnabled(selected);
		totalSlotsCmdTextField.setEnabled(selected);
		arrayJobLabel.setEnabled(selected);
		enableArrayJobCheckbox.setEnabled(selected);
		chunkNumJobsLabel.setEnabled(selected);
		chunkNumJobsTextField.setEnabled(selected);
		chunkNumJobsDefaultLabel.setEnabled(selected);
		chunkSizeLabel.setEnabled(selected);
		chunkSizeTextField.setEnabled(selected);
		chunkSizeDefaultLabel.setEnabled(selected);
		useFileStatWithTimeoutLabel.setEnabled(selected);
		useFileStatWithTimeoutSpinner.setEnabled(selected);
		useFileStatWithTimeoutDisabledLabel.setEnabled(selected);
		increaseChunkSizeCheckbox.setEnabled(selected);
		// The maximum chunk widgets are enabled here even when hidden; only
		// increaseChunkSizeCheckboxStateChanged sets their visibility.
		maxChunkSizeJobsLabel.setEnabled(selected);
		maxChunkSizeJobsTextField.setEnabled(selected);
		maxChunkSizeJobsDefaultLabel.setEnabled(selected);
		pluginLabel.setEnabled(selected);
		pluginComboBox.setEnabled(selected);
		jarfilesLabel.setEnabled(selected);
		jarfilesTextField.setEnabled(selected);
		jarfileClassLabel.setEnabled(selected);
		jarfileClassTextField.setEnabled(selected);
        pluginEnableMonitoredJobVerificationCheckbox.setEnabled(selected);
        pluginRestartableCheckbox.setEnabled(selected);
        pluginRestartablePortLabel.setEnabled(selected);
        pluginRestartablePortField.setEnabled(selected);
        pluginRestartablePortDefaultLabel.setEnabled(selected);
        pluginRestartableMemLabel.setEnabled(selected);
        pluginRestartableMemField.setEnabled(selected);
        pluginRestartableMemDefaultLabel.setEnabled(selected);
        pluginRestartableFileLabel.setEnabled(selected);
        pluginRestartableFileField.setEnabled(selected);
        pluginRestartableFileDefaultLabel.setEnabled(selected);
        gridUserIsAdminCheckbox.setEnabled(selected);
        gridAccountingLabel.setEnabled(selected);
        gridAcctURLLabel.setEnabled(selected);
        gridAcctURLTextField.setEnabled(selected);
        gridAcctUserLabel.setEnabled(selected);
        gridAcctUserTextField.setEnabled(selected);
        gridAcctPassLabel.setEnabled(selected);
        gridAcctPassField.setEnabled(selected);
        if (selected) {  // Don't change the enable state if gird is disabled
			// Update the state of checkboxes again, because they can be disabled themselves
			// Disabled is passed on to child components
			enableArrayJobCheckboxStateChanged(enableArrayJobCheckbox.isSelected());
			increaseChunkSizeCheckboxStateChanged(increaseChunkSizeCheckbox.isSelected());
			pluginRestartableStateChanged(pluginRestartableCheckbox.isSelected());
		}
	}
	
	/** Disable the Array Job fields if checkbox is not selected, 
	 * enable them otherwise. 
	 */
	private void enableArrayJobCheckboxStateChanged(boolean selected) {
		// Returns early with grid off. This covers both the array checkbox event raised by
		// populateData and the direct call made before the grid helper, so neither can enable
		// widgets in a disabled section.
		if (!enableGridCheckbox.isSelected()) {
			return;
		}
		// Enables or disables the chunk rows and the file-stat timeout together with the array
		// checkbox.
		chunkNumJobsLabel.setEnabled(selected);
		chunkNumJobsDefaultLabel.setEnabled(selected);
		chunkNumJobsTextField.setEnabled(selected);
		chunkSizeLabel.setEnabled(selected);
		chunkSizeTextField.setEnabled(selected);
		chunkSizeDefaultLabel.setEnabled(selected);
		useFileStatWithTimeoutLabel.setEnabled(selected);
		useFileStatWithTimeoutSpinner.setEnabled(selected);
		useFileStatWithTimeoutDisabledLabel.setEnabled(selected);
		increaseChunkSizeCheckbox.setEnabled(selected);
		// Check if increasing chunk size is enabled
		if (selected) {
			// With array jobs on, the maximum chunk widgets follow the increase checkbox. With
			// array jobs off, they are disabled regardless of that checkbox.
			increaseChunkSizeCheckboxStateChanged(
				increaseChunkSizeCheckbox.isSelected());
		} else {
			maxChunkSizeJobsLabel.setEnabled(false);
			maxChunkSizeJobsTextField.setEnabled(false);
			maxChunkSizeJobsDefaultLabel.setEnabled(false);
		}
	}
	
	/** 
	 * Hide the maxChunkSizeJobs fields if checkbox is not selected, 
	 * show and enable them otherwise.
	 */
	private void increaseChunkSizeCheckboxStateChanged(boolean selected) {
		// Shows or hides the maximum chunk widgets with the checkbox and enables them when shown.
		// It never disables them; the array job and grid helpers do that.
		maxChunkSizeJobsLabel.setVisible(selected);
		maxChunkSizeJobsTextField.setVisible(selected);
		maxChunkSizeJobsDefaultLabel.setVisible(selected);
		if (selected) {
			maxChunkSizeJobsLabel.setEnabled(true);
			maxChunkSizeJobsTextField.setEnabled(true);
			maxChunkSizeJobsDefaultLabel.setEnabled(true);
		}
	}
	
	/**
	 * Changes the jar(s) and class specifications using a guess 
	 * in the plugin combo box.
	 */
	private void pluginComboBoxChanged() {
		// Skipped while populateData is loading the stored plugin fields.
		if (!updateComboBoxFields) {
			return;
		}
		// The selected entry is one of the three strings given to the combo box at creation.
		String selected = (String)pluginComboBox.getSelectedItem();
		// The default directory is the pipeline running path plus the lib and plugins folders,
		// joined with the platform separator and ending in one.
		String jardir = Constants.pipelineRunningPath() + File.separator + "lib" + File.separator + "plugins" + File.separator;
		// From a terminal, the directory is taken from the jar field instead: the first
		// comma-separated entry up to and including its last "/", or failing that its last "\".
		// For example, "dir/sub/A.jar, dir/sub/B.jar" gives "dir/sub/". A bare "A.jar" gives an
		// empty directory, and so does an empty field.
		if (isServerTerminal) {
			jardir = "";
		  // Use current value of textfields or relative path   
      String oldPath = this.jarfilesTextField.getText().trim();
      if (!oldPath.equals("")) {
        if (oldPath.contains(",")) {
          oldPath = oldPath.substring(0,oldPath.indexOf(",")).trim();
        }
        if (oldPath.contains("/")) {
          oldPath = oldPath.substring(0,oldPath.lastIndexOf("/")+1);
        } else if (oldPath.contains("\\")) {
          oldPath = oldPath.substring(0,oldPath.lastIndexOf("\\")+1);
        } else {
          oldPath = "";
        }
        jardir = oldPath;
      } 
    }
		
		// Each known entry writes two jar paths in the chosen directory, plus the plugin class.
		// Customized leaves only the directory and clears the class, so a class must be entered
		// before a grid-enabled save passes.
		if (selected.equalsIgnoreCase("JGDI")) {
			jarfilesTextField.setText(jardir + "JGDIPlugin.jar,"+jardir+"jgdi.jar"); // In lib\plugins folder
			jarfileClassTextField.setText("jgdiplugin.JGDIPlugin");
		} else if (selected.equalsIgnoreCase("DRMAA")) {
			jarfilesTextField.setText(jardir+"DRMAAPlugin.jar,"+jardir+"drmaa.jar");
			jarfileClassTextField.setText("drmaaplugin.DRMAAPlugin");
		} else {
			jarfilesTextField.setText(jardir);
			jarfileClassTextField.setText("");
		}
	}
	
	/** Enable restartable service fields only if checkbox is selected. */
	private void pluginRestartableStateChanged(boolean selected) {
        // Enables the port, memory and file widgets with the checkbox and ignores the grid state.
        // For that reason populateData runs the grid step last, and gridCheckBoxStateChanged calls
        // this helper only when turning grid on.
        pluginRestartablePortLabel.setEnabled(selected);
        pluginRestartablePortField.setEnabled(selected);
        pluginRestartablePortDefaultLabel.setEnabled(selected);
        pluginRestartableMemLabel.setEnabled(selected);
        pluginRestartableMemField.setEnabled(selected);
        pluginRestartableMemDefaultLabel.setEnabled(selected);
        pluginRestartableFileLabel.setEnabled(selected);
        pluginRestartableFileField.setEnabled(selected);
        pluginRestartableFileDefaultLabel.setEnabled(selected);
	}
	
}
