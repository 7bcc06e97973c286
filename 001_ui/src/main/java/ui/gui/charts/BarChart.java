/*
 * Wraps a JFreeChart 3D vertical bar chart in a ChartPanel that callers embed in their own
 * layouts. The constructor builds the chart around one DefaultCategoryDataset. setData and
 * setSeriesColor then change that dataset or the renderer and repaint the panel. Each map key
 * becomes its own series inside one shared category, so the bars for all keys sit side by side in
 * a single group.
 */
package ui.gui.charts;

import java.awt.Color;
import java.awt.Paint;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPosition;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.CategoryLabelWidthType;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.text.TextBlockAnchor;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class BarChart{
    /**
     * Shared by the chart and by setData, which clears and refills it in place rather than
     * replacing it.
     */
    private DefaultCategoryDataset dataset = new DefaultCategoryDataset();
    private CategoryPlot plot;
    private JFreeChart barchart;
    private ChartPanel panel;
    private final String title;
    
    public BarChart(String title){
        this.title = title;
        initComponents();
    }
    
    private void initComponents(){
        barchart = ChartFactory.createBarChart3D(title,
                null, "Usage", dataset, PlotOrientation.VERTICAL, 
                true,true,false);
        plot = barchart.getCategoryPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setNoDataMessage("No data available");
        plot.setOutlinePaint(Color.white);
        plot.setForegroundAlpha(0.6f);
        CategoryAxis axis = plot.getDomainAxis();
        CategoryLabelPositions positions = axis.getCategoryLabelPositions();
        // Labels on the left side are anchored at their left edge with no rotation, and their
        // width is capped at 30% of the range.
        CategoryLabelPosition left = new CategoryLabelPosition(
                RectangleAnchor.LEFT, TextBlockAnchor.CENTER_LEFT,
                TextAnchor.CENTER_LEFT, 0.0, CategoryLabelWidthType.RANGE, 0.30f);
        axis.setCategoryLabelPositions(
                CategoryLabelPositions.replaceLeftPosition(positions, left));
        panel = new ChartPanel(barchart);
        // A null popup menu removes the panel's right-click menu.
        panel.setPopupMenu(null);
    }
    
    public void setSeriesColor(String series, Paint paint){
        BarRenderer renderer = (BarRenderer)plot.getRenderer();
        // The index is looked up from keys already in the dataset, so call this after setData has
        // added the series.
        int seriesIndex = dataset.getRowIndex(series);
        renderer.setSeriesPaint(seriesIndex, paint);
        panel.repaint();
    }
    
    /**
     * Synchronized so two callers cannot interleave the clear and the refill of the shared
     * dataset. For example, {cpu=3, mem=5} gives two series, drawn as two bars in one group.
     */
    public synchronized void setData(Map<String, Integer> data){
        dataset.clear();
        String time = "";
        for(String key: data.keySet())
            dataset.addValue(data.get(key), key, time);
        
        panel.repaint();
    }
    
    private String getTimestamp(){
        Date date = new Date();
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        String timestamp = df.format(date);
        return timestamp;
    }

    public ChartPanel getPanel(){
        return panel;
    }
}
