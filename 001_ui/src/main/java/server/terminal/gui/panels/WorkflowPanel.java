/*
 * Shows the server's workflow sessions in a table and lets the user reset, pause, resume, view or
 * download them. update() receives a list of SessionRAM, and populateData() turns each session
 * into a row of strings and buttons after filtering, state classification and totalling. Three
 * display modes (all workflows, running-only and full history) add and remove table columns;
 * displayState remembers the current column set so each mode change applies only the difference.
 * Row buttons act from their cell renderers when the clicked cell is painted as selected. Refresh
 * and mode changes ask GUITerminal for new data rather than redrawing directly.
 */
package server.terminal.gui.panels;

import entity.ram.SessionRAM;
import entity.ram.comparator.SessionComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import pipeline.Constants;

import server.terminal.gui.GUITerminal;
import server.terminal.gui.ServerUtilFrame;
import server.terminal.gui.actions.DownloadXMLAction;
import server.terminal.gui.actions.PauseAction;
import server.terminal.gui.actions.ResetAction;
import server.terminal.gui.actions.ResumeAction;
import server.terminal.gui.models.WorkflowModel;

import ui.gui.ComponentFactory;
import ui.gui.table.JTableButton;
import ui.gui.table.OSXTableCellRenderer;

import util.NativeCalls;
import util.TimeCalculator;

/**
 * setConnected is the overridden hook from TerminalPanelAdapter; the rest of the panel is driven
 * by update(), the header clicks and its own listeners.
 */
public class WorkflowPanel extends TerminalPanelAdapter {

	static final long serialVersionUID = 1L;

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	//  CONSTANTS
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	/** Parent ServerUtilFrame */
	private ServerUtilFrame serverUtilFrame;
	/** A simple String against which we can compare in the layout. */
	private final String west = "West";
	/** A simple String against which we can compare in the layout. */
	private final String east = "East";
	/** A simple String against which we can compare in the layout. */
	private final String north = "North";
	/** A simple String against which we can compare in the layout. */
	private final String south = "South";
	/** Margin around the panel */
	private final int panelMargin = 20;
	/** Horizontal distance between components */
	private final int dist = 5;
	/** Vertical distance between components */
	private final int vDist = 8;

	private String communicatorID;
	/**
	 * Holds the very list passed to update(); sortByColumn and populateData sort it in place, so
	 * the caller's list is reordered as well.
	 */
	private List<SessionRAM> sessions; // workflows to appear in the table

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	//  VARIABLES
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	/** Components on the panel */
	private JButton refreshButton;
	/**
	 * Together with workflowHistoryCheckbox this picks the display mode: running-only, full
	 * history, or all workflows when neither is ticked. Ticking one box unticks the other in the
	 * listeners.
	 */
	private JCheckBox runningOnlyCheckbox;
	private JCheckBox workflowHistoryCheckbox;

	/** Show Particular Field */
	private JLabel workflowIDLabel;
	private JLabel usernameLabel;
	private JLabel stateLabel;

	private JLabel filterLabel;

	/** Notify if any workflows have a problem */
	private JLabel workflowNoticesLabel;
	/**
	 * Shown and hidden together with workflowNoticesLabel by updateTitle and setConnected.
	 */
	private JLabel warningIconLabel;

	JTable workflowTable;
	private WorkflowModel model;
	private JScrollPane workflowTableScrollPane;
	/**
	 * Kept as references so populateData can remove these columns from the view and add them back
	 * later; removing a TableColumn from the column model leaves its data in WorkflowModel.
	 */
	private TableColumn endtimeColumn;
	private TableColumn durationColumn;
	private TableColumn stateColumn;
	private TableColumn viewColumn;
	private TableColumn resetColumn;
	/**
	 * Model columns 7 to 15: node and instance counts plus the Reset and Pause/Resume buttons. The
	 * view column (16) is kept apart so it can be re-appended last.
	 */
	private List<TableColumn> detailColumns;
	/**
	 * Must match the columns actually in the view, because populateData computes its add, remove
	 * and move steps relative to this value.
	 */
	private int displayState = DISPLAY_DEFAULT;
	public final static int DISPLAY_DEFAULT = 0;
	public final static int DISPLAY_RUNNING = 1;
	public final static int DISPLAY_HISTORY = 2;
	/**
	 * Minute precision. A time of 0 still formats (as the epoch in local time), which is why
	 * several branches in populateData replace the text with "-".
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private final static Logger logger = Logger.getLogger(WorkflowPanel.class.getName());

	private JLabel downloadLocationLabel;
	private JTextField downloadLocationTextField;
	private JTextField filterField;
	private JButton browseButton;
	private JFileChooser fileChooser;
	private FileDialog fileDialogOSX;

	private JLabel sessionIDLabel;
	private JTextField sessionIDTextField;
	private JLabel selectionLabel;
	private JButton resetMultiButton;
	private JButton pauseMultiButton;
	private JButton resumeMultiButton;

	// keep this track number of clicks for specific column
	int numClicks = 0;
	/**
	 * Model index of the last sorted header. numClicks counts clicks on it, and its parity picks
	 * the direction: odd keeps the comparator order, even reverses it.
	 */
	int colClicked = -1;
	/**
	 * The value -1 means no column sort is active. update() re-applies the column sort only when
	 * this is 0 or above.
	 */
	int sortIndex = -1;

	/** store all workflows that exceed RUNNING time */
	private Set<String> overtimeWorkflows = new HashSet<String>();
	// Workflows that need to be highlighted
	private boolean highlightOvertimeWorkflows = false;

	//For "Instances" button
	private int totalS = 0;
	/**
	 * Instance totals over the rows added by the last populateData call, shown in the table title.
	 * updateResetWorkflow subtracts a row's counts when that row is reset.
	 */
	private int totalB = 0;
	private int totalQ = 0;
	private int totalR = 0;
	private int totalC = 0;
	/**
	 * Counts sessions found in the last pass that have been running longer than LONG_RUNNING_DAYS;
	 * drives the warning label.
	 */
	private int numLongRunningWorkflows = 0;
	
	// remember the temp folder in the system
	private static String tmpDir = System.getProperty("java.io.tmpdir").trim();
	/**
	 * When true, rows offer View and write to the temp folder before opening the file. Otherwise
	 * they offer Download and use the path in the download location field, which is hidden in View
	 * mode.
	 */
	private static final boolean isJava6 = Constants.isJava6OrAbove();

	private static final int LONG_RUNNING_DAYS = 21;
	/**
	 * 21 days × 86,400,000 ms per day = 1,814,400,000 ms; the 24L makes the whole product a long.
	 */
	private static final long LONG_RUNNING_MILLS = LONG_RUNNING_DAYS * 24L * 60L * 60L * 1000L;
	/**
	 * Used when no header sort is active and for sortByColumn(-1).
	 */
	private static final Comparator<SessionRAM> DEFAULT_COMPARATOR = SessionComparator.BY_TIME_STARTED;

	/////////////////////////////////////////////////////////////////////////////////////////
	//
	//  CONSTRUCTOR
	//
	/////////////////////////////////////////////////////////////////////////////////////////
	/**
	 *  Constructor. Create a WorkflowPanel instance.
	 */
	public WorkflowPanel(ServerUtilFrame serverUtilFrame) {
		// Order matters: components must exist before initLayout adds them and before
		// initListeners attaches to them.
		this.serverUtilFrame = serverUtilFrame;
		initComponents();
		initLayout();
		initListeners();
	}


