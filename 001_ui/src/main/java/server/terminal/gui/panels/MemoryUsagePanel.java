/*
 * Displays memory usage snapshots of type ServerMemoryUsage as a chart and as text, and keeps a
 * running text log of them. Each update converts the snapshot's byte counts to whole megabytes for
 * a MemoryData point on the chart. populateTextDisplays then refreshes the labels and appends a
 * record to a log file opened in the user's home directory at construction. The Download button
 * copies that log into a folder picked with Browse, and both the log write and the copy hold this
 * panel's lock so they cannot interleave. Checkboxes show or hide chart series by index, and the
 * garbage-collection button is handed to the shared GUITerminal.
 */
package server.terminal.gui.panels;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

import org.jfree.chart.ChartPanel;

import pipeline.Constants;

import server.terminal.ServerMemoryUsage;
import server.terminal.gui.GUITerminal;
import server.terminal.gui.MemoryChart;
import server.terminal.gui.MemoryData;
import server.terminal.gui.ServerUtilFrame;

import ui.gui.ComponentFactory;

import util.FileCopier;

public class MemoryUsagePanel extends TerminalPanelAdapter {
	static final long serialVersionUID = 1L;

	// Constants
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	private final int panelMargin = 20;
	/**
	 * Bytes per megabyte, 2 to the 20th; every MB figure in this panel divides by it.
	 */
	public static final double megaByte = 1048576;
	
	private ServerUtilFrame serverUtilFrame;

	// The MemoryChart, clipped to the ChartPanel
	private MemoryChart memoryChart;
    /**
     * The log file is written by populateTextDisplays and read by downloadButtonAction; fileWriter
     * stays open for the panel's lifetime.
     */
    private File logFile;
    private Writer fileWriter;
	
	// Array indices for the memory graphs
	private final int INIT_GRAPH_INDEX = 0;
	private final int USED_GRAPH_INDEX = 1;
	private final int COMMITTED_GRAPH_INDEX = 2;
	private final int MAX_GRAPH_INDEX = 3;
	
	// GUI components
	private ChartPanel chartPanel;
	
	private JLabel initMemoryLabel;
	private JLabel usedMemoryLabel;
	private JLabel committedMemoryLabel;
	private JLabel maxMemoryLabel;
	
	private JLabel initMemory;
	private JLabel usedMemory;
	private JLabel committedMemory;
	private JLabel maxMemory;
	
	private JLabel usedPercentageOfCommittedLabel;
	private JLabel usedPercentageOfMaxLabel;
	private JLabel committedPercentageOfMaxLabel;
	
	private JLabel selectVisibleGraphs;
	
	private JButton refreshButton;
	private JButton downloadMemoryUsageButton;
	
	private JCheckBox initCheckBox;
	private JCheckBox usedCheckBox;
	private JCheckBox committedCheckBox;
	private JCheckBox maxCheckBox;

	
	/**
	 * Values from the latest snapshot, overwritten on every populateTextDisplays call and read
	 * only within it.
	 */
	private Double usedDouble;
	private Double committedDouble;
	private Double maxDouble;
	
	private Double usedPercentageOfCommittedDouble;
	private Double usedPercentageOfMaxDouble;
	private Double committedPercentageOfMaxDouble;
	
	/**
	 * Snapshot sizes in megabytes as fractional values; the labels and the log show them truncated
	 * to whole numbers.
	 */
	private Double initMB;
	private Double usedMB;
	private Double committedMB;
	private Double maxMB;
	
	private JLabel downloadExplanationLabel;
	private JLabel downloadLocationLabel;
	private JTextField downloadLocationTextField;
	private JButton browseButton;
	private JButton downloadButton;
	private JButton gcButton;

	/**
	 * Only one of these two is created, chosen by Constants.isOSX, and browseButtonAction branches
	 * on the same flag so it uses the one that exists.
	 */
	private JFileChooser fileChooser;
	private FileDialog fileDialogOSX;

	/**
	 * initListeners must run after initComponents because it attaches to the components created
	 * there. Constructing a panel also opens, and empties, the log file.
	 */
	public MemoryUsagePanel(ServerUtilFrame serverUtilFrame) {
		this.serverUtilFrame = serverUtilFrame;
		initComponents();
		initLayout();
		initListeners();
	}

