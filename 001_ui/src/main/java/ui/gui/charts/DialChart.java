/*
 * Draws a gauge with two concentric scales: an outer percentage scale with green, orange and red
 * bands, and an inner scale of absolute counts. Dataset 0 holds a fraction that drives the needle,
 * and dataset 1 holds the raw count. setData divides by the inner scale's upper bound, which
 * starts at zero, so setLimit must run first for any nonzero percentage to appear. setData then
 * moves the needle toward the new fraction in 0.01 steps on the calling thread.
 */
package ui.gui.charts;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.StandardGradientPaintTransformer;

public class DialChart {
    /**
     * Fraction of the limit, from 0.0 up to 1.05, read by the needle on scale 0.
     */
    private DefaultValueDataset percentData = new DefaultValueDataset(0.0);
    /**
     * Raw count of used items, tied to the inner count scale by mapDatasetToScale.
     */
    private DefaultValueDataset numData = new DefaultValueDataset(0.0);
    private DialPlot dialplot;
    private JFreeChart chart;
    private ChartPanel panel;
    private final String title;
    
    public DialChart(String title){
        this.title = title;
        initComponents();
    }
    
    public void setBackground(GradientPaint gp){
        DialBackground db = new DialBackground(gp);
        db.setGradientPaintTransformer(
        new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
        dialplot.setBackground(db);
    }
    
    private void initComponents(){
        dialplot = new DialPlot();
        // A view of 0 to 1 in both directions draws the whole dial rather than a cropped part of
        // it.
        dialplot.setView(0.0, 0.0, 1.0, 1.0);
        dialplot.setDataset(0, percentData);
        dialplot.setDataset(1, numData);
        
        DialTextAnnotation annotation = new DialTextAnnotation(title);
        annotation.setFont(new Font("Dialog", Font.BOLD, 14));
        annotation.setRadius(0.7);
        dialplot.addLayer(annotation);
        
        StandardDialFrame frame = new StandardDialFrame();
        dialplot.setDialFrame(frame);
        GradientPaint gp = new GradientPaint(new Point(), new Color(255, 255, 255),
                new Point(), new Color(175, 210, 225));
        setBackground(gp);
        
        //percentage data
        StandardDialScale percentScale = new StandardDialScale(0.0, 1.0, -120, -300, 0.1, 4);
        // The percent scale runs from 0.0 to 1.0 over a 300-degree sweep starting at -120 degrees,
        // with major ticks every 0.1 and four minor ticks between them; the ##% format labels 0.1
        // as 10%.
        percentScale.setFirstTickLabelVisible(true);
        percentScale.setTickRadius(0.85);
        percentScale.setTickLabelFormatter(new DecimalFormat("##%"));
        percentScale.setTickLabelOffset(0.15);
        percentScale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 14));
        percentScale.setTickLabelPaint(Color.BLACK);
        dialplot.addScale(0, percentScale);
        
        //absolute count data
        StandardDialScale numScale = new StandardDialScale(0.0, 0.0, -120, -300, 1, 1);
        // The upper bound starts at zero, so the count scale has no range until setLimit sets one;
        // setLimit also replaces the tick increment of 1.
        numScale.setFirstTickLabelVisible(true);
        numScale.setTickRadius(0.55);
        numScale.setTickLabelFormatter(new DecimalFormat("##"));
        numScale.setTickLabelOffset(0.15);
        numScale.setTickLabelFont(new Font("Dialog", Font.PLAIN, 10));
        numScale.setTickLabelPaint(Color.BLACK);
        dialplot.addScale(1, numScale);
        
