/*
 * Draws a full circle of a settable radius and colour with a 4-pixel stroke, centred on (0,0) of
 * whatever coordinate space the Graphics2D currently has.
 */
package ui.gui.module;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Arc2D;

public class ModuleDiffGUI {

    private Color color;
    private Arc2D.Float arc;
    private float stroke_width;
    private Stroke stroke;
    private float radius;

    public ModuleDiffGUI(float radius) {
        this.radius = radius;
        stroke_width = 4.0f;
        stroke = new BasicStroke(stroke_width);
        arc = new Arc2D.Float (Arc2D.OPEN);
        // A 0 to 360 degree sweep closes the ring even though the arc type is OPEN.
        arc.setArcByCenter(0.0, 0.0, radius, 0.0, 360.0, Arc2D.OPEN);
    }

    public void setRadius(float new_radius) {
        radius = new_radius;
        // The arc holds its own geometry, so a new radius shows only after the arc is rebuilt
        // here.
        arc.setArcByCenter(0.0, 0.0, radius,0.0, 360.0, Arc2D.OPEN);
    }

    public void draw(Graphics2D g2){

        g2.setColor(getColor());
        g2.setStroke(stroke);
        g2.draw(arc);
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