	private void initComponents(){
		
		// Created first because chartPanel below wraps this chart's JFreeChart.
		memoryChart = new MemoryChart();
		
		initMemoryLabel = new JLabel("Initial memory: ");
		initMemoryLabel.setToolTipText("The amount of memory this utility starts with");
		
		usedMemoryLabel = new JLabel("Used memory: ");
		usedMemoryLabel.setToolTipText("The amount of memory currently being used");
		
		committedMemoryLabel = new JLabel("Committed memory: ");
		committedMemoryLabel.setToolTipText("The amount of memory currently allocated");
		
		maxMemoryLabel = new JLabel("Maximum memory: ");
		maxMemoryLabel.setToolTipText("The maximum amount of memory allowed by the JVM");

		
		initMemory = new JLabel();
		usedMemory = new JLabel();
		committedMemory = new JLabel();
		maxMemory = new JLabel();
		
		committedPercentageOfMaxLabel = new JLabel();
		usedPercentageOfCommittedLabel = new JLabel();
		usedPercentageOfMaxLabel = new JLabel();
		
		selectVisibleGraphs = new JLabel("Select Visible Graphs: ");
		
		
		refreshButton = new JButton("Refresh");
		downloadMemoryUsageButton = new JButton("Download");
		
		// check box displays
		initCheckBox = new JCheckBox("Initial Memory", true);
		usedCheckBox = new JCheckBox("Used Memory", true);
		committedCheckBox = new JCheckBox("Committed Memory", true);
		maxCheckBox = new JCheckBox("Max Memory", true);
		
		chartPanel = new ChartPanel(memoryChart.getChart());
		// The 350-pixel height fits between the stat rows and the download controls: initLayout
		// starts the chart 135 pixels down, so it ends near 485, just above the download section
		// at 495.
		chartPanel.setPreferredSize(new Dimension(1300, 350));
		
	      String filePath = System.getProperty("user.home") + File.separator +
	    	    "MemoryUsageLog.txt";
	      logFile = new File(filePath);
	      // The log is removed when the JVM exits normally, so it only ever covers the current
	      // run.
	      logFile.deleteOnExit();
	      
	      try {
	         // Opening without the append flag empties any log left by an earlier panel. If
	         // opening fails, fileWriter stays null, and every later write in populateTextDisplays
	         // lands in its catch.
	         fileWriter = new BufferedWriter(new FileWriter(logFile));
	      } catch(Exception e) {
	    	  System.out.println("fileWriter exception in MemoryUsagePanel");
	      }
	      
		// Initializes components for download memory logs
		downloadExplanationLabel = ComponentFactory.label("Download a log file of the memory statistics:");
		downloadLocationLabel = ComponentFactory.label("Download Location:");
		downloadLocationTextField = ComponentFactory.textfield(20);
		// Caps the height at the preferred height while leaving the width unbounded.
		downloadLocationTextField.setMaximumSize(new Dimension(Short.MAX_VALUE,
				downloadLocationTextField.getPreferredSize().height));
		browseButton = ComponentFactory.button("Browse");
		downloadButton = ComponentFactory.button("Download");
		gcButton = ComponentFactory.button("Perform Garbage collection");
		if (Constants.isOSX){
			// Use file dialog for OS X
			fileDialogOSX = new FileDialog(serverUtilFrame);
			fileDialogOSX.setMode(FileDialog.LOAD);
		}else{
			// Use JFileChooser for other OS
			fileChooser = new JFileChooser();
			// Directory-only mode, because the user picks a folder and the file name is added at
			// download time.
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // so you can only pick a directory
		}
	}
	
