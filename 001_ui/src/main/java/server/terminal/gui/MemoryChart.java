package server.terminal.gui;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Line chart of the server's memory over time: one line each for initial, used, committed and
 * maximum memory (series 0 to 3, the indexes setGraphVisible takes). Only the latest MAX_POINTS
 * samples are kept.
 */
public class MemoryChart {

	public static final int MAX_POINTS = 60;

	private static final String[] SERIES = { "Initial Memory", "Used Memory", "Committed Memory", "Max Memory" };

	private DefaultCategoryDataset dataset;
	private JFreeChart chart;

	public MemoryChart() {
		dataset = new DefaultCategoryDataset();
		chart = ChartFactory.createLineChart("Memory Usage", "Time", "Memory (MB)", dataset,
				PlotOrientation.VERTICAL, true, true, false);
		CategoryPlot plot = chart.getCategoryPlot();
		plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_45);
	}

	/**
	 * Adds a sample as the rightmost point; the oldest is dropped beyond MAX_POINTS.
	 */
	public void append(MemoryData md) {
		String time = md.getTime();
		dataset.addValue(md.getInit(), SERIES[0], time);
		dataset.addValue(md.getUsed(), SERIES[1], time);
		dataset.addValue(md.getCommitted(), SERIES[2], time);
		dataset.addValue(md.getMax(), SERIES[3], time);
		while (dataset.getColumnCount() > MAX_POINTS) {
			dataset.removeColumn(0);
		}
	}

	public void setGraphVisible(int graphIndex, boolean visible) {
		chart.getCategoryPlot().getRenderer().setSeriesVisible(graphIndex, visible);
	}

	public JFreeChart getChart() {
		return chart;
	}
}