	private void initComponents() {
		// Starts as an empty list, so populateData has something to iterate before the first
		// update() call.
		if (sessions == null) 
			sessions = new LinkedList<SessionRAM>();
		model = new WorkflowModel();
		// The anonymous JTable subclass builds its own header so that clicks on it sort the rows.
		// The header listener reads workflowTable only when a click happens, by which time the
		// field has been assigned.
		workflowTable = new JTable(model) {
			static final long serialVersionUID = 1L;
			
			@Override protected JTableHeader createDefaultTableHeader() {
		        JTableHeader header = new JTableHeader(columnModel);
		        header.addMouseListener(new MouseAdapter(){
		        	@Override public void mouseClicked(MouseEvent event) {
		        		Point p = event.getPoint();
		                // index is the view position under the pointer and is used to edit that
		                // header's text. realIndex is the model column, which is what sortByColumn
		                // maps to a comparator.
		                int index = columnModel.getColumnIndexAtX(p.x);
		                int realIndex = columnModel.getColumn(index).getModelIndex();
		                TableColumnModel colModel = workflowTable.getColumnModel();
		                // remove icon from other columns
		                removeArrowIcon(colModel);
		                if (colClicked != realIndex) { // if other column
		                	numClicks = 0; // reset counter
		                	colClicked = realIndex;
		                }
		                numClicks++; // +1 for each time clicked
		                // cannot sort button or icon column
		                if (realIndex == 2 || realIndex == 14 || realIndex == 15 
		                		|| realIndex == 16) {
		                    return;
		                }
		                // Remembered so that update() re-applies this sort after each data
		                // refresh.
		                sortIndex = realIndex;
		                sortByColumn(realIndex);
		                String arrowIcon;
		                // add font icon support in Windows, Mac and Linux
		                if (Constants.isWindows) { // for Windows
			                // For example, the first click gives numClicks 1, so the up arrow
			                // shows and sortByColumn keeps ascending order. A second click gives
			                // 2, so the down arrow shows and the list is reversed.
			                if (numClicks % 2 == 0) { // down arrow
			                	arrowIcon = "v";
			                } else { // up arrow
			                	arrowIcon = "^";
			                }
		                } else { // for Mac and Linux
		                	if (numClicks % 2 == 0) { // down arrow
			                	arrowIcon = "\u25BD";
			                } else { // up arrow
			                	arrowIcon = "\u25B3";
			                }
		                }
		                // Appends the arrow to the current header text, for example "Username"
		                // becomes "Username  ^"; removeArrowIcon strips it on the next click.
		                String s = colModel.getColumn(index).getHeaderValue().toString();
		                // add double space to make icon shown clearer
		                colModel.getColumn(index).setHeaderValue(s + "  " + arrowIcon);
		                repaint();
		            }
		        });
		        return header;
		    }
		};
		// Widths are set by view index while the view still lists every model column in order, so
		// index i here is model column i. Column 17 is left unsized because it is removed from the
		// view below.
		workflowTable.getColumnModel().getColumn(0).setPreferredWidth(140);
		workflowTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		workflowTable.getColumnModel().getColumn(2).setPreferredWidth(80);
		workflowTable.getColumnModel().getColumn(3).setPreferredWidth(170);
		workflowTable.getColumnModel().getColumn(4).setPreferredWidth(170);
		workflowTable.getColumnModel().getColumn(5).setPreferredWidth(100);
		workflowTable.getColumnModel().getColumn(6).setPreferredWidth(170);
		workflowTable.getColumnModel().getColumn(7).setPreferredWidth(50 );
		workflowTable.getColumnModel().getColumn(8).setPreferredWidth(50 );
		workflowTable.getColumnModel().getColumn(9).setPreferredWidth(50);
		workflowTable.getColumnModel().getColumn(10).setPreferredWidth(50);
		workflowTable.getColumnModel().getColumn(11).setPreferredWidth(50);
		workflowTable.getColumnModel().getColumn(12).setPreferredWidth(50);
		workflowTable.getColumnModel().getColumn(13).setPreferredWidth(50);
		workflowTable.getColumnModel().getColumn(14).setPreferredWidth(80);//width of stop-reset button
		workflowTable.getColumnModel().getColumn(15).setPreferredWidth(85);//width of pause-resume button
		workflowTable.getColumnModel().getColumn(16).setPreferredWidth(85);//width of view button
		// These columns are captured before any removeColumn call, while view index still equals
		// model index.
		stateColumn = workflowTable.getColumnModel().getColumn(2);
		endtimeColumn = workflowTable.getColumnModel().getColumn(4);
		durationColumn = workflowTable.getColumnModel().getColumn(5);
		resetColumn = workflowTable.getColumnModel().getColumn(6);
		viewColumn = workflowTable.getColumnModel().getColumn(16);
		detailColumns = new LinkedList<TableColumn>();
		for (int i = 7; i < 16; i++) {
			detailColumns.add(workflowTable.getColumnModel().getColumn(i));
		}
		// With both row and column selection on, a cell counts as selected only when its row and
		// its column are both selected. The button renderers rely on this, so only the clicked
		// cell's button sees isSelected.
		workflowTable.setColumnSelectionAllowed(true);
		workflowTable.setRowSelectionAllowed(true);
		workflowTableScrollPane = new JScrollPane(workflowTable);
		workflowTableScrollPane.setBorder(BorderFactory.createTitledBorder("All Workflows"));
		workflowTableScrollPane.setBackground(this.getBackground());
		workflowTableScrollPane.setPreferredSize(new Dimension(1220, 500));


		// Set up customer renders for Table:
		TableCellRenderer leftJustifiedRenderer = null;
		TableCellRenderer centerJustifiedRenderer = null;
		TableCellRenderer rightJustifiedRenderer = null;
		// Left, centre and right renderers are built once and shared across columns. OSX uses
		// OSXTableCellRenderer, and other systems use DefaultTableCellRenderer.
		if (Constants.isOSX) {
			leftJustifiedRenderer = new OSXTableCellRenderer();
			OSXTableCellRenderer tcr = new OSXTableCellRenderer();
			tcr.setHorizontalAlignment(SwingConstants.CENTER);
			centerJustifiedRenderer = tcr;
			tcr = new OSXTableCellRenderer();
			tcr.setHorizontalAlignment(SwingConstants.RIGHT);
			rightJustifiedRenderer = tcr;

		} else {
			leftJustifiedRenderer = new DefaultTableCellRenderer();
			DefaultTableCellRenderer tcr = new DefaultTableCellRenderer();
			tcr.setHorizontalAlignment(SwingConstants.CENTER);
			centerJustifiedRenderer = tcr;
			tcr = new DefaultTableCellRenderer();
			tcr.setHorizontalAlignment(SwingConstants.RIGHT);
			rightJustifiedRenderer = tcr;
		}

		// TableColumnModel, which is used to set the renderers:
		TableColumnModel liveTCM = workflowTable.getColumnModel();

		// set renderers:
		if (Constants.isOSX) {
			// On OSX the ID column uses an OSXTableCellRenderer built with this panel. Elsewhere
			// WorkflowIDRenderer colours overtime rows through isWorkflowOvertime.
			OSXTableCellRenderer widr = new OSXTableCellRenderer(this);
			widr.setHorizontalAlignment(SwingConstants.RIGHT);
			liveTCM.getColumn(0).setCellRenderer(widr);
		} else {
			WorkflowIDRenderer widr = new WorkflowIDRenderer();
			widr.setHorizontalAlignment(SwingConstants.RIGHT);
			liveTCM.getColumn(0).setCellRenderer(widr);
		}
		liveTCM.getColumn(1).setCellRenderer(leftJustifiedRenderer);
		liveTCM.getColumn(2).setCellRenderer(centerJustifiedRenderer);
		liveTCM.getColumn(3).setCellRenderer(centerJustifiedRenderer);
		liveTCM.getColumn(4).setCellRenderer(centerJustifiedRenderer);
		liveTCM.getColumn(5).setCellRenderer(rightJustifiedRenderer);
		liveTCM.getColumn(6).setCellRenderer(centerJustifiedRenderer);
		liveTCM.getColumn(7).setCellRenderer(rightJustifiedRenderer);
		liveTCM.getColumn(8).setCellRenderer(rightJustifiedRenderer);
		liveTCM.getColumn(9).setCellRenderer(rightJustifiedRenderer);
		liveTCM.getColumn(10).setCellRenderer(rightJustifiedRenderer);
		liveTCM.getColumn(11).setCellRenderer(rightJustifiedRenderer);
		liveTCM.getColumn(12).setCellRenderer(rightJustifiedRenderer);
		liveTCM.getColumn(13).setCellRenderer(rightJustifiedRenderer);
		liveTCM.getColumn(14).setCellRenderer(new StopResetButtonCellRenderer());
		liveTCM.getColumn(15).setCellRenderer(new PauseResumeButtonCellRenderer());
		liveTCM.getColumn(16).setCellRenderer(new DownloadXMLButtonCellRenderer());

		// Customer Tool Tip for each Column Header
		JTableHeader header = workflowTable.getTableHeader();
		// Tooltips are keyed by TableColumn objects rather than positions, so each tooltip follows
		// its column when populateData moves or removes columns.
		ColumnHeaderToolTips tips = new ColumnHeaderToolTips();
		TableColumnModel columnModel = workflowTable.getColumnModel();
		tips.setToolTip(columnModel.getColumn(0), "Workflow ID / Session ID (partial)");
		tips.setToolTip(columnModel.getColumn(1), "Username who run the workflow");
		tips.setToolTip(columnModel.getColumn(2), "State of the workflow. [ Running / Stopped ]");
		tips.setToolTip(columnModel.getColumn(3), "Start time");
		tips.setToolTip(columnModel.getColumn(4), "End time");
		tips.setToolTip(columnModel.getColumn(5), "Duration (hr:min.sec)");
		tips.setToolTip(columnModel.getColumn(6), "Reset time");
		tips.setToolTip(columnModel.getColumn(7), "Number of total nodes");
		tips.setToolTip(columnModel.getColumn(8), "Number of total instances");
		tips.setToolTip(columnModel.getColumn(9), "Number of backlogged instances");
		tips.setToolTip(columnModel.getColumn(10), "Number of submitting instances");
		tips.setToolTip(columnModel.getColumn(11), "Number of queued instances");
		tips.setToolTip(columnModel.getColumn(12), "Number of running instances");
		tips.setToolTip(columnModel.getColumn(13), "Number of completed instances");
		tips.setToolTip(columnModel.getColumn(14), "Manually reset workflow");
		tips.setToolTip(columnModel.getColumn(15), "Manually pause/resume workflow");
		// Column 16 is the per-row View or Download button, matching the isJava6 choice in
		// populateData.
		if (isJava6) {
			tips.setToolTip(columnModel.getColumn(16), "View workflow");	
		} else {
			tips.setToolTip(columnModel.getColumn(16), "Download workflow");	
		}
		// add file separator at the end of tmpDir on demand
		if (!tmpDir.endsWith(File.separator)) {
			tmpDir += File.separator;
		}

		header.addMouseMotionListener(tips);

		// Column 17 (the full session ID) leaves only the view; the model still holds it for
		// model.getValueAt(row, 17) lookups in selection, actions and duplicate checks. Reset time
		// is shown only in history mode. After these two removals the view matches
		// DISPLAY_DEFAULT.
		workflowTable.getColumnModel().removeColumn(workflowTable.getColumnModel().getColumn(17));
		workflowTable.getColumnModel().removeColumn(resetColumn);

		// Buttons
		refreshButton = ComponentFactory.button("Refresh");
		runningOnlyCheckbox = new JCheckBox("Show running workflows only");
		// Because this starts ticked while displayState is DISPLAY_DEFAULT, the first populateData
		// call switches the columns to running-only.
		runningOnlyCheckbox.setSelected(true); // selected by default
		workflowHistoryCheckbox = new JCheckBox("Show full history");

		workflowNoticesLabel = ComponentFactory.label("");
		workflowNoticesLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		workflowNoticesLabel.setToolTipText("Show/hide highlight for individual workflows");
		ImageIcon warningIcon = new ImageIcon(getClass().getResource(
				"/ui/gui/graphics/icons/warning_icon.png"));
		warningIconLabel = new JLabel(warningIcon);
		// Hidden until updateTitle finds at least one long-running workflow.
		workflowNoticesLabel.setVisible(false);
		warningIconLabel.setVisible(false);

		filterLabel = ComponentFactory.label("Filter:");
		filterField = ComponentFactory.textfield(30);

		sessionIDLabel = ComponentFactory.label("Full session ID:");
		sessionIDTextField = ComponentFactory.textfield(50);
		// Read-only; filled by the selection listener with the full ID of a single selected row.
		sessionIDTextField.setEditable(false);

		selectionLabel = ComponentFactory.label("");
		Font f = selectionLabel.getFont();
		// ORs in BOLD so the font keeps any style it already had.
		selectionLabel.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
		resetMultiButton = ComponentFactory.button("Reset Selected Workflows");
		pauseMultiButton = ComponentFactory.button("Pause Selected Workflows");
		resumeMultiButton = ComponentFactory.button("Resume Selected Workflows");
		// The multi-selection label and buttons stay hidden until the selection listener sees two
		// or more selected rows.
		selectionLabel.setVisible(false);
		resetMultiButton.setVisible(false);
		pauseMultiButton.setVisible(false);
		resumeMultiButton.setVisible(false);

		downloadLocationLabel = ComponentFactory.label("Download location for workflows:");
		downloadLocationTextField = ComponentFactory.textfield(20);
		downloadLocationTextField.setMaximumSize(new Dimension(Short.MAX_VALUE, downloadLocationTextField
				.getPreferredSize().height));
		// A bare file name, which java.io.File resolves against the process working directory.
		downloadLocationTextField.setText("currentWorkflow.pipe");
		// hide the download location option when workflows are viewed directly
		browseButton = ComponentFactory.button("Browse");
		if (isJava6) {
			downloadLocationLabel.setVisible(false);
			downloadLocationTextField.setVisible(false);
			browseButton.setVisible(false);
		}

		// OSX uses the AWT FileDialog, which browseButtonAction switches into directory mode.
		// Other systems use a JFileChooser limited to directories.
		if (Constants.isOSX) {
			fileDialogOSX = new FileDialog(serverUtilFrame);
			fileDialogOSX.setMode(FileDialog.LOAD);
		} else {
			fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}
	}


