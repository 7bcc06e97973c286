package server.terminal.gui;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Line chart of the server's live and peak thread counts over time. Only the latest MAX_POINTS
 * samples are kept.
 */
public class ThreadCountChart {

	public static final int MAX_POINTS = 60;

	private static final String COUNT = "Thread Count";
	private static final String PEAK = "Thread Peak";

	private DefaultCategoryDataset dataset;
	private JFreeChart chart;

	public ThreadCountChart() {
		dataset = new DefaultCategoryDataset();
		chart = ChartFactory.createLineChart("Thread Usage", "Time", "Threads", dataset,
				PlotOrientation.VERTICAL, true, true, false);
		chart.getCategoryPlot().getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);
	}

	/**
	 * Adds a sample as the rightmost point; the oldest is dropped beyond MAX_POINTS.
	 */
	public void append(Integer threadCount, Integer threadPeak, String time) {
		dataset.addValue(threadCount, COUNT, time);
		dataset.addValue(threadPeak, PEAK, time);
		while (dataset.getColumnCount() > MAX_POINTS) {
			dataset.removeColumn(0);
		}
	}

	public JFreeChart getChart() {
		return chart;
	}
}
