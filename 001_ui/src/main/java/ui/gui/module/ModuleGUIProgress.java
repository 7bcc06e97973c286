/*
 * Draws a ring of short arc segments centred on the origin around a module and colours it by the
 * module's status. update() splits the circle into one segment per 6 units of radius and rebuilds
 * the matching bounds; setRadius and setSize call it, so the geometry follows the latest radius
 * and stroke width. Each status setter first clears every flag through reset(), so at most one
 * status flag is set at a time. While the inherited running flag is true, draw() highlights only
 * the segment whose index equals the inherited state value, and error or complete colours still
 * win.
 */
package ui.gui.module;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;

import ui.common.AnimationTimer;

public class ModuleGUIProgress extends AnimationTimer
{
    /**
     * Stroke width used by the one-argument constructor; update() pads the bounds by this width on
     * every side.
     */
    public static float DEFAULT_STROKE_WIDTH = 4.0f;
    /**
     * These statics stay null until the first instance is built, and every constructor call
     * reassigns them. Each instance copies them into its own fields at construction, so
     * reassigning a static afterwards does not recolour existing instances.
     */
    public static Color HIGHLIGHT_COLOUR     = null;
    public static Color COMPLETE_COLOUR      = null;
    public static Color BACKLOGGED_COLOUR    = null;
    public static Color QUEUED_COLOUR        = null;
    public static Color RUNNING_COLOUR       = null;
    public static Color ERROR_COLOUR         = null;
    public static Color GREY_COLOUR          = null;
    public static Color INCOMPLETE_COLOUR    = null;
    public static Color CANCELLED_COLOUR     = null;

    private float radius;
    /**
     * Angles in degrees: each segment gets 360 / segment count, split three quarters arc and one
     * quarter gap.
     */
    private float segment_extent;
    private float segment_margin;
    private Color highlight_colour;
    private Color complete_colour;
    private Color backlogged_colour;
    private Color queued_colour;
    private Color running_colour;
    private Color error_colour;
    private Color grey_colour;
    private Color incomplete_colour;
    private Color cancelled_colour;
    private Stroke stroke;
    private float stroke_width;
    /**
     * Status flags, kept so that at most one is true because each setter calls reset() before
     * setting its own.
     */
    private boolean is_complete;
    private boolean is_executing;
    private boolean is_error;
    private boolean is_initializing;
    private boolean is_submitting;
    private boolean is_backlogged;
    private boolean is_queued;
    private boolean is_incomplete;
    private boolean is_cancelled;

    /**
     * Arcs are built around (0,0), so callers must translate the graphics to the ring's centre
     * before draw().
     */
    private List<Arc2D> arcs;
    private Rectangle bounds;

    public ModuleGUIProgress(float _radius)
    {
        this(_radius, DEFAULT_STROKE_WIDTH);
    }

    public ModuleGUIProgress(float _radius, float _stroke_width)
    {
        radius = _radius;

        BACKLOGGED_COLOUR    = new Color(108, 151, 168, 230);
        QUEUED_COLOUR        = new Color( 23,  72, 115, 230);
        HIGHLIGHT_COLOUR     = Color.BLACK;
        COMPLETE_COLOUR      = new Color(0.3f, 0.6f, 0.3f, 0.7f);
        ERROR_COLOUR         = new Color(0.9f, 0.1f, 0.1f, 0.75f);
        GREY_COLOUR          = new Color(0.85f,0.85f,0.85f);
        INCOMPLETE_COLOUR    = new Color(204, 153,  51);
        CANCELLED_COLOUR     = new Color(154, 154, 154);
        RUNNING_COLOUR       = GREY_COLOUR; // reserved to show when a module is RUNNING
                                            // but not initializing, highlighted or complete

        backlogged_colour    = BACKLOGGED_COLOUR;
        queued_colour        = QUEUED_COLOUR;
        running_colour       = RUNNING_COLOUR;
        highlight_colour     = HIGHLIGHT_COLOUR;
        complete_colour      = COMPLETE_COLOUR;
        error_colour         = ERROR_COLOUR;
        grey_colour          = GREY_COLOUR;
        incomplete_colour    = INCOMPLETE_COLOUR;
        cancelled_colour     = CANCELLED_COLOUR;

        stroke_width         = _stroke_width;
        stroke               = new BasicStroke(stroke_width);
        // The bounds pad the radius by the stroke width, so they are computed once it is set.
        update();
        // Starts the ring with no status, so draw() falls through to the grey colour unless the
        // inherited running flag is set.
        reset();
    }

    public void setRadius(float new_radius)
    {
        radius = new_radius;
        update();
    }

    /**
     * Changes the stroke width, not the radius; the bounds grow by the new width on each side once
     * update() runs.
     */
    public void setSize(float new_size)
    {
        stroke_width = new_size;
        stroke = new BasicStroke(stroke_width);
        update();
    }