	/**
	 * Initializes the layout
	 */
	private void initLayout(){
		
		// Everything is placed at fixed pixel offsets from this panel's top-left corner. Stat rows
		// sit 20, 40, 60 and 80 pixels down, with labels at 15, values at 170 and percentages at
		// 270 and 420. The graph checkboxes sit at 1020, beside a heading at 870.
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		// initMemoryLabel
		add(initMemoryLabel);
		layout.putConstraint(north, initMemoryLabel, panelMargin, north, this);
		layout.putConstraint(west, initMemoryLabel, 15, west, this);
		
		// initMemoryStatLabel
		add(initMemory);  
		layout.putConstraint(north, initMemory, panelMargin, north, this);
		layout.putConstraint(west, initMemory, 170, west, this);
		
		// init mem check box
		add(initCheckBox);
		layout.putConstraint(north, initCheckBox, panelMargin, north, this);
		layout.putConstraint(west, initCheckBox, 1020, west, this);
		
		// get visible graphs label
		add(selectVisibleGraphs);
		layout.putConstraint(north, selectVisibleGraphs, panelMargin, north, this);
		layout.putConstraint(west, selectVisibleGraphs, 870, west, this);
		
		// usedMemoryLabel
		add(usedMemoryLabel);
		layout.putConstraint(north, usedMemoryLabel, 40, north, this);
		layout.putConstraint(west, usedMemoryLabel, 15, west, this);
		
		// usedMemoryStatLabel
		add(usedMemory);
		layout.putConstraint(north, usedMemory, 40, north, this);
		layout.putConstraint(west, usedMemory, 170, west, this);
		
		// used Mem check box
		add(usedCheckBox);
		layout.putConstraint(north, usedCheckBox, 40, north, this);
		layout.putConstraint(west, usedCheckBox, 1020, west, this);
				
		// used percentage of committed
		add(usedPercentageOfCommittedLabel);
		layout.putConstraint(north, usedPercentageOfCommittedLabel, 40, north, this);
		layout.putConstraint(west, usedPercentageOfCommittedLabel, 270, west, this);
		
		// used percentage of maximum
		add(usedPercentageOfMaxLabel);
		layout.putConstraint(north, usedPercentageOfMaxLabel, 40, north, this);
		layout.putConstraint(west, usedPercentageOfMaxLabel, 420, west, this);
				
		// committed mem check box
		add(committedCheckBox);
		layout.putConstraint(north, committedCheckBox, 60, north, this);
		layout.putConstraint(west, committedCheckBox, 1020, west, this);
				
		// committedMemoryLabel
		add(committedMemoryLabel);
		layout.putConstraint(north, committedMemoryLabel, 60, north, this);
		layout.putConstraint(west, committedMemoryLabel, 15, west, this);
		
		// committedMemoryStatLabel
		add(committedMemory);
		layout.putConstraint(north, committedMemory, 60, north, this);
		layout.putConstraint(west, committedMemory, 170, west, this);
		
		add(committedPercentageOfMaxLabel);
		layout.putConstraint(north, committedPercentageOfMaxLabel, 60, north, this);
		layout.putConstraint(west, committedPercentageOfMaxLabel, 270, west, this);
		
		// max mem check box
		add(maxCheckBox);
		layout.putConstraint(north, maxCheckBox, 80, north, this);
		layout.putConstraint(west, maxCheckBox, 1020, west, this);

		// maxMemoryLabel
		add(maxMemoryLabel);
		layout.putConstraint(north, maxMemoryLabel, 80, north, this);
		layout.putConstraint(west, maxMemoryLabel, 15, west, this);
		
		// maxMemoryStatLabel
		add(maxMemory);
		layout.putConstraint(north, maxMemory, 80, north, this);
		layout.putConstraint(west, maxMemory, 170, west, this);
		
		add(chartPanel);
		layout.putConstraint(north, chartPanel, 135, north, this);
		layout.putConstraint(west, chartPanel, 20, west, this);
		
		// download explanation label
		add(downloadExplanationLabel);
		layout.putConstraint(north, downloadExplanationLabel, 495, north, this);
		layout.putConstraint(west, downloadExplanationLabel, 100, west, this);
		
		// download location label
		add(downloadLocationLabel);
		layout.putConstraint(north, downloadLocationLabel, 530, north, this);
		layout.putConstraint(west, downloadLocationLabel, 100, west, this);
		
		// download location text field
		add(downloadLocationTextField);
		layout.putConstraint(north, downloadLocationTextField, 525, north, this);
		layout.putConstraint(west, downloadLocationTextField, 240, west, this);
		
		// browse button
		add(browseButton);
		layout.putConstraint(north, browseButton, 520, north, this);
		layout.putConstraint(west, browseButton, 495, west, this);
		
		// download button
		add(downloadButton);
		layout.putConstraint(north, downloadButton, 555, north, this);
		layout.putConstraint(west, downloadButton, 100, west, this);
		
		// gc button
		add(gcButton);
		// The GC button shares the Browse button's top edge and lines up its right edge with the
		// chart's right edge, so it follows the chart's width.
		layout.putConstraint(north, gcButton, 0, north, browseButton);
		layout.putConstraint(east, gcButton, 0, east, chartPanel);

	}
	
