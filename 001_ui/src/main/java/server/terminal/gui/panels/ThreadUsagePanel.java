/*
 * Shows server thread usage as two text readouts above a time chart. Each update call appends one
 * sample to the ThreadCountChart, rewrites the count and peak labels and repaints the chart panel,
 * so the chart gains one point per call. SpringLayout places every component at a fixed offset
 * from the panel's top-left corner.
 */
package server.terminal.gui.panels;

import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SpringLayout;

import org.jfree.chart.ChartPanel;

import server.terminal.gui.ThreadCountChart;

public class ThreadUsagePanel extends TerminalPanelAdapter {

	
	static final long serialVersionUID = 1L;
	
	private final String west = "West";
	private final String east = "East";
	private final String north = "North";
	private final String south = "South";
	

	private final int panelMargin = 20; 

	
	
	private JLabel threadCountLabel, threadPeakLabel;
	private JLabel threadCountValue, threadPeakValue;
	
	private ThreadCountChart threadChart;
	private ChartPanel chartPanel;
	
	public ThreadUsagePanel() {
		initComponents();
		initLayout();
	}

	private void initComponents() {
		
		threadChart = new ThreadCountChart();
		
		threadCountLabel = new JLabel("Thread Count: ");
		threadCountValue = new JLabel();
		threadPeakLabel  = new JLabel("Thread Peak: ");
		threadPeakValue = new JLabel();
		
		chartPanel = new ChartPanel(threadChart.getChart());
		chartPanel.setPreferredSize(new Dimension(1300, 350));
	}
	
	

	/**
	 * layout labels and chart on the panel
	 */
	private void initLayout() {
		SpringLayout layout = new SpringLayout();
		setLayout(layout);
		
		add(threadCountLabel);
		layout.putConstraint(north, threadCountLabel, 20, north, this);
		layout.putConstraint(west,threadCountLabel,  20, west, this);
		
		add(threadCountValue);
		layout.putConstraint(north,threadCountValue,panelMargin,north,this);
		// Values sit in a fixed column 170 pixels from the left edge, so the labels must stay
		// narrower than that or the text overlaps.
		layout.putConstraint(west,threadCountValue,170,west,this);
		
		add(threadPeakLabel);
		// The peak row starts 40 pixels down, 20 below the count row at 20, which puts it directly
		// under the count row.
		layout.putConstraint(north, threadPeakLabel, 40, north, this);
		layout.putConstraint(west,threadPeakLabel,  20, west, this);
		
		add(threadPeakValue);
		layout.putConstraint(north,threadPeakValue,40,north,this);
		layout.putConstraint(west,threadPeakValue,170,west,this);
		
		add(chartPanel);
		// The chart starts 135 pixels down, well clear of both text rows.
		layout.putConstraint(north, chartPanel, 135, north,this);
		layout.putConstraint(west, chartPanel,panelMargin,west,this);
		
		validate();
	}
	
	
	/**
	 * update displays
	 */
	public void update(Integer threadCount, Integer threadPeak) {
		// The sample is labelled with the local clock time at the moment it arrives here, since
		// the server sends no time with it.
		threadChart.append(threadCount, threadPeak, getTimestamp());
	
		populateTextDisplays(threadCount, threadPeak);
		chartPanel.repaint();
		
	}
	
	private String getTimestamp() {
		Date d = new Date();
		
		// The MEDIUM time-only format gives labels with no date, formatted for the default locale.
		DateFormat df = DateFormat.getTimeInstance (DateFormat.MEDIUM);
		String timestamp = df.format(d);
		
		return (timestamp);

	}
	
	
	
	/**
	 * @param threadCount
	 * @param threadPeak
	 */
	public void populateTextDisplays(Integer threadCount, Integer threadPeak) {
		// Both values must be non-null, because toString is called on them directly.
		threadCountValue.setText(threadCount.toString());
		threadPeakValue.setText(threadPeak.toString());
	
	}
	
}
