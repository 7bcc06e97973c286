/*
 * Shows a table comparing which job IDs are known to three sources: a plugin list, a grid manager
 * list and a database set. Refresh and both checkboxes all route to refreshButtonAction, which
 * marks the border title as updating and asks the shared GUITerminal for a job report, with the
 * running-jobs checkbox choosing the scope. When update receives the three collections, it
 * rebuilds every row, filters them by the synced-jobs checkbox, and rewrites the column headers
 * and border title with counts. setConnected enables or disables the Refresh button and empties
 * the table on disconnect.
 */
package server.terminal.gui.panels;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumnModel;

import server.terminal.gui.GUITerminal;
import server.terminal.gui.ServerUtilFrame;
import server.terminal.gui.models.JobsModel;

import ui.gui.ComponentFactory;

public class DebugGridPanel extends JPanel{
	
	static final long serialVersionUID = 1L;
	
	// JTable
	private JTable jobsTable;
	/**
	 * Shared by update and setConnected, which both clear it; update then refills it row by row in
	 * the order ID, plugin, grid manager, database.
	 */
	private JobsModel jobsTableModel;
	
	// Components
	private JScrollPane jobsScrollPane;
	private SpringLayout layout;
	private JButton refreshButton;
	private ServerUtilFrame serverUtilFrame;
	private JCheckBox properlySyncedCheckbox;
	private JCheckBox runningJobsCheckbox;
	
	// Constants for layout
	private final String west = "West";
	/**
	 * These strings equal the SpringLayout edge constants, so they work wherever putConstraint
	 * expects SpringLayout.WEST and the like.
	 */
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	private final int panelMargin = 20;
	private final int dist = 5;
	private final int vDist = 8;
	
	
	/**
	 * The layout must exist before initLayout, and initListeners comes last because it attaches to
	 * components made in initComponents.
	 */
	public DebugGridPanel(ServerUtilFrame suf) {
		layout = new SpringLayout();
		serverUtilFrame = suf;
		initComponents();
		initLayout();
		initListeners();
	}

	private void initComponents(){

		// JobsTable
		jobsTableModel = new JobsModel();
		jobsTable = new JTable(jobsTableModel);
		jobsScrollPane = new JScrollPane(jobsTable);
		jobsScrollPane.setBorder(BorderFactory.createTitledBorder("Job Monitor"));
		jobsScrollPane.setBackground(getBackground());
		jobsScrollPane.setPreferredSize(new Dimension(700, 500));


		// Buttons
		refreshButton = ComponentFactory.button("Refresh");
		properlySyncedCheckbox = ComponentFactory.checkbox("Include properly synced jobs"); 
		runningJobsCheckbox = ComponentFactory.checkbox("Show only Running jobs");

	}

	// Constraints

	private void initLayout(){
		setLayout(layout);	
		add(jobsScrollPane);
		layout.putConstraint(north, jobsScrollPane, panelMargin, north, this);
		// The table sits 100 pixels in from the left edge; the control row below aligns to the
		// table's left edge, so moving the table moves the row too.
		layout.putConstraint(west, jobsScrollPane, 100, west, this);
		add(refreshButton);
		// Refresh, then each checkbox, sits vDist below the table, each chained dist pixels right
		// of the previous component's east edge.
		layout.putConstraint(north, refreshButton, vDist, SpringLayout.SOUTH, jobsScrollPane);
		layout.putConstraint(west, refreshButton, 0, west, jobsScrollPane);
		add(properlySyncedCheckbox);
		layout.putConstraint(north, properlySyncedCheckbox, vDist, SpringLayout.SOUTH, jobsScrollPane);
		layout.putConstraint(west, properlySyncedCheckbox, dist, east, refreshButton);
		add(runningJobsCheckbox);
		layout.putConstraint(north, runningJobsCheckbox, vDist, SpringLayout.SOUTH, jobsScrollPane);
		layout.putConstraint(west, runningJobsCheckbox, dist, east, properlySyncedCheckbox);
	}

