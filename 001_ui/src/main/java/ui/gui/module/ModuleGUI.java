package ui.gui.module;

import data.Position;
import data.WorkflowItem;
import data.module.Module;
import data.parameter.Parameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import ui.common.ModuleExecutionStatus;
import ui.gui.AnnotationGUI;
import ui.gui.PopupDescriptionBox;

/**
 * Interface for a ModuleGUI.
 * A ModuleGUI is the GUI representation of a module
 * in a Workflow.
 *
 * @see SmartlineModuleGUI
 * @see DataModuleGUI
 * @see StudyModuleGUI
 */
public interface ModuleGUI extends Comparable<ModuleGUI>, WorkflowItem
{

    /**
     * Shape codes 0 and 1 for how a module is drawn.
     */
    public static final int MODULESHAPE_RECTANGLE = 0;
    public static final int MODULESHAPE_CIRCLE = 1;

    /**
     * Check if this ModuleGUI completely contains the specified coordinates.
     */
    public boolean contains (float x, float y, float w, float h);

    /**
     * Check if this ModuleGUI contains the specified point.
     */
    public boolean contains (float x, float y);

    /**
     * Check if this ModuleGUI contains the specified coordinates.
     */
    public boolean contains (int x, int y);

    /**
     * Check if this ModuleGUI contains the specified point.
     */
    public boolean contains (Point2D point);

    /**
     * Check if this ModuleGUI contains the specified rectangle boundary.
     */
    public boolean contains (Rectangle2D rect);

    /**
     * Check if the specified ModuleConnectNode belongs to this ModuleGUI.
     */
    public boolean containsNode (ModuleConnectNode node);

    /**
     * Get the ModuleConnectNode located at the specified coordinates.
     */
    public ModuleConnectNode connectNodeContains (double x, double y);


    public boolean hasError ();


    public boolean intersects (Rectangle2D rect);

    /**
     * Is the module animating?
     * A module is animating when it is being moved around a workflow.
     *
     * @return
     *   <code>true</code> if the module is animating,
     *   <code>false</code> otherwise.
     */
    public boolean isAnimating();

    /**
     * Is this module in the process of executing?
     */
    public boolean isExecuting();

    /**
     * Is this module incomplete?
     *
     * A module is incomplete if there are still required
     * parameters, where there is no value set.
     */
    public boolean isIncomplete();

    /**
     * Does the display of the module need redrawing?
     */
    public boolean isRedrawNeeded();

    /**
     * Is this module currently selected?
     *
     * @return
     *   <code>true</code> if the module is selected,
     *   <code>false</code> otherwise.
     */
    public boolean isSelected ();

    /**
     * Is this module showing execution status?
     * When a workflow has executed, a module displays its execution status
     * on the canvas by colouring the display of the module and showing the
     * status text.
     *
     * @return
     *   <code>true</code> if the module is showing execution status,
     *    <code>false</code> otherwise.
     */
    public boolean isShowingExecutionStatus ();

    /**
     * Get the showOverviewBox setting.
     * The set value determines wether the module overview box
     * (containing name and status) is visible.
     */
    public boolean isShowOverviewBox();

    /**
     * Get the representative icon ( BufferedImage) for this ModuleGUI.
     */
    public BufferedImage getIcon ();

    /**
     * Get current 1st module colour
     */
    public Color getColor1();

    /**
     * Get current 2nd module colour
     */
    public Color getColor2();
    /**
     * Third module colour, alongside getColor1 and getColor2.
     */
    public Color getColor3();


    /**
     * Get the status colour.
     */
    public Color getStatusColor();

    /**
     * Get associated module height
     */
    public int getHeight();

    /**
     * Get the position of the "output" connect node relative to
     * the "input" connect node.
     *
     * @return
     *     0 or 1
     */
    public int getOrientation();

    /**
     * Get the previous position of the "output" connect node relative to
     * the "input" connect node.
     *
     * @return
     *     0 or 1
     * @see #getOrientation()
     */
    public int getPreviousOrientation();

    /**
     * Get width of the module
     */
    public int getWidth();

    /**
     * Get the current X value of the coordinate position of this ModuleGUI.
     */
    public int getX ();

    /**
     * Get the current Y value of the coordinate position of this ModuleGUI.
     */
    public int getY ();

    /**
     * Get the previous X value of the coordinate position of this ModuleGUI.
     */
    public int getPreviousX();

    /**
     * Get the previous Y value of the coordinate position of this ModuleGUI.
     */
    public int getPreviousY();

    /**
     * Set the ModuleAnnotation to which the distance from this module is
     * the shortest
     *
     * @param annotation
     *      ModuleAnnotation to which the distance from this module is shortest
     *
     */
    public void setNearestAnnotation(AnnotationGUI annotation);

    /**
     * Get the ModuleAnnotation to which the distance from this module is
     * the shortest
     *
     * @return ModuleAnnotation or null if there is none
     */
    public AnnotationGUI getNearestAnnotation();


    /**
     * Set the relative nearest annotation position
     *
     * @param dx
     *      X position of the nearest annotation relative to the position
     *      of the module
     * @param dy
     *      Y position of the nearest annotation relative to the position
     *      of the module
     *
     */
    public void setNearestAnnotationPosition(int dx, int dy);