	private void initListeners(){		
		
		// Item listeners fire on every selection change and pass the new state straight to
		// checkBoxAction along with the series index.
		initCheckBox.addItemListener(new ItemListener() {    
	           public void itemStateChanged(ItemEvent e) {                
	              checkBoxAction(INIT_GRAPH_INDEX, e.getStateChange());
	           }    
	        }); 
		
		usedCheckBox.addItemListener(new ItemListener() {    
	           public void itemStateChanged(ItemEvent e) {                
	              checkBoxAction(USED_GRAPH_INDEX, e.getStateChange());
	           }    
	        }); 
		committedCheckBox.addItemListener(new ItemListener() {    
	           public void itemStateChanged(ItemEvent e) {                
	              checkBoxAction(COMMITTED_GRAPH_INDEX, e.getStateChange());
	           }    
	        }); 

		maxCheckBox.addItemListener(new ItemListener() {    
	           public void itemStateChanged(ItemEvent e) {                
	              checkBoxAction(MAX_GRAPH_INDEX, e.getStateChange());
	           }    
	        }); 

		
		// Listeners for download memory logs
		browseButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				browseButtonAction();
			}
		});
		
		downloadButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				downloadButtonAction();
			}
		});

		gcButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				gcButtonAction();
			}
		});
	}

	/**
	 * Handles the Browse button action for downloading memory logs
	 */
	private void browseButtonAction(){
		File selectedDir = null;
		// Show the appropriate file dialog for OS X or other OS
		if (Constants.isOSX){
			// The property switches the macOS file dialog to picking directories. It is set only
			// while the dialog is up; setVisible on the modal dialog returns only after the dialog
			// closes, so later dialogs behave normally.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			fileDialogOSX.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");
			// A cancelled dialog leaves getFile null and the text field unchanged; otherwise, the
			// chosen path is the directory plus the picked name.
			if (fileDialogOSX.getFile() != null)
				selectedDir = new File(fileDialogOSX.getDirectory()+fileDialogOSX.getFile());
		}else{
			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION){
				selectedDir = fileChooser.getSelectedFile();
			}
		}

		if (selectedDir != null){
			downloadLocationTextField.setText(selectedDir.getPath()+File.separator); // add file separator so user can simply add filename
		}
	}
	
	/**
	 * Handles Perform Garbage Collection button action
	 */
	public void gcButtonAction(){
		// Goes through the single GUITerminal instance; this panel's displays change only when
		// update is next called.
		GUITerminal.getGUITerminal().runGC();
	}
	
	/**
	 * Handles the Download button action for downloading memory logs
	 */
	public void downloadButtonAction(){
		try {
			// The text field is expected to end with a separator, as Browse leaves it. An empty
			// field yields the bare name, resolved against the working directory, and text without
			// a trailing separator merges with the name, so "logs" gives
			// "logsMemoryStatisticsLog.txt".
			String path = downloadLocationTextField.getText() +
					"MemoryStatisticsLog.txt";

			File userLogFile = new File(path);
			// Creates or empties the target first; if the target cannot be opened, the IOException
			// skips the copy and the outer catch prints it.
			new BufferedWriter(new FileWriter(userLogFile)).close();

			try {
				// Holds the same lock as the log write in populateTextDisplays, so the copy never
				// sees a half-written record.
				synchronized(this) {
					FileCopier.copyWithExceptions(logFile, userLogFile);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * ItemEvent.SELECTED shows the graph; any other state hides it.
	 */
	public void checkBoxAction(int graphIndex, int checkBoxState) {
		if(checkBoxState == ItemEvent.SELECTED) {
			memoryChart.setGraphVisible(graphIndex, true);
		}
		else{
			memoryChart.setGraphVisible(graphIndex, false);
		}
		
		// Repaints the panel so the chart redraws without, or with, that series.
		repaint();
	}
	
	/**
	 * Populate initMem, usedMem, committedMem, maxMem and 
	 * various percantage labels, as well as memory file
	 * @param smu
	 */
	public void populateTextDisplays(ServerMemoryUsage smu) {
		
		 usedDouble = Double.longBitsToDouble(smu.used);
		 committedDouble = Double.longBitsToDouble(smu.committed);
		 maxDouble = Double.longBitsToDouble(smu.max);
		
		usedPercentageOfCommittedDouble = null;
		usedPercentageOfMaxDouble = null;
		committedPercentageOfMaxDouble = null;
		 
		 // A long divided by a double gives a double: 536870912 used bytes gives usedMB 512.0.
		 initMB = smu.init/megaByte;
		 usedMB = smu.used/megaByte;
		 committedMB = smu.committed/megaByte;
		 maxMB = smu.max/megaByte;
		 
		 usedPercentageOfCommittedDouble = usedDouble/committedDouble * 100;
		 usedPercentageOfMaxDouble = usedDouble/maxDouble * 100;
		 committedPercentageOfMaxDouble = committedDouble/maxDouble * 100;
		
		
		 // intValue truncates rather than rounds, so 511.9 MB shows as 511 MB; the percentage
		 // labels below truncate the same way.
		 initMemory.setText( initMB.intValue() + " MB");
		 usedMemory.setText( usedMB.intValue() + " MB");
		 committedMemory.setText( committedMB.intValue() + " MB");  
		 maxMemory.setText( maxMB.intValue() + " MB");
		 
		 usedPercentageOfCommittedLabel.setText(usedPercentageOfCommittedDouble.intValue() + "% of committed");
		 usedPercentageOfMaxLabel.setText(usedPercentageOfMaxDouble.intValue() + "% of the max");
		 committedPercentageOfMaxLabel.setText(committedPercentageOfMaxDouble.intValue() + "% of the max");
		  
	     try {
		      // Each record is a time-and-date line followed by seven value lines and a blank
		      // line, so records in the log are separated by one empty line.
		      String data = getTimestamp() + " " + getDate() + "\n" + 
		         "Initial Memory: " + initMB.intValue() + " MB \n" + 
		         "Used Memory: " + usedMB.intValue() + " MB \n" + 
		         "Committed Memory: " + committedMB.intValue() + " MB \n" +
		      	"Maximum Memory: " + maxMB.intValue() + " MB \n" + 
		      	"% Used Memory utilized: " + usedPercentageOfCommittedDouble.intValue() + "\n" +
		      	"% Max Memory utilized: " + usedPercentageOfMaxDouble.intValue() + "\n" +
		      	"% Committed Memory utilized: " + committedPercentageOfMaxDouble.intValue() + "\n" +
		      	"\n";
			      	
		      synchronized(this) {
		    	  // flush pushes the record out of the buffer, so a download made right afterwards
		    	  // includes it.
		    	  fileWriter.write(data);
		       	  fileWriter.flush();
		      }
	      }
	      catch(Exception e) {
	    	  // Any failure, including a null fileWriter, drops this record silently; the labels
	    	  // above have already been updated.
	    	  return;
	      }
	     
	}
	   

	public void update(ServerMemoryUsage smu) {
		
		// Chart values are whole megabytes from convertToInt. This timestamp comes from a separate
		// clock read than the one in the log record, so the two can differ.
		MemoryData md = new MemoryData( convertToInt(smu.init),
				convertToInt(smu.used),
				convertToInt(smu.committed),
				convertToInt(smu.max),
				getTimestamp());
		
		// The chart receives the point before the labels and log are refreshed, and chartPanel is
		// repainted last to show it.
		memoryChart.append(md);
		populateTextDisplays(smu);
		chartPanel.repaint();
	
	}
	
	/**
	 * Truncates towards zero: 268435456 bytes is 256.0 MB and returns 256, while 1572864 bytes is
	 * 1.5 MB and returns 1.
	 */
	public int convertToInt(long longVal) {
		Double doubleVal = longVal / megaByte;
		return doubleVal.intValue();	
	}
	
	 /**
	   * Gets a timestamp for the current time.
	   */
	public String getTimestamp() {
		Date d = new Date();
	      // Uses the default locale's medium time style, so the text varies with locale.
	      DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	      String timestamp = df.format(d);
	      return timestamp;
	}
	
	public String getDate() {
		// A fixed month/day/four-digit-year pattern, independent of locale.
		DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
		Date now = new Date();
		return df.format(now).toString();	
	}
	
}