    public void setExecuting(boolean executing)
    {
        // Clearing first makes this state replace any previous one; passing false leaves every
        // status flag cleared.
        reset();
        is_executing = executing;
    }

    public void setComplete(boolean complete)
    {
        reset();
        is_complete = complete;
    }

    public void setError(boolean error)
    {
        reset();
        is_error = error;
    }

    public void setInitializing(boolean initializing)
    {
        reset();
        is_initializing = initializing;
    }

    public void setSubmitting(boolean submitting)
    {
        reset();
        is_submitting = submitting;
    }

    public void setBacklogged(boolean backlogged)
    {
        reset();
        is_backlogged = backlogged;
    }

    public void setQueued(boolean queued)
    {
        reset();
        is_queued = queued;
    }

    public void setIncomplete(boolean incomplete)
    {
        reset();
        is_incomplete = incomplete;
    }

    public void setCancelled(boolean cancelled)
    {
        reset();
        is_cancelled = cancelled;
    }

    /**
     * This also clears every status flag, so a caller that sets the colour must set the status
     * afterwards.
     */
    public void setHighlightColour(Color colour)
    {
        reset();
        highlight_colour = colour;
    }

    public boolean isExecuting()
    {
        return is_executing;
    }

    public boolean isComplete()
    {
        return is_complete;
    }

    public boolean isError()
    {
        return is_error;
    }

    public boolean isInitializing()
    {
        return is_initializing;
    }

    public boolean isSubmitting()
   {
       return is_submitting;
   }

    public boolean isBacklogged()
    {
        return is_backlogged;
    }

    public boolean isQueued()
   {
       return is_queued;
   }

    public boolean isIncomplete()
    {
        return is_incomplete;
    }

    public boolean isCancelled()
   {
       return is_cancelled;
   }

    public Rectangle getBounds()
    {
        return bounds;
    }

    /**
     * Being final, the call from the constructor always runs this body and never a subclass
     * override.
     */
    public final void reset()
    {
        is_error = false;
        is_complete = false;
        is_executing = false;
        is_initializing = false;
        is_submitting = false;
        is_backlogged = false;
        is_queued = false;
        is_incomplete = false;
        is_cancelled = false;
    }

    public void update()
    {
        // Example: radius 36 gives 6 segments, div 60, extent 45 and margin 15. The first arc
        // starts at 7.5 degrees, and each later one starts 60 degrees lower. A radius below 6
        // gives zero segments, so the loop never runs and draw() paints nothing.
        number_of_segments = (int)(radius / 6);
        float div = 360f / number_of_segments;
        segment_extent = div * 0.75f;
        segment_margin = div * 0.25f;
        arcs = new ArrayList<>();
        // Starting at half a margin centres the gap between the last arc and the first one on the
        // zero angle.
        float theta = segment_margin / 2f;
        for (int i = 0; i < number_of_segments; i++)
        {
            Arc2D.Float new_arc = new Arc2D.Float(Arc2D.OPEN);
            new_arc.setArcByCenter(0, 0, radius, theta, segment_extent, Arc2D.OPEN);
            arcs.add(new_arc);
            theta -= (segment_extent + segment_margin);
        }
        // Example: radius 36 and stroke 4 give (-40, -40, 80, 80); the int casts drop any
        // fraction.
        bounds = new Rectangle((int) (-radius - stroke_width),
                               (int) (-radius - stroke_width),
                               (int) (2 * radius + 2 * stroke_width),
                               (int) (2 * radius + 2 * stroke_width));
    }

    public void draw(Graphics2D g2)
    {
        for (int i = 0; i < arcs.size(); i++)
        {
            Arc2D this_arc = arcs.get(i);

            // The colour is chosen in priority order. Error and complete override the animation,
            // and the running animation hides the backlogged, queued, executing, incomplete and
            // cancelled colours.
            if (is_error)
            {
                g2.setColor(error_colour);
            }
            else if (is_complete)
            {
                g2.setColor(complete_colour);
            }
            else if (running)
            {
                if (i == state)
                {
                    g2.setColor(highlight_colour);
                }
                else
                {
                    g2.setColor(grey_colour);
                }
            }
            else if (is_backlogged)
            {
                g2.setColor(backlogged_colour);
            }
            else if (is_queued)
            {
                g2.setColor(queued_colour);
            }
            else if (is_executing)
            {
                g2.setColor(running_colour);
            }
            else if (is_incomplete)
            {
                g2.setColor(incomplete_colour);
            }
            else if (is_cancelled)
            {
               g2.setColor(cancelled_colour);
            }
            else
            {
                g2.setColor(grey_colour);
            }

            // The stroke is set for every segment because the same Graphics2D may carry another
            // stroke in from the caller.
            g2.setStroke(stroke);
            g2.draw(this_arc);
        }
    }
}
