/*
 * Wraps a JFreeChart 3D pie chart in a ChartPanel, with one DefaultPieDataset that setData clears
 * and refills. Section labels come from a nested generator that shows each key with its value and
 * its share of the total. Section colours are stored per key, so they carry over between setData
 * calls that reuse the same keys.
 */
package ui.gui.charts;

import java.awt.Color;
import java.awt.Paint;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

public class PieChart {
    private DefaultPieDataset dataset = new DefaultPieDataset();
    private PiePlot3D plot;
    private JFreeChart piechart;
    private ChartPanel panel;
    private final String title;
    
    public PieChart(String title){
        this.title = title;
        initComponents();
    }
    
    private void initComponents(){
        piechart = ChartFactory.createPieChart3D(title,
                dataset, false, false, false );
        plot = (PiePlot3D)piechart.getPlot();
        plot.setBackgroundPaint(Color.white);
        plot.setNoDataMessage("No data available");
        plot.setOutlinePaint(Color.white);
        // A start angle of 270 degrees places the first section at the bottom of the pie.
        plot.setStartAngle(270);
        plot.setLabelGenerator(new CustomLabelGenerator());
        plot.setLabelGap(0.02);
        // A label may take at most 20% of the plot width.
        plot.setMaximumLabelWidth(0.2);
        plot.setForegroundAlpha(0.5f);
        // Null outline and shadow paints turn those label decorations off.
        plot.setLabelOutlinePaint(null);
        plot.setLabelShadowPaint(null);
        plot.setLabelBackgroundPaint(Color.WHITE);
        panel = new ChartPanel(piechart);
        panel.setPopupMenu(null);
    }
    
    public void setSeriesColor(String key, Paint paint){
        // The colour is keyed by section key, so it can be set before that key exists in the
        // dataset.
        plot.setSectionPaint(key, paint);
    }
    
    public void setTitle(String title){
        piechart.setTitle(title);
        panel.repaint();
    }
    
    //this is not synchronized; callers must synchronize
    //when multiple threads are involved
    public void setData(Map<String, Integer> data){
        // Clearing first makes keys missing from the new map disappear; the map's iteration order
        // sets the order of the sections.
        dataset.clear();
        for(String key: data.keySet()){
            dataset.setValue(key, data.get(key));
        }
        panel.repaint();
    }
    
    public ChartPanel getPanel(){
        return panel;
    }
    
    /**
     * Recomputes the total for every label by summing all sections. The values must be Integers,
     * which setData ensures.
     */
    static class CustomLabelGenerator implements PieSectionLabelGenerator{
        public String generateSectionLabel(PieDataset dataset, Comparable key) {
            if (dataset == null) {
                return null;
            }
            int total=0;
            for(int i=0;i<dataset.getItemCount();i++){
                total += ((Integer)dataset.getValue(i)).intValue();
            }
            int value = ((Integer)dataset.getValue(key)).intValue();
            double percent=0.0;
            // A zero total gives 0%. For example, sections of 2 and 1 give a total of 3, so key A
            // with value 2 is labelled A, a newline, then 2 (66.67%).
            if(total!=0) percent = value*100.0/total;
            DecimalFormat df = new DecimalFormat("#.##");
            return key+"\n"+value+" ("+df.format(percent)+"%)";
        }

        public AttributedString generateAttributedSectionLabel(PieDataset dataset, Comparable key) {
            return null;
        }
    }
    
}