        // Bands are fractions on the percentage scale: green below 0.5, orange from 0.5 to 0.7,
        // red from 0.7 to 1.0. They form a thin ring just outside the tick radius of 0.85.
        StandardDialRange lightRange = new StandardDialRange(0.0, 0.5, Color.green);
        lightRange.setInnerRadius(0.89);
        lightRange.setOuterRadius(0.92);
        dialplot.addLayer(lightRange);
        StandardDialRange moderateRange = new StandardDialRange(0.5, 0.7, Color.orange);
        moderateRange.setInnerRadius(0.89);
        moderateRange.setOuterRadius(0.92);
        dialplot.addLayer(moderateRange);
        StandardDialRange heavyRange = new StandardDialRange(0.7, 1.0, Color.red);
        heavyRange.setInnerRadius(0.89);
        heavyRange.setOuterRadius(0.92);
        dialplot.addLayer(heavyRange);
        
        // Pin(0) follows dataset 0, the percentage.
        DialPointer percentNeedle = new DialPointer.Pin(0);
        percentNeedle.setRadius(0.75);
        dialplot.addLayer(percentNeedle);
        // Ties dataset 1 to scale 1, so counts are read against the count scale rather than the
        // percentage scale.
        dialplot.mapDatasetToScale(1, 1);
        
        DialCap cap = new DialCap();
        cap.setRadius(0.1);
        dialplot.setCap(cap);
        
        // No chart title is passed, because the annotation already draws the title inside the
        // dial; the legend is off.
        chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, dialplot, false);
        panel = new ChartPanel(chart);
        panel.setPopupMenu(null);
        chart.setBackgroundPaint(Color.white);
    }
    
    public void setLimit(int limit){
        StandardDialScale scale = (StandardDialScale)dialplot.getScale(1);
        // Only the integer part of the current bound is compared, so a repaint happens only on a
        // whole-number change. Major ticks are spaced for about twelve intervals: a limit of 40
        // gives ceil(40/12.0) = 4, so there is a tick every 4.
        int currentLimit = (int)scale.getUpperBound();
        if(currentLimit!=limit){
            scale.setUpperBound(limit);
            scale.setMajorTickIncrement(Math.ceil(limit/12.0));
            panel.repaint();
        }
    }
    
    /**
     * The percentage uses integer arithmetic. For example, 10 used of a limit of 40 gives 25,
     * which becomes 0.25. 50 used of 40 gives 125, which is clipped to 105 so the needle stops
     * just past full. A zero limit leaves the percentage at 0.
     */
    public void setData(int numUsed){
        StandardDialScale scale = (StandardDialScale)dialplot.getScale(1);
        int limit = (int)scale.getUpperBound();
        int percent = 0;
        if(limit!=0) percent = (numUsed * 100) / limit;
        if(percent>105) percent = 105;
        
        numData.setValue(numUsed);
        double current = percentData.getValue().doubleValue();
        double theNew = percent/100.0;
        double diff = current - theNew;
        // Locale.ROOT keeps '.' as the decimal mark, so Double.valueOf can parse what format
        // produces. Rounding every step to two places keeps floating-point drift from pushing diff
        // past zero between steps.
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        
        try{
            // Each step moves 0.01, then sleeps 10 ms and repaints, all on the calling thread. A
            // move from 0.0 to 1.0 therefore blocks for about 100 steps, roughly one second.
            if(diff<0){
                while(diff<0){
                    diff = Double.valueOf(twoDForm.format(diff+0.01));
                    current = Double.valueOf(twoDForm.format(current+0.01));
                    percentData.setValue(current);
                    Thread.sleep(10);
                    panel.repaint();
                }
            }else if(diff>0){
                while(diff>0){
                    diff = Double.valueOf(twoDForm.format(diff-0.01));
                    current = Double.valueOf(twoDForm.format(current-0.01));
                    percentData.setValue(current);
                    Thread.sleep(10);
                    panel.repaint();
                }
            }
        }catch(Exception ex){
            // On interruption or a parse failure the needle jumps straight to the target. The
            // interrupt flag is restored so the caller still sees it.
            if(ex instanceof InterruptedException) Thread.currentThread().interrupt();
            percentData.setValue(theNew);
            ex.printStackTrace();
        }
        
        panel.repaint();
        
    }
    
    public ChartPanel getPanel(){
        return panel;
    }
}