    /**
     * Get the previous nearest annotation dx position
     *
     * @return relative X position of the nearest annotation
     *
     * @see #getNearestAnnotationPreviousY()
     */
    public int getNearestAnnotationPreviousX();

    /**
     * Get the previous nearest annotation dy position
     *
     * @return relative Y position of the nearest annotation
     *
     * @see #getNearestAnnotationPreviousX()
     */
    public int getNearestAnnotationPreviousY();

    /**
     * Get a mapping of ModuleConnectNode objects to their respective
     * Parameter objects.
     *
     * @return
     *      Mapping of ModuleConnectNode objects to Parameter objects.
     */
    public Map<Parameter, ModuleConnectNode> getConnectNodes();

    /**
     * Get the Module that this GUI represents.
     */
    public Module getModule();

    /**
     * Get a ModuleConnectNode, based on the specified ID.
     *
     * @param id
     *    The ID of the encapsulated Module.
     *
     * @return
     *    The associated ModuleConnectNode for the specified ID,
     *    or null if no such match can be made.
     */
    public ModuleConnectNode getConnectNodeByID(String id);

    /**
     * Get a ModuleConnectNode, based on the specified node name.
     *
     * @param nodeName
     *    The name of the node.
     *
     * @return
     *    The associated ModuleConnectNode for the specified ID,
     *    or null if no such match can be made.
     */
    public ModuleConnectNode getConnectNodeByName(String nodeName);

    /**
     * Get a ModuleConnectNode associated with a parameter.
     */
    public ModuleConnectNode getNode(Parameter parameter);

    /**
     * Get the execution status.
     */
    public ModuleExecutionStatus getExecutionStatus ();

    /**
     * Get the ModuleGroupPainter if this is a ModuleGroup.
     */
    public ModuleGroupPainter getModuleGroupPainter();

    /**
     * Get the ModuleGroupPainter that a ModuleGroup is within.
     * Return null if there's no parent.
     **/
    public ModuleGroupPainter getParentModuleGroupPainter();

    /**
     * Get the ModuleGUIProgress associated with this module.
     */
    public ModuleGUIProgress getProgressAnimation();

    /**
     * Set the PopupDescriptionBox.
     */
    public void setPopupDescriptionBox (PopupDescriptionBox popupDescriptionBox);

    /**
     * Get the PopupDescriptionBox.
     */
    public PopupDescriptionBox getPopupDescriptionBox ();

    /**
     * Get the ModuleOverviewBox.
     */
    public ModuleOverviewBox getOverviewBox();

    /**
     * Get the position of this Workflowbject.
     */
    @Override
    public Position getPosition();

    /**
     * Get bounds relative to the annotation index drawing position
     */
    public Rectangle getAnimationBounds();

    /**
     * Get bounds relative to the module group position
     */
    public Rectangle getBounds();

    /**
     * Get module state
     *
     * @see #setState(int)
     */
    public int getState();

    /**
     * Get overall bounds that includes the module GUI plus painted extras
     * like text description etc.
     */
    public Rectangle getOverallBounds ();

    /**
     * Status text shown when execution status is displayed.
     */
    public String getStatus();
    public String getStatus2();
    public String getStatusDescription();

    /**
     * Nodes are keyed by Parameter, as in getConnectNodes and removeNode.
     */
    public void addNode(ModuleConnectNode node);

    public void removeNode(Parameter parameter);

    public void setExecuting(boolean executing);

    /**
     * Set new base module
     */
    public void setModule(Module new_module);

    /**
     * Set associated module orientation
     */
    public void setOrientation(int orientation);

    /**
     * Set the specified x and y position of this WorkflowObject.
     */
    @Override
    public void setPosition (int x, int y);

    /**
     * Set whether the display of the module needs redrawing.
     */
    public void setRedrawNeeded(boolean redrawNeeded);

    /**
     * Select/unselect this module.
     */
    public void setSelected (boolean selected);

    /**
     * Set show status text.
     *
     * @see #setStatus(int, String, String)
     */
    public void setShowExecutionStatus (boolean show);

    /**
     * Set whether to show the module's overview box.
     *
     * showOverviewBox determines wether the module GUI overview box (showing name and status)
     * will be shown
     *
     * @param showOverviewBox
     */
    public void setShowOverviewBox(boolean showOverviewBox);

    /**
     * Set the module state
     *
     * @see #getState()
     */
    public void setState(int module_state);

    /**
     * Set status of the workflow execution at this module
     *
     * @param newStatus
     *    The new status of the module.
     *
     * @see #setShowExecutionStatus(boolean show)
     */
    public void setStatus(int statusSignal, String newStatus, String newStatusDesc);

    /**
     * Start the animation of a module being moved to a different
     * position.
     *
     * The stopAnimation() must be called to complete this process.
     */
    public void startAnimation();

    /**
     * Stop the animation of the module.
     */
    public void stopAnimation();

    /**
     * Draws the module, using the given Graphics2D
     */
    public void draw (Graphics2D g2);


    /**
     * Update all of the ModuleConnectNodes associated with this module
     * according to parameter information.
     */
    public void updateConnectNodes();

    /**
     * Update the status of the ModuleGUI based on the Module.
     */
    public void updateModule();

    /**
     * Update status text by replacing the original text.
     */
    public void updateStatusLabel();

    /**
     * Update the module - and update the ConnectNode positions
     */
    public void update();


    public void release();


}