	private void initLayout() {
		// Each putConstraint pins one edge of a component a fixed number of pixels from an edge of
		// another component or of the panel. Negative values move left or up.
		SpringLayout layout = new SpringLayout();
		setLayout(layout);

		add(workflowTableScrollPane);
		layout.putConstraint(north, workflowTableScrollPane, panelMargin, north, this);
		// The table and refresh button share a fixed 50 px left offset rather than a centring
		// spring.
		layout.putConstraint(west, workflowTableScrollPane, 50, west, this); // truly centers the table

		add(refreshButton);
		layout.putConstraint(north, refreshButton, dist, south, workflowTableScrollPane);
		layout.putConstraint(west, refreshButton, 50, west, this);

		add(runningOnlyCheckbox);
		layout.putConstraint(north, runningOnlyCheckbox, 0, north, refreshButton);
		layout.putConstraint(west, runningOnlyCheckbox, 25, east, refreshButton);

		add(workflowHistoryCheckbox);
		layout.putConstraint(south, workflowHistoryCheckbox, 0, south, runningOnlyCheckbox);
		layout.putConstraint(west, workflowHistoryCheckbox, 25, east, runningOnlyCheckbox);

		add(selectionLabel);
		// -3 raises the bold label slightly relative to the checkbox baseline.
		layout.putConstraint(south, selectionLabel, -3, south, workflowHistoryCheckbox);
		layout.putConstraint(west, selectionLabel, 40, east, workflowHistoryCheckbox);

		add(filterLabel);
		layout.putConstraint(north, filterLabel, 15, south, refreshButton);
		layout.putConstraint(west, filterLabel, 0, west, refreshButton);

		add(filterField);
		layout.putConstraint(south, filterField, 5, south, filterLabel);
		layout.putConstraint(west, filterField, dist * 2, east, filterLabel);

		add(sessionIDLabel);
		layout.putConstraint(south, sessionIDLabel, 0, south, filterLabel);
		layout.putConstraint(west, sessionIDLabel, dist * 10, east, filterField);

		add(resetMultiButton);
		layout.putConstraint(south, resetMultiButton, 0, south, filterLabel);
		// The bulk reset button sits 6 px left of selectionLabel, directly beneath it.
		layout.putConstraint(west, resetMultiButton, -6, west, selectionLabel);

		add(pauseMultiButton);
		layout.putConstraint(south, pauseMultiButton, 0, south, resetMultiButton);
		// The pause and resume buttons take the same spot; the selection listener makes at most
		// one of them visible.
		layout.putConstraint(west, pauseMultiButton, 5 * dist, east, resetMultiButton);

		add(resumeMultiButton);
		layout.putConstraint(south, resumeMultiButton, 0, south, resetMultiButton);
		layout.putConstraint(west, resumeMultiButton, 5 * dist, east, resetMultiButton);

		add(sessionIDTextField);
		layout.putConstraint(south, sessionIDTextField, 5, south, sessionIDLabel);
		layout.putConstraint(west, sessionIDTextField, dist * 2, east, sessionIDLabel);

		add(warningIconLabel);
		layout.putConstraint(north, warningIconLabel, vDist, south, filterField);
		layout.putConstraint(west, warningIconLabel, 0, west, filterLabel);

		add(workflowNoticesLabel);
		layout.putConstraint(south, workflowNoticesLabel, 0, south, warningIconLabel);
		layout.putConstraint(west, workflowNoticesLabel, dist, east, warningIconLabel);

		add(downloadLocationLabel);
		layout.putConstraint(north, downloadLocationLabel, 15, south, workflowTableScrollPane);
		// The download controls use fixed x offsets (640, 865, 1125 px) from the panel's left
		// edge, so they do not follow the other components.
		layout.putConstraint(west, downloadLocationLabel, 640, west, this);

		add(downloadLocationTextField);
		layout.putConstraint(north, downloadLocationTextField, 10, south, workflowTableScrollPane);
		layout.putConstraint(west, downloadLocationTextField, 865, west, this);

		add(browseButton);
		layout.putConstraint(north, browseButton, 5, south, workflowTableScrollPane);
		layout.putConstraint(west, browseButton, 1125, west, this);
		// Lays out the SpringLayout constraints now, rather than on first display.
		this.validate();
	}