	private void initListeners(){
		// All three controls run the same refresh, so toggling a checkbox re-requests the report
		// at once rather than re-filtering the rows already shown.
		refreshButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				refreshButtonAction();
			}
		});	
		properlySyncedCheckbox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				refreshButtonAction();
			}
		});
		runningJobsCheckbox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				refreshButtonAction();
			}
		});
	}

	/**
	 * Rebuilds the table from scratch. Jobs are merged into a set, so an ID present in several
	 * sources yields one row. With the synced checkbox off, only IDs whose three Yes/No flags are
	 * not all equal appear: plugin {a,b}, grid manager {a} and database {a,b} merge to {a,b}; a is
	 * Yes/Yes/Yes and is hidden, while b is Yes/No/Yes and is shown.
	 */
	public void update(List<String> pluginJobs, List<String> gridManagerJobs, Set<String> dbJobs){

		// merge the lists

		Set<String> allJobs = new HashSet<String>();
		allJobs.addAll(pluginJobs);
		allJobs.addAll(gridManagerJobs);
		allJobs.addAll(dbJobs);
		
		boolean showAllJobs = properlySyncedCheckbox.isSelected();

		jobsTableModel.clearAllRows(); // clear before repopulating the table

		for (String jobId : allJobs) {

			// contains on a List scans it, so each row costs time proportional to the list
			// lengths.
			String inPlugin = pluginJobs.contains(jobId) ? "Yes" : "No";
			String inGM = gridManagerJobs.contains(jobId) ? "Yes" : "No";
			String inDB = dbJobs.contains(jobId) ? "Yes" : "No";
			if(showAllJobs){
			jobsTableModel.addRow(new Object[] {jobId, inPlugin, inGM, inDB});
			}

			else{
				if (!inPlugin.equals(inGM) || !inGM.equals(inDB)){ // if there is a mismatch, add this job
					jobsTableModel.addRow(new Object[]{jobId, inPlugin, inGM, inDB});
				}
			}

		}

		// Update column headers to print with numbers of jobs

		TableColumnModel columnModel = jobsTable.getTableHeader().getColumnModel();
		// Header counts come from the inputs, not from the rows shown. Column 0 counts distinct
		// IDs and the others count raw collection sizes, so a duplicate in a List raises its
		// column's count. In the example above, the ID header reads 2 jobs. getColumn(3) requires
		// the model to supply at least four columns.
		columnModel.getColumn(0).setHeaderValue("Job ID (" + allJobs.size() + " jobs)"); 
		columnModel.getColumn(1).setHeaderValue("Live (" + pluginJobs.size() + " jobs)"); 
		columnModel.getColumn(2).setHeaderValue("In Grid Manager (" + gridManagerJobs.size() + " jobs)"); 
		columnModel.getColumn(3).setHeaderValue("In Database (" + dbJobs.size() + " jobs)"); 
		repaint();

		TitledBorder border = (TitledBorder)jobsScrollPane.getBorder();
		// The border title instead counts the rows actually displayed (1 in the example) and
		// replaces the "Updating..." title set by refreshButtonAction.
		border.setTitle(" Job Monitor " + " ( " + jobsTableModel.getRowCount() + " ) " + "   " + "Updated: " + new Date().toString());
		repaint();

	}

	private void refreshButtonAction(){

		TitledBorder border = (TitledBorder)jobsScrollPane.getBorder();
		// The title keeps the old row count while waiting; it changes again only when update runs.
		border.setTitle(" Job Monitor " + " ( " + jobsTableModel.getRowCount() + " ) " + "   " + "Updating..." + "      ");
		repaint();

		GUITerminal.getGUITerminal().jobReport(runningJobsCheckbox.isSelected()); // true to only get Running jobs, false to get All jobs
		
	}

	/**
	 * Only the Refresh button is toggled here; on disconnect the rows are cleared, but the headers
	 * and border title keep their last text.
	 */
	public void setConnected(boolean b){
		refreshButton.setEnabled(b);
		if (!b){
			jobsTableModel.clearAllRows();
		}
	}




}