	/**
	 * Initialize listeners for this component.
	 */
	private void initListeners() {

		//This makes sure the entire row is selected
		ListSelectionModel cellSelectionModel = workflowTable.getSelectionModel();
		// Multiple intervals allow Ctrl and Shift selection, which is what brings up the bulk
		// buttons.
		cellSelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		cellSelectionModel.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Selected view rows are used directly as model rows. No row sorter is installed,
				// so the two indices coincide.
				int[] selectedRows = workflowTable.getSelectedRows();
				// Each change first restores the single-row layout and then branches on how many
				// rows are selected.
				sessionIDLabel.setVisible(true);
				sessionIDTextField.setVisible(true);
				selectionLabel.setVisible(false);
				resetMultiButton.setVisible(false);
				pauseMultiButton.setVisible(false);
				resumeMultiButton.setVisible(false);
				if (selectedRows == null || selectedRows.length == 0) {
					sessionIDTextField.setText("");
				} else if (selectedRows.length == 1) {
					int selectedRow = selectedRows[0];
					// Guards against a selection event that arrives while the model is empty or
					// after rows have been removed.
					if ((model.getRowCount() == 0) || (selectedRow == -1)) {
						sessionIDTextField.setText("");
					} else {
						if (selectedRow < model.getRowCount()) {
							// Column 0 shows only the short key, so the full ID is read from
							// hidden column 17.
							sessionIDTextField.setText((String) model.getValueAt(selectedRow, 17));
						}
					}
				} else {
					// Counts enabled Pause and Resume buttons in column 15. For example, with
					// three rows selected, two Running and one Stopped, numpausable is 2, not 3,
					// so only the reset button is offered.
					int numpausable = 0;
					int numresumable = 0;
					for (int row : selectedRows) {
						JButton button = (JButton) model.getValueAt(row, 15);
						if (button.isEnabled()) {
							if (button.getText().equals("Resume")) {
								numresumable++;
							} else if (button.getText().equals("Pause")) {
								numpausable++;
							}
						} 
					}
					sessionIDLabel.setVisible(false);
					sessionIDTextField.setVisible(false);
					selectionLabel.setVisible(true);
					resetMultiButton.setVisible(true);
					if (numpausable == selectedRows.length) {
						pauseMultiButton.setVisible(true);
					} else if (numresumable == selectedRows.length) {
						resumeMultiButton.setVisible(true);
					}
					selectionLabel.setText(selectedRows.length + " workflows selected.");
				}
			}
		});

		// Toggles highlighting. fireTableDataChanged makes the table repaint every row, so the ID
		// renderer re-checks isWorkflowOvertime.
		workflowNoticesLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// switch the status from unselected to selected or vice versa
				highlightOvertimeWorkflows = !highlightOvertimeWorkflows;
				// fire layout event to adjust color i.e. highlight or not-highlight
				model.fireTableDataChanged();
			}

		});


		// Listener for Refresh button
		refreshButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refreshButtonAction();
			}
		});


		// Ticking running-only unticks history, and the reverse holds below. Unticking either box
		// leaves both clear, which selects the all-workflows mode.
		runningOnlyCheckbox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (runningOnlyCheckbox.isSelected()) {
					workflowHistoryCheckbox.setSelected(false);
				}
				refreshButtonAction();
			}
		});

		workflowHistoryCheckbox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (workflowHistoryCheckbox.isSelected()) {
					runningOnlyCheckbox.setSelected(false);
				}
				refreshButtonAction();
			}
		});

		browseButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				browseButtonAction();
			}
		});

		resetMultiButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				resetButtonAction();
			}
		});

		pauseMultiButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				pauseButtonAction();
			}
		});
		
		resumeMultiButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				resumeButtonAction();
			}
		});
		
		// Enter only requests fresh data. The filter text itself is applied in populateData, which
		// refreshButtonAction does not call directly.
		filterField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent arg0) {
				if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {
					refreshButtonAction();
				}
			}
		});
	}

	/**
	 * @param col_index index of the column to sort by
	 */
	public void sortByColumn(int col_index) {
		// Maps a model column to a SessionComparator, sorts the shared list, then rebuilds the
		// rows in that order. The state column and the button columns return early and leave the
		// rows untouched; -1 restores the start-time order.
		Comparator<SessionRAM> comparator = DEFAULT_COMPARATOR;
		if (col_index == -1) {// just load the table in default sort way
			comparator = DEFAULT_COMPARATOR;
		} else {
			// init comparator base on column index
			if (col_index == 0) { // session ID
				comparator = SessionComparator.BY_SESSION_ID;
			}
			else if (col_index == 1) { // Username
				comparator = SessionComparator.BY_USERNAME;
			}
			else if (col_index == 2) { // state button, cannot sort
				return;
			}
			else if (col_index == 3) { // started time
				comparator = SessionComparator.BY_TIME_STARTED;
			}
			else if (col_index == 4) { // completed time
				comparator = SessionComparator.BY_TIME_COMPLETED;
			}
			else if (col_index == 5) { // durations
				comparator = SessionComparator.BY_DURATION;
			}
			else if (col_index == 6) { // reset time
				comparator = SessionComparator.BY_TIME_RESET;
			}
			else if (col_index == 7) { // nodes
				comparator = SessionComparator.BY_NUM_NODES;
			}
			else if (col_index == 8) { // total instances
				comparator = SessionComparator.BY_NUM_INSTANCES;
			}
			else if (col_index == 9) { // backlog
				comparator = SessionComparator.BY_NUM_BACKLOGGED_INSTANCES;
			}
			else if (col_index == 10) { // submitting
				comparator = SessionComparator.BY_NUM_SUBMITTING_INSTANCES;
			}
			else if (col_index == 11) { // queued
				comparator = SessionComparator.BY_NUM_QUEUED_INSTANCES;
			}
			else if (col_index == 12) { // running
				comparator = SessionComparator.BY_NUM_RUNNING_INSTANCES;
			}
			else if (col_index == 13) { // completed
				comparator = SessionComparator.BY_NUM_COMPLETED_INSTANCES;
			}
			else { // for button column, just return without any operation
				return;
			}
		}

		// sort sessions
		Collections.sort(sessions, comparator);
		// sort descending
		if (numClicks % 2 == 0) {
			Collections.reverse(sessions);
		}

		// Rows must be cleared first, because populateData skips sessions already in the table and
		// would otherwise keep the old order.
		model.clearAllRows();
		boolean doDefaultSort = false; // keep the order just applied
		populateData(doDefaultSort);
	}

	/**
	 * Remove the sort arrow icons from all column headers.
	 * @param colModel
	 */
	final void removeArrowIcon(TableColumnModel colModel) {
		// Windows example: "Username  v" ends with " v", so the last character is dropped and
		// "Username  " is trimmed to "Username". Other systems remove both triangle characters
		// wherever they appear.
		for (int i = 0; i < colModel.getColumnCount(); i++) {
			String s = colModel.getColumn(i).getHeaderValue().toString();
			if (Constants.isWindows) {
				if (s.endsWith(" v") || s.endsWith(" ^")) {
					s = s.substring(0, s.length() - 1).trim();	
				}
			} else {
				s = s.replaceAll("\u25BD", "").trim();
				s = s.replaceAll("\u25B3", "").trim();
			}
			colModel.getColumn(i).setHeaderValue(s);
		}
	}

	/**
	 * Populate the table with the current Session objects.
	 */
	public void populateData( boolean doDefaultSort ) {
		// The totals accumulate per added row, so they start from zero on every pass.
		totalS = 0;
		totalB = 0;
		totalQ = 0;
		totalR = 0;
		totalC = 0;
		numLongRunningWorkflows = 0;

		// A session started before this instant counts as long-running if it has no completed
		// time.
		long cutOffTime = System.currentTimeMillis() - LONG_RUNNING_MILLS;
		TableColumnModel tcm = workflowTable.getColumnModel();

		// adjust the visible columns to the selected display mode
		if (runningOnlyCheckbox.isSelected()) {
			if (displayState == DISPLAY_DEFAULT) {
				tcm.removeColumn(endtimeColumn);
				tcm.removeColumn(durationColumn);
			} else if (displayState == DISPLAY_HISTORY) {
				tcm.removeColumn(endtimeColumn);
				tcm.removeColumn(durationColumn);
				tcm.removeColumn(resetColumn);
				tcm.addColumn(stateColumn);
				tcm.removeColumn(viewColumn);
				for(TableColumn tc : detailColumns) {
					tcm.addColumn(tc);
				}
				tcm.addColumn(viewColumn);
				// After the re-adds, state sits at position 3 (after ID, user and start); this
				// moves it to position 2.
				tcm.moveColumn(3, 2);
			}
			displayState = DISPLAY_RUNNING;
		} else if (workflowHistoryCheckbox.isSelected()) {
			if (displayState == DISPLAY_DEFAULT) {
				tcm.removeColumn(stateColumn);
				for(TableColumn tc : detailColumns){
					tcm.removeColumn(tc);
				}
				tcm.addColumn(resetColumn);
				// The reset column is appended after view at position 6 and then moved in front of
				// it, giving ID, user, start, end, duration, reset, view.
				tcm.moveColumn(6, 5); //"reset"
			} else if (displayState == DISPLAY_RUNNING) {
				tcm.addColumn(endtimeColumn);
				tcm.addColumn(durationColumn);
				tcm.addColumn(resetColumn);
				// The three appended columns land at positions 14, 15 and 16; each move slides one
				// into place, so the order becomes ID, user, state, start, end, duration, reset,
				// and so on. State and the detail columns are then removed, giving the same layout
				// as the default-to-history path.
				tcm.moveColumn(14, 4);
				tcm.moveColumn(15, 5);
				tcm.moveColumn(16, 6);
				tcm.removeColumn(stateColumn);
				for(TableColumn tc : detailColumns) {
					tcm.removeColumn(tc);
				}
			}
			displayState = DISPLAY_HISTORY;
		} else if(!runningOnlyCheckbox.isSelected() && !workflowHistoryCheckbox.isSelected()) {
			if (displayState == DISPLAY_RUNNING) {
				tcm.addColumn(endtimeColumn);
				tcm.addColumn(durationColumn);
				tcm.moveColumn(14, 4);
				tcm.moveColumn(15, 5);
			} else if (displayState == DISPLAY_HISTORY) {
				tcm.removeColumn(viewColumn);
				tcm.removeColumn(resetColumn);
				tcm.addColumn(stateColumn);
				for(TableColumn tc : detailColumns) {
					tcm.addColumn(tc);
				}
				tcm.addColumn(viewColumn);
				// State was appended after ID, user, start, end and duration at position 5; this
				// moves it to position 2.
				tcm.moveColumn(5, 2);
			}
			displayState = DISPLAY_DEFAULT;
		}

		// default comparator is to sort by time started
		if (doDefaultSort) {
			Collections.sort(sessions, DEFAULT_COMPARATOR);
		}
		// clear overtimeWorkflows before each loading
		overtimeWorkflows.clear();
		// Rows are about to change, so any selected index would otherwise point at a different
		// session.
		workflowTable.clearSelection();
		for (SessionRAM session : sessions) {
			String sessionId = session.getId();
			String sessionKeyShort = sessionId;
			// Example: an ID of "abc-123-xyz" shows as "xyz". An ID with no dash is shown whole.
			if (sessionKeyShort.contains("-")) {
				// show only the part after the last dash
				sessionKeyShort = sessionId.substring(sessionId.lastIndexOf("-") + 1);
			}

			// Both times are formatted before the state tests; the filter below matches these
			// formatted texts even for rows whose end time is later replaced with "-".
			String startTime = simpleDateFormat.format(session.getTime_started());
			String endTime = simpleDateFormat.format(session.getTime_completed());
			String resetTime = "-";
			// A reset time of 0 means never reset and shows as "-".
			if (session.getTime_reset() > 0L) {
				resetTime = simpleDateFormat.format(session.getTime_reset());
			}
			String duration = "-";
			// Duration is computed only for sessions with a completed time. For example, started
			// 1,000,000 and completed 4,600,000 passes 3,600,000 ms to getDurationSimple.
			if (session.getTime_completed() > 0L) {
				duration = TimeCalculator.getDurationSimple(session.getTime_completed() 
						- session.getTime_started());
			}
			String state = "";
			String numNodes = String.valueOf(session.getNumNodes());
			String numInstances = String.valueOf(session.getNumInstances());
			String numSubmittingInstances = String.valueOf(session.getNumSubmittingInstances());
			String numBackloggedInstances = String.valueOf(session.getNumBackloggedInstances());
			String numQueuedInstances = String.valueOf(session.getNumQueuedInstances());
			String numRunningInstances = String.valueOf(session.getNumRunningInstances());
			String numCompletedInstances = String.valueOf(session.getNumCompletedInstances());

			// Filtering
			String filter = filterField.getText();
			if (filter.length() > 0 &&
					!numNodes.contains(filter) &&
					!numInstances.contains(filter) &&
					!numBackloggedInstances.contains(filter) &&
					!numSubmittingInstances.contains(filter) &&
					!numQueuedInstances.contains(filter) &&
					!numRunningInstances.contains(filter) &&
					!numCompletedInstances.contains(filter) &&
					!sessionId.contains(filter) &&

					!startTime.contains(filter) &&
					!endTime.contains(filter) &&
					!session.getUsername().contains(filter))
				continue;
			
			String downloadButtonName;
			String filepath;
			// View mode writes each session to its own temp file named after its short key, for
			// example tmpDir + "xyz.pipe".
			if (isJava6) {
				downloadButtonName = "View";
				filepath = tmpDir + sessionKeyShort + ".pipe";
			} else {
				downloadButtonName = "Download";
				filepath = downloadLocationTextField.getText();
			}
			
			JTableButton downloadButton = new JTableButton(downloadButtonName);
			// The session ID and path are fixed when the row is built; in Download mode this is
			// the field text at that moment.
			downloadButton.addActionListener(new DownloadXMLAction(session.getId(), filepath));
			// Every row starts with a Reset button and a disabled Pause button; the state branches
			// below replace or enable them.
			JTableButton button = new JTableButton("Reset");
			JTableButton button2 = new JTableButton("Pause");
			button2.setEnabled(false);

			// The order of these tests matters. Backlogged wins over the times. Then completed >=
			// started means Stopped, which also holds when both are 0. Then completed 0 means
			// Running unless paused (a pause leaves completed 0). For example, started 1000 and
			// completed 0 is Running, while started 3000 and completed 2000 is Paused or Stopped*.
			// In running-only mode every state but Running is skipped.
			if (session.isBacklogged()) {
				// Backlogged sessions have no meaningful times, so both are shown as "-".
				if (runningOnlyCheckbox.isSelected())
					continue;
				state = "Backlogged";
				startTime = "-";
				endTime = "-";
			} else if (session.getTime_started() <= session.getTime_completed()) { // stopped
				if (runningOnlyCheckbox.isSelected())
					continue;
				button = new JTableButton("Reset");
				state = "Stopped";
			} else if (session.getTime_completed() == 0L && !session.isPaused()) { // completed 0 - running
				// Only Running rows get an enabled Pause button.
				state = "Running";
				button2.setEnabled(true);
				endTime = "-";
			} else if (session.isPaused()) {
				if (runningOnlyCheckbox.isSelected())
					continue;
				button = new JTableButton("Reset");
				button2 = new JTableButton("Resume");
				button2.setEnabled(true);
				state = "Paused";
				// For a paused session the end-time column shows when it was paused.
				endTime = simpleDateFormat.format(session.getTime_paused());
			} else { //started > completed
				if (runningOnlyCheckbox.isSelected())
					continue;
				button = new JTableButton("Reset");
				state = "Stopped*";
			}

			// skip sessions already present in the table
			boolean exists = false;
			for (int i = 0; i < model.getRowCount(); i++) {
				if (sessionId.equals(model.getValueAt(i, 17))) {
					exists = true;
				}
			}
			if (!exists) {
				// Element order must match the model columns used by index elsewhere: 2 state, 9
				// to 13 instance counts, 15 the pause/resume button, 17 the full ID. Reordering
				// would break those lookups.
				Object[] row = {
						// enclose sessionKey with spaces to make it wider
						sessionKeyShort + " ",
						// enclose name and date-time with spaces to make the columns wider
						" " + session.getUsername(),
						state,
						// enclose date-time with spaces to make the columns wider
						" " + startTime + " ",
						" " + endTime + " ",
						duration,
						resetTime,

						numNodes,
						numInstances,
						numBackloggedInstances,
						numSubmittingInstances,
						numQueuedInstances,
						numRunningInstances,
						numCompletedInstances,

						button,
						button2,
						downloadButton,

						sessionId // will be cut off from table since there is no header title for it
				};

				// Only rows actually added count toward the totals. The strings come from
				// String.valueOf of numbers, so parseInt reads them back.
				totalS += Integer.parseInt(numSubmittingInstances);
				totalB += Integer.parseInt(numBackloggedInstances);
				totalQ += Integer.parseInt(numQueuedInstances);
				totalR += Integer.parseInt(numRunningInstances);
				totalC += Integer.parseInt(numCompletedInstances);
				model.addRow(row);
			}

			// check if this workflow is running more than 21 days
			if (session.getTime_completed() == 0L && // running
					session.getTime_started() > 0 && // start time is stored
					session.getTime_started() < cutOffTime) { // running more than N days
				overtimeWorkflows.add(sessionKeyShort);
				numLongRunningWorkflows++;
			}
		}
		updateTitle();

	}

	/**
	 * Rewrites the title of the scroll pane's TitledBorder with the row count and totals; the
	 * history title leaves out Completed. It also shows or hides the long-running warning, which
	 * never appears in history mode.
	 */
	private void updateTitle() {
		TitledBorder border = (TitledBorder) workflowTableScrollPane.getBorder();
		if (runningOnlyCheckbox.isSelected()) {
			border.setTitle(" Running Workflows  ( " + model.getRowCount() + " )" +
					"     Total Instances ( " +
					" Backlogged: " + totalB +
					" Submitting: " + totalS +
					" Queued: " + totalQ +
					" Running: " + totalR +
					" Completed: " + totalC +
					" )" + "        Updated: " + new Date() + " ");
		}
		else if (workflowHistoryCheckbox.isSelected()) {
			border.setTitle(" Workflow History  ( " + model.getRowCount() + " )" +
					"     Total Instances ( " +
					" Backlogged: " + totalB +
					" Submitting: " + totalS +
					" Queued: " + totalQ +
					" Running: " + totalR +
					" )" + "        Updated: " + new Date() + " ");

		} else {
			border.setTitle(" All Workflows" + "  ( " + model.getRowCount() + " )" +
					"      Updated: " + new Date() + " ");
		}
		
		if (numLongRunningWorkflows > 0 && !workflowHistoryCheckbox.isSelected()) {
			String workflowStr = "workflow has";
			
			// Example: 1 gives "1 workflow has been running...", and 3 gives "3 workflows have
			// been running...".
			if (numLongRunningWorkflows > 1) {
				workflowStr = "workflows have";
			}
			workflowNoticesLabel.setText(numLongRunningWorkflows + " " + workflowStr 
					+ " been running for more than " + LONG_RUNNING_DAYS + " days.");
			workflowNoticesLabel.setVisible(true);
			warningIconLabel.setVisible(true);
			
		} else {
			workflowNoticesLabel.setVisible(false);
			warningIconLabel.setVisible(false);
		}
	}


	/**
	 *  We use this to update the panel with Session information
	 *  received from the Master.
	 *  <p>
	 *  All rows are cleared first so we don't show duplicates
	 *  on the table.
	 *
	 */
	public void update(List<SessionRAM> sessions) {
		// The list object is kept, not copied, and later sorts reorder it.
		this.sessions = sessions;

		model.clearAllRows();
		// With a header sort active, sortByColumn rebuilds the rows in that order; otherwise
		// populateData re-sorts by start time.
		if (sortIndex >= 0) { // need to keep sorting base on current column
			sortByColumn(sortIndex);
		} else { // just refresh data, boolean flag is true to resort by start time
			populateData(true);
		}
		repaint();
	}

	/**
	 * Request fresh workflow data for the current display mode.
	 */
	public void refreshButtonAction() {
		// Asks GUITerminal for data matching the current mode and does not touch the table itself.
		if (workflowHistoryCheckbox.isSelected()) {	// keep the running-only check box unchanged
			GUITerminal.getGUITerminal().workflowHistory(runningOnlyCheckbox.isSelected());
		}
		else {
			GUITerminal.getGUITerminal().activeInstances(runningOnlyCheckbox.isSelected());
		}
	}

	/**
	 * Reset the workflows when the Reset button is clicked.
	 */
	public void resetButtonAction() {

		//get selected rows
		int[] selectedRows = workflowTable.getSelectedRows();
		// Bulk reset needs two or more rows; a single row is reset through its own button
		// renderer.
		if (selectedRows == null || selectedRows.length <= 1)
			return;

		int option = JOptionPane.showConfirmDialog(serverUtilFrame,
				"Reset and clear these " + selectedRows.length + " workflows?\n"
						+ "You can't undo this action.",
				"Reset Workflows",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
		if (option != JOptionPane.YES_OPTION) {
			return;
		}

		//remove bottom to top, so index can be kept.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			int row = selectedRows[i];
			String sid = (String) model.getValueAt(row, 17);
			ResetAction ra = new ResetAction(sid);
			// The action is run directly with a null event.
			ra.actionPerformed(null);

			//update table labels
			updateResetWorkflow(row);
			model.removeRow(row);

		}

		// Rebuilds the title after the totals have been reduced.
		updateTitle();
		workflowTable.clearSelection();

	}	
	/**
	 * Pause the workflows when the Pause button is clicked.
	 */
	public void pauseButtonAction(){

		//get selected rows
		int[] selectedRows = workflowTable.getSelectedRows();
		if (selectedRows == null || selectedRows.length <= 1)
			return;

		int option = JOptionPane.showConfirmDialog(serverUtilFrame,
				"Pause these " + selectedRows.length + " workflows?",
				"Pause Workflows",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
		if (option != JOptionPane.YES_OPTION) {
			return;
		}

		// Only rows whose button is enabled and reads "Pause" are paused; other selected rows are
		// skipped. Refresh then requests new data instead of editing the rows.
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			int row = selectedRows[i];
			String sid = (String) model.getValueAt(row, 17);
			JButton button = (JButton) model.getValueAt(row, 15);
			if (button.isEnabled() && button.getText().equals("Pause")){
				PauseAction pa = new PauseAction(sid);
				pa.actionPerformed(null);
			}
		}

		workflowTable.clearSelection();
		refreshButtonAction();

	}	
	/**
	 * Resume the workflows when the Resume button is clicked.
	 */
	public void resumeButtonAction(){
		//get selected rows
		int[] selectedRows = workflowTable.getSelectedRows();
		if (selectedRows == null || selectedRows.length <= 1)
			return;

		int option = JOptionPane.showConfirmDialog(serverUtilFrame,
				"Resume these " + selectedRows.length + " workflows?",
				"Resume Workflows",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
		if (option != JOptionPane.YES_OPTION) {
			return;
		}

		for (int i = selectedRows.length - 1; i >= 0; i--) {
			int row = selectedRows[i];
			String sid = (String) model.getValueAt(row, 17);
			JButton button = (JButton) model.getValueAt(row, 15);
			// Mirrors the pause loop: only rows with an enabled "Resume" button are acted on.
			if (button.isEnabled() && button.getText().equals("Resume")){
				ResumeAction ra = new ResumeAction(sid);
				ra.actionPerformed(null);
			}
		}
		workflowTable.clearSelection();

		refreshButtonAction();

	}
	private void browseButtonAction() {
		File selectedDir = null;
		if (Constants.isOSX) {
			// Switches the AWT FileDialog into directory picking while it is shown. setVisible
			// blocks until the modal dialog closes, and the property is then switched back.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			fileDialogOSX.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			if (fileDialogOSX.getFile() != null) {
				// In directory mode getFile returns the chosen directory's name, so directory plus
				// file is the full path of that directory.
				selectedDir = new File(fileDialogOSX.getDirectory() + fileDialogOSX.getFile());
			}
		}
		else {
			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ) {
				selectedDir = fileChooser.getSelectedFile();
			}
		}

		if (selectedDir != null) {
			// The chosen directory always gets the fixed file name "currentWorkflow.pipe"
			// appended.
			downloadLocationTextField.setText(selectedDir.getPath() + File.separator + "currentWorkflow.pipe");
		}

	}

	/** Save the current workflow to a file */
	public void downloadXMLToUserLocation(String sessionKey, String xml, String filename) {
		// The filename argument is used only in View mode. Download mode always writes to the path
		// in the location field, whatever name was passed.
		String filepath;
		if (isJava6) {
			filepath = filename;
		} else {
			filepath = downloadLocationTextField.getText().trim();
		}
		File downloadFile = new File(filepath);
		Writer fileWriter = null;
		// If opening the file fails here, the next block tries once more; a second failure shows
		// the error dialog.
		try {
			fileWriter = new BufferedWriter(new FileWriter(downloadFile));
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		try {
			if (fileWriter == null) {
				fileWriter = new BufferedWriter(new FileWriter(downloadFile));
			}
			fileWriter.write(xml);
			fileWriter.flush();
			// Closed here and again in finally. Closing an already closed writer has no effect.
			fileWriter.close();
		} catch (Exception e) {
			System.out.println("fileWriter exception in MemoryUsagePanel");
			JOptionPane.showMessageDialog(serverUtilFrame,
					"Could not save the workflow to " + filepath,
					"Download Workflow", JOptionPane.ERROR_MESSAGE);
			return;
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		// Reached only after a successful write, because the catch block returns.
		if (isJava6) {
			NativeCalls.openFile(filepath);
		}
	}

	/** 
	 * Select a particular workflow
	 */
	public void selectRow(String sessionId) {
		// First finds the model row whose hidden full ID matches, then the view column titled
		// "Workflow ID".
		int index = 0;
		boolean matchFound = false;
		for (index = 0; index < model.getRowCount(); index++) {
			if (sessionId.equals(model.getValueAt(index, 17))) {
				matchFound = true;
				break;
			}

		}
		if (matchFound) {
			int i = 0;
			for (i = 0; i < model.getColumnCount(); i++) {
				if (workflowTable.getColumnName(i).equals("Workflow ID")) {
					break;
				}
			}
			// Selecting one row and one column marks only the ID cell as selected, so no button
			// renderer acts. The row selection also fills the full session ID field through the
			// selection listener.
			workflowTable.getColumnModel().getSelectionModel().setSelectionInterval(i, i);
			workflowTable.getSelectionModel().setSelectionInterval(index, index);
		}
	}

	/** getter method */
	public WorkflowModel getWorkflowModel() {
		return model;
	}


	@Override
	public void setConnected(boolean connected) {
		// Enables or disables every input together. On disconnect the table is emptied and history
		// mode is unticked, but the running-only box keeps its state.
		refreshButton.setEnabled(connected);

		runningOnlyCheckbox.setEnabled(connected);
		workflowHistoryCheckbox.setEnabled(connected);

		downloadLocationTextField.setEnabled(connected);
		browseButton.setEnabled(connected);
		filterField.setEnabled(connected);

		sessionIDTextField.setEnabled(connected);

		if (!connected) {

			workflowNoticesLabel.setVisible(false);
			warningIconLabel.setVisible(false);

			workflowHistoryCheckbox.setSelected(false);

			model.clearAllRows();
			sessionIDTextField.setText("");
			workflowTable.repaint();
		}
	}

	/**
	 * A simple renderer class. We put buttons in the table,
	 * but they are only functional when rendered from the Swing
	 * JRE. When clicked, we act on the table row.
	 */
	private class StopResetButtonCellRenderer implements TableCellRenderer {
		/**
		 * The reset runs during painting. A selected cell with an enabled button asks for
		 * confirmation, sends ResetAction, adjusts the totals and then removes the row.
		 */
		static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, final int row, int column) {
			final JButton button = (JButton) value;
			button.setFont(table.getFont());
			if (isSelected) {
				if (button.isEnabled()) {
					// Clearing the selection first means later repaints do not see isSelected and
					// ask again.
					workflowTable.getSelectionModel().clearSelection();
					String actionText = "Reset";
					int option = JOptionPane.showConfirmDialog(serverUtilFrame,
							"Reset and clear this workflow?\n"
									+ "You can't undo this action.",
									actionText + " Workflow",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									new ImageIcon(getClass().getResource("/ui/gui/graphics/faucet_only_64.png")));
					if (option == JOptionPane.YES_OPTION) {
						button.setText("Resetting...");
						button.setEnabled(false);

						String sid = (String) model.getValueAt(row, 17);
						ResetAction ra = new ResetAction(sid);
						ra.actionPerformed(null);

						//update table labels
						updateResetWorkflow(row);
						final int rownum = row; // used by the inner Runnable
						// The row is removed and the title refreshed on the event thread once this
						// paint is done.
						SwingUtilities.invokeLater(
								new Runnable() {
									@Override
									public void run() {
										model.removeRow(rownum);
										updateTitle();
									}
								}
								);
					}
				}
			}
			return button;
		}
	}

	/**
	 * Update the table's label of how many workflows are running or finished 
	 * This method is called when the Reset button is pressed for a row
	 * @param row  -  the row where the button was pressed
	 */
	private void updateResetWorkflow(int row) {
		// Totals and the overtime count are adjusted only in running-only mode. For example, a row
		// showing 3 running instances lowers totalR from 10 to 7, and a matching short key drops
		// the warning count by one.
		if (runningOnlyCheckbox.isSelected()) {
			int wfs = Integer.parseInt((String) model.getValueAt(row, 10));
			int wfb = Integer.parseInt((String) model.getValueAt(row, 9));
			int wfq = Integer.parseInt((String) model.getValueAt(row, 11));
			int wfr = Integer.parseInt((String) model.getValueAt(row, 12));
			int wfc = Integer.parseInt((String) model.getValueAt(row, 13));
			totalS -= wfs;
			totalB -= wfb;
			totalQ -= wfq;
			totalR -= wfr;
			totalC -= wfc;

			// Column 0 holds the short key with a trailing space, so it is trimmed to match the
			// entries in overtimeWorkflows.
			String sessionKeyShort = ((String)model.getValueAt(row, 0)).trim();
			if (overtimeWorkflows.contains(sessionKeyShort)) {
				overtimeWorkflows.remove(sessionKeyShort);
				numLongRunningWorkflows--;
			}
		}
	}

	/**
	 * A simple renderer class. We put buttons in the table,
	 * but they are only functional when rendered from the Swing
	 * JRE. When clicked, we act on the table row.
	 */
	private class PauseResumeButtonCellRenderer implements TableCellRenderer {
		static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, final int row, int column) {
			final JButton button = (JButton) value;
			button.setFont(table.getFont());
			if (isSelected) {
				if (button.isEnabled()) {
					workflowTable.getSelectionModel().clearSelection();
					// The action depends on the state text in model column 2: Running pauses and
					// Paused resumes. Other states do nothing.
					Object modelObj = model.getValueAt(row, 2);
					final int rownum = row;
					String sid = (String) model.getValueAt(row, 17);

					// workflow is in Running
					if (modelObj.equals("Running")) {
						button.setText("Pausing...");
						button.setEnabled(false);
						PauseAction pa = new PauseAction(sid);
						pa.actionPerformed(null);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// Paused sessions are not listed in running-only mode, so that row
								// is removed instead of updated.
								if (runningOnlyCheckbox.isSelected()) {
									model.removeRow(rownum); // under running-only mode, directly remove the row
								} else {
									// Otherwise the row is updated in place, and the same button,
									// now reading Resume, is written back into column 15.
									model.setValueAt("Paused", rownum, 2);
									button.setText("Resume");
									button.setEnabled(true);
									model.setValueAt(button, rownum, 15);
								}
							}
						});
						// workflow is in paused
					} else if (modelObj.equals("Paused")) {
						button.setText("Resuming...");
						button.setEnabled(false);
						ResumeAction ra = new ResumeAction(sid);
						ra.actionPerformed(null);
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// After a resume the row shows Running again, and its button is
								// switched back to Pause.
								model.setValueAt("Running", rownum, 2);
								button.setText("Pause");
								button.setEnabled(true);
								model.setValueAt(button, rownum, 15);
							}
						});
					}
				}

			}
			return button;
		}
	}

	/**
	 * Button to download Workflow XML in a file
	 *
	 */
	private class DownloadXMLButtonCellRenderer implements TableCellRenderer {
		static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JButton button = (JButton) value;
			button.setFont(table.getFont());
			if (isSelected) {
				if (button.isEnabled()) {
					// Restores the label, then disables the button so repeated paints cannot fire
					// it again before DepressButton re-enables it.
					if (isJava6) {
						button.setText("View");
					} else {
						button.setText("Download");
					}
					button.setEnabled(false);
					table.getSelectionModel().clearSelection();
					// invoke actionPerformed() when a row gets colored for visual effect
					button.getActionListeners()[0].actionPerformed(null);
					// Queued for the event thread. It re-enables the button and writes it back
					// into column 16.
					SwingUtilities.invokeLater(new DepressButton(button, row, 16));
				}

			}
			return button;
		}
	}

	/**
	 * Re-enables a table button after a short delay and
	 * writes it back into the model.
	 **/
	public class DepressButton implements Runnable {
		/**
		 * Holds the button and its model cell so run() can write the button back to the same
		 * place.
		 */
		private JButton button;
		private int row;
		private int column;

		public DepressButton(JButton button, int row, int column) {
			this.button = button;
			this.row = row;
			this.column = column;
		}

		@Override
		public void run() {
			try {
				// The 200 ms sleep runs on the event thread, so painting waits during it.
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			button.setEnabled(true);

			// Writing the button back into its cell makes the model report that the cell changed.
			model.setValueAt(button, row, column);
		}
	}

	/**
	 * Customized tool tips for table column header.
	 **/
	public class ColumnHeaderToolTips extends MouseMotionAdapter {
		// Current column whose tooltip is being displayed.
		// This variable is used to minimize the calls to setToolTipText().
		TableColumn curCol;
		// Maps TableColumn objects to tooltips
		Map<TableColumn, String> tips = new HashMap<TableColumn, String>();

		// If tooltip is null, removes any tooltip text.
		public void setToolTip(TableColumn col, String tooltip) {
			// A null tooltip removes the entry rather than storing null.
			if (tooltip == null) {
				tips.remove(col);
			} else {
				tips.put(col, tooltip);
			}
		}
		//Invoked when the mouse is in the mouse motion
		//listener's JTableHeader, but not on the table itself.
		//It determines which column the mouse is over, and 
		//sets the appropriate tooltip.
		@Override
		public void mouseMoved(MouseEvent evt) {
			TableColumn col = null;
			// The mouse is over the JTableHeader of the
			// associated JTable. Use the location of the mouse
			// cursor to determine the column index. Note that
			// the column index is in the view's index space.
			JTableHeader header = (JTableHeader) evt.getSource();
			JTable table = header.getTable();
			TableColumnModel colModel = table.getColumnModel();
			// getColumnIndexAtX returns -1 past the last column. col then stays null, and
			// tips.get(null) gives null, which clears the tooltip.
			int vColIndex = colModel.getColumnIndexAtX(evt.getX());
			if(vColIndex >= 0) col = colModel.getColumn(vColIndex);
			// setToolTipText is called only when the pointer enters a different column.
			if (col != curCol) {
				header.setToolTipText(tips.get(col));
				curCol = col;
			}
		}
	} 

	/**
	 * Returns true only when highlighting is on and the trimmed text is a marked short key. For
	 * example, "xyz " trims to "xyz". Non-strings and null give false.
	 */
	public boolean isWorkflowOvertime(Object value) {
		if (value == null || highlightOvertimeWorkflows == false) {
			return false;
		}

		if (value instanceof String){
			String s = ((String)value).trim(); 
			if (overtimeWorkflows.contains(s)) return true;
		}
		return false;
	}

	private class WorkflowIDRenderer extends DefaultTableCellRenderer {
		static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			Component c = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);

			// Reads the model by view column index; column 0 stays at view position 0 in every
			// display mode, so this is the short key.
			Object obj = model.getValueAt(row, column);
			if (isWorkflowOvertime(obj)) {
				if (isSelected) {
					// The background is set in every branch because one renderer component is
					// reused for every cell, and a yellow row would otherwise leave its colour on
					// later cells.
					c.setBackground(Color.YELLOW.darker());
				} else {
					c.setBackground(Color.YELLOW);
				}
			} else {
				if (isSelected)
					c.setBackground(table.getSelectionBackground());
				else
					c.setBackground(table.getBackground());
			}
			return c;
		}
	}

}
