package ui.gui.module;

import data.Filetype;
import data.Variable;
import data.module.ConditionalModule;
import data.parameter.ConcreteParameter;
import data.parameter.ExportedParameter;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import ui.gui.FontManager;
import ui.gui.javazui.UILabel;

/**
 * A data structure to hold information about nodes on a ModuleGUI.
 *
 */
public class ModuleConnectNode {

    // Public constants related to the connect type
    //
    //  0 - Node is not visible
    //  1 - Node represents an input parameter
    //  2 - Node represents an output parameter
    //  3 - Node is a small smartline node, drawn in blue
    //  5 - Node represents an error, drawn in red
    public static final int MODULECONNECTTYPE_INVISIBLE = 0;
    public static final int MODULECONNECTTYPE_INPUT = 1;
    public static final int MODULECONNECTTYPE_OUTPUT = 2;
    public static final int MODULECONNECTTYPE_SMARTLINE = 3;
    public static final int MODULECONNECTTYPE_ERROR = 5;

    /**
     * Shared by every node and reassigned by each constructor; used for the name text drawn beside
     * error and smartline nodes.
     */
    public static Font node_status_font;

    // Position and size
    public int x, y;
    public int width, height;

    // Orientation and drawing info
    private int orientation;
    private int module_connect_type;
    private Rectangle bounds;

    private Object draw_shape;
    private Object export_shape;
    private Color colour1;
    /**
     * Shared by all nodes. The constructor only sets it when it is still null, so a colour
     * assigned earlier is kept.
     */
    public static Color colour_module_selected;
    private BasicStroke stroke1;

    // Extra info
    private String name;
    private ModuleGUI moduleGUI;
    private Parameter parameter;
    private List<ModuleConnectLine> connection_lines; // Lines connecting the node to other nodes

    private UILabel parameter_name_label; // Label used to show the parameter name next to the node

    // Is satisfied, and is selected (both are used when filling and colouring the node)
    private boolean is_satisfied;
    private boolean is_selected;

    // Show the parameter name on the node
    private boolean show_parameter_name = false;
    private boolean parameter_name_label_needs_update = false;

    private boolean smartline_node = false;


    /**
     * Leaves the node with no parameter and no shape. Until setParameter or setType is called,
     * draw returns at once.
     */
    public ModuleConnectNode (ModuleGUI _moduleGUI)
    {
        moduleGUI = _moduleGUI;
        // Fetched again on every construction, which overwrites the shared static font.
        node_status_font = FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 12);

        if (colour_module_selected == null)
           colour_module_selected = new Color(200, 200, 40); // Node highlight colour

        x = 0;
        y = 0;

        // Set default height and width
        height = 16;
        width = 16;

        // Set default parameters
        orientation = 0;
        is_satisfied = false;
        is_selected = false;
        name = "";
        parameter = null;
        connection_lines = new ArrayList<ModuleConnectLine>();

        colour1 = new Color(117, 133, 193);
        stroke1 = new BasicStroke(1.0f);

        // Hit area for contains and the anchor for error and smartline name text. setPosition
        // keeps it in step with x and y.
        bounds = new Rectangle(x, y, width, height);

        // Create label used to display parameter name
        parameter_name_label = new UILabel();
        parameter_name_label.setFont(FontManager.getInstance().getFont("Gill Sans", Font.BOLD, 11));
        // An alpha of 0.5f gives half-transparent black text.
        parameter_name_label.setColour(new Color(0, 0, 0, 0.5f));
        parameter_name_label.setAutoResizeX(true);

        // Set the node to invisible initially
        module_connect_type = MODULECONNECTTYPE_INVISIBLE;
    }

    /**
     * new_parameter must not be null, because setParameter dereferences it at once.
     */
    public ModuleConnectNode (ModuleGUI _moduleGUI, Parameter new_parameter)
    {
        // Call the no parameter constructor
        this(_moduleGUI);

        // Set parameter
        setParameter(new_parameter);
    }

    /**
     * Any earlier setType, such as error or smartline, is replaced by input or output here,
     * depending on isInput.
     */
    public final void setParameter(Parameter new_parameter)
    {
        // Set parameter
        parameter = new_parameter;
        name = parameter.getName();

        if (parameter.isInput())
            module_connect_type = MODULECONNECTTYPE_INPUT;
        else
            module_connect_type = MODULECONNECTTYPE_OUTPUT;

        // updateShape reads module_connect_type and parameter, so it must run after both are
        // assigned.
        updateShape();
        updateSatisfied();

        // Indicate the name label needs to be updated before drawing
        parameter_name_label_needs_update = true;
    }

    public void setPosition(int new_x, int new_y)
    {
        // The deltas must be taken before x and y are overwritten.
        int delta_x = new_x - this.x;
        int detla_y = new_y - this.y;

        this.x = new_x;
        this.y = new_y;

        bounds.setBounds(x, y, width, height);

        // Attached lines are recomputed only after x and y hold the new position.
        for (ModuleConnectLine l : connection_lines){
            l.calculateLines();
        }

        updateShape();
        parameter_name_label_needs_update = true;

        // Detect smartlines, and move each connected smartline node by half
        // of this node's displacement
        for (ModuleConnectLine line : getConnectionLines()) {
            // This node may be either end of the line, so take the other end.
            ModuleConnectNode node = line.getNode1();
            if (node == this) {
                node = line.getNode2();
            }

            // Is the connecting node a smartline?
            if (node.isSmartlineNode()) {
                ModuleGUI smart_mgui = node.getModuleGUI();
                int smart_mgui_x = smart_mgui.getX();
                int smart_mgui_y = smart_mgui.getY();

                smart_mgui.setPosition(smart_mgui_x + delta_x / 2, smart_mgui_y + detla_y / 2);
            }
        }
    }

    /**
     * Rebuilds the shape for the new type. A later setParameter sets the type back to input or
     * output.
     */
    public void setType(int new_module_connect_type){
        module_connect_type = new_module_connect_type;
        updateShape();
    }

    public void setName(String new_name) {
        this.name = new_name;
    }
    /**
     * updateSatisfied may overwrite this value the next time it runs.
     */
    public void setSatisfied(boolean b) {
        is_satisfied = b;
    }
    public void setSelected(boolean b){
        this.is_selected = b;
    }
    /**
     * Does not rebuild the shape. The arrowhead keeps its old direction until updateShape runs
     * again, for example through setPosition.
     */
    public void setOrientation(int o){
        orientation = o;
    }
    public void setShowParameterName(boolean b){
        show_parameter_name = b;
    }

    /**
     * Builds "[moduleID.]name[=values] | [list] (type)". For "File" parameters the file types
     * replace "(type)". Requires a parameter. Inside a ModuleGroupGUI the parameter must be an
     * ExportedParameter whose getLinkedParameterResursive result is a ConcreteParameter, otherwise
     * the casts throw.
     */
    public String getToolTip() {

        StringBuilder toolTip = new StringBuilder();

        // If it's a module group, we add the module ID first
        if (moduleGUI instanceof ModuleGroupGUI) {
            ExportedParameter ep = (ExportedParameter)parameter;
            ConcreteParameter cp = (ConcreteParameter)ep.getLinkedParameterResursive();
            toolTip.append(cp.getModule().getID());
            toolTip.append(".");
        }

        toolTip.append(parameter.getName());
        List<Variable> values = parameter.getValues();

        // Values are joined as "v1, v2, ". With no values, val stays null and no "=" part is
        // appended.
        StringBuilder sb = new StringBuilder();
        //
        // Cycle through the actual parameter values.
        for (Variable value : values) {
            sb.append(value.getRawValue()).append(", ");
        }
        String val = null;
        // remove last ", "
        if (sb.length() > 2) {
           val = sb.toString().substring(0, sb.length() - 2);
        }

        if(val != null){
            // Keeps a head and a tail cut at "/" where possible. The head ends after the last "/"
            // at or before index 20, else at 20. Example: length 100 with a "/" at 11 and at 30
            // gives from=12 and to=30. The kept length 100-30+12=82 is over 60, so it falls back
            // to 20 and 80: 20 characters, " . . . ", then the last 20.
            if (val.length() > 60) {
                int len = val.length();
                int from = val.lastIndexOf("/", 20) + 1;
                if (from <= 0) from = 20;
                int to = val.lastIndexOf("/", len - from);
                // A result of 0 or less covers both "not found" (-1) and a "/" at index 0.
                if (to <= 0) to = len - from;

                if (len - to + from > 60) {
                  from = 20;
                  to = len - 20;
                }
                toolTip.append("=");
                toolTip.append(val.substring(0, from));
                toolTip.append(" . . . ");
                toolTip.append(val.substring(to));
            } else {
                if (val.length() > 0) {
                   toolTip.append("=");
                   toolTip.append(val);
                }
            }
        }
        String parameterType = parameter.getParameterType();
        String list = "";
        if (parameter.isListFile()) list = " list";

        // Exact, case-sensitive match on the type name.
        if (parameterType.equals("File")) {
            toolTip.append(" |").append(list);
            toolTip.append(getFileTypesString());
        } else {
            toolTip.append(" |").append(list).append(" (");
            toolTip.append(parameterType);
            toolTip.append(")");
        }

        if (parameter.isExported()) {
          toolTip.append(" (Exported)");
        }

        return toolTip.toString();

    }

    /**
     * Returns "" unless the parameter type is "File". Each type renders as " (ext,need1,...)",
     * with "*" for an empty extension. Example: "txt" needing "idx", plus an empty extension,
     * gives " (txt,idx) (*)".
     */
    public String getFileTypesString() {
        StringBuilder toolTip = new StringBuilder();
        String parameterType = parameter.getParameterType();
        if (parameterType.equals("File")) {
           List<Filetype> filetypes = parameter.getFileTypes();
           StringBuilder tmpTip = new StringBuilder();
           for (Filetype ft : filetypes) {
               tmpTip.append(" (");
               if (ft.getExtension().length() == 0) {
                  tmpTip.append('*');
               } else {
                  tmpTip.append(ft.getExtension());
               }
               List<String> needsList = ft.getNeeds();
               for(String needs : needsList) {
                   tmpTip.append(",");
                   tmpTip.append(needs);
               }
               tmpTip.append(")");
           }
           // Over 65 characters, the head ends just after the last ')' at or before index 25. The
           // tail starts four characters past the last ')' at or before len - from. If there is no
           // ')' in the first 26 characters, from is 0 and the head is empty.
           if (tmpTip.length() > 65) {
               int len = tmpTip.length();
               int from = tmpTip.lastIndexOf(")", 25) + 1;
               int to = Math.min(tmpTip.lastIndexOf(")", len - from) + 4, len);
               toolTip.append(tmpTip.substring(0, from));
               toolTip.append(" . . . ");
               toolTip.append(tmpTip.substring(to));
           } else {
               toolTip.append(tmpTip);
           }
       }
       return toolTip.toString();
    }


    public int getWidth(){
        return width;
    }
    public int getHeight(){
        return height;
    }

    /**
     * These setters do not rebuild draw_shape or bounds. Callers must call updateShape themselves,
     * as setSmartlineNode does.
     */
    private void setWidth(int w) {
      width = w;
    }
    private void setHeight(int h) {
      height = h;
    }

    public boolean isSmartlineNode() {
        return smartline_node;
    }
    /**
     * One-way: nothing clears the flag. It shrinks the node to 1x1. The flag is separate from
     * MODULECONNECTTYPE_SMARTLINE. The flag drives how neighbours move in setPosition; the type
     * drives the colour in draw.
     */
    public void setSmartlineNode() {
        smartline_node = true;
        setWidth(1);
        setHeight(1);
        updateShape();
    }

    public int getOrientation(){
        return orientation;
    }

    public ModuleGUI getModuleGUI() {
        return moduleGUI;
    }
    public Parameter getParameter(){
        return parameter;
    }

    public int getType(){
        return module_connect_type;
    }
    /**
     * Returns the node's own list, not a copy. Changing it while setPosition or draw iterates over
     * it would throw ConcurrentModificationException.
     */
    public List<ModuleConnectLine> getConnectionLines(){
        return connection_lines;
    }
    public boolean isShowingParameterName(){
        return show_parameter_name;
    }

    /**
     * No duplicate check: the same line can be added more than once.
     */
    public void addConnectionLine(ModuleConnectLine new_line)
    {
        connection_lines.add(new_line);
    }

    public void updateConnectionLines()
    {
        for (ModuleConnectLine l : connection_lines){
            l.calculateLines();
        }
    }

    /**
     * Removes only the first occurrence of the line.
     */
    public boolean removeConnectionLine(ModuleConnectLine line)
    {
        return connection_lines.remove(line);
    }

    /**
     * Compares by identity. Passing this node returns true as soon as it has any line, since it is
     * an end of each one.
     */
    public boolean isConnectedTo(ModuleConnectNode other_node)
    {
        for (ModuleConnectLine this_line : connection_lines)
        {
            if (this_line.getNode1() == other_node
                || this_line.getNode2() == other_node)
                return true;
        }
        return false;
    }

    /**
     * Walks the chain of linked exported parameters and sets the flag on each, and on the
     * ConcreteParameter at the end. The node's own parameter is not set. If the parameter is not
     * an ExportedParameter, nothing happens.
     */
    public void setConnectdByParent(boolean b){
        Parameter p = getParameter();

            if(p instanceof ExportedParameter){

                Parameter p2 = null;
                ExportedParameter ep = (ExportedParameter) p;
                p2 = ep.getLinkedParameter();
                while(p2 instanceof ExportedParameter){
                    p2.setConnectedByParent(b);
                    ep = (ExportedParameter)p2;
                    p2 = ep.getLinkedParameter();
                }

                if(p2 instanceof ConcreteParameter) {
                    ConcreteParameter cp = (ConcreteParameter) p2;
                    cp.setConnectedByParent(b);
                }
            }
    }

    /**
     * Check if there is at least one value for this parameter.
     * Optional parameters could have no values, since they are not required.
     *
     */
    public void updateSatisfied()
    {
        // A node without a parameter keeps whatever is_satisfied it already had.
        if (parameter == null)
            return;

        is_satisfied = false;

        // If the parameter is optional (cardinality 0), it will be satisfied.
        if (parameter.getCardinality() == 0) {
           is_satisfied = true;
           return;
        }

        // Cycle through the actual parameter values.
        List<Variable> values = parameter.getValues();
        // One non-null, non-empty raw value is enough. An empty list leaves the node unsatisfied.
        for (Variable v : values) {
           String value = v.getRawValue();
           if (value != null && value.length() != 0) {
               is_satisfied = true;
               return;
           }
        }
    }


    /**
     * Vertices run left, top, right, bottom, and the halves are truncated. Example: (0,0) at 16x16
     * gives (0,8), (8,0), (16,8), (8,16).
     */
    public static Polygon makeRhombus(int x, int y, float width, float height) {
       // Create a rhombus given the width and height.
       // The x and y are the top-left corner of the rhombus' bounding box.
       int[] xx = new int[4];
       int[] yy = new int[4];
       xx[0] = x;
       yy[0] = y + (int)(height/2.0f);
       xx[1] = x + (int)(width/2.0f);
       yy[1] = y;
       xx[2] = x + (int)width;
       yy[2] = y + (int)(height/2.0f);
       xx[3] = x + (int)(width/2.0f);
       yy[3] = y + (int)height;
       Polygon output_rhombus = new Polygon(xx, yy, 4);
       return output_rhombus;
    }

    /**
     * The shape depends on type, parameter, orientation, x, y, width and height, so this must be
     * re-run after any of them changes. export_shape is a ring about 3 pixels outside draw_shape.
     */
    public void updateShape()
    {

        if (module_connect_type == MODULECONNECTTYPE_INVISIBLE)
        {
            draw_shape = null;
            export_shape = null;
        }
        else if (module_connect_type == MODULECONNECTTYPE_INPUT || module_connect_type == MODULECONNECTTYPE_ERROR || module_connect_type == MODULECONNECTTYPE_SMARTLINE)
        {
            // Flow control input is a Rhombus
            if (parameter != null && parameter.getParameterType().equals("Flow Control")){
                // The node is an inset rhombus, the outer rhombus is the export ring.
                export_shape = makeRhombus(x, y, width, height);
                // Inset by 3 on every side. For 16x16 this is a 10x10 rhombus from (3,3), inside
                // the export ring.
                draw_shape = makeRhombus(x+3, y+3, width-6, height-6);
            }
            else if(parameter != null && parameter.getCardinality() == 0){
                // Optional parameters are drawn as a rectangle with a margin of 4 pixels.
                int margin = 4;
                // For 16x16 at (0,0), the rectangle is 8x8 at (4,4) and the ring is 14x14 at
                // (1,1).
                Rectangle2D.Float input_rect = new Rectangle2D.Float(x+margin, y+margin, width-2*margin, height-2*margin);
                draw_shape = input_rect;

                Rectangle2D.Float export_ring = new Rectangle2D.Float(x+margin-3, y+margin-3, width-2*margin+6, height-2*margin+6);
                export_shape = export_ring;
            }
            else{
                // Other parameters are drawn as a circle with a margin of 2 pixels.
                int margin = 2;
                // For 16x16 at (0,0), the circle is 12x12 at (2,2). The ring is 18x18 at (-1,-1),
                // which extends past bounds.
                Ellipse2D.Float input_circle = new Ellipse2D.Float(x+margin,y+margin,width-2*margin,height-2*margin);
                draw_shape = input_circle;

                Ellipse2D.Float export_ring = new Ellipse2D.Float(x+margin-3,y+margin-3,width-2*margin+6,height-2*margin+6);
                export_shape = export_ring;
            }
        }
        else if (module_connect_type == MODULECONNECTTYPE_OUTPUT)
        {
            // Flow control output is a Rhombus
            if (parameter != null && parameter.getParameterType().equals("Flow Control")){
                // The node is an inset rhombus, the outer rhombus is the export ring.
                export_shape = makeRhombus(x, y, width, height);
                draw_shape = makeRhombus(x + 3, y + 3, width - 6, height - 6);
            }
            else{
                // Standard output node is drawn as an arrowhead, it's position depending on the orientation of the module
                // to which the node is connected.
                int[] xx = new int[3];
                int[] yy = new int[3];
                int[] xx_outer = new int[3];
                int[] yy_outer = new int[3];

                // Points down. For 16x16 at (0,0) the vertices are (1,1), (14,1), (8,12), since
                // 14.4 and 12.8 truncate to 14 and 12. The outer ring is (-4,-2), (19,-2), (8,17).
                if (orientation == 0)
                {
                    xx[0] = x + (int)(width*0.1);
                    yy[0] = y + (int)(height*0.1);
                    xx[1] = x + (int)(width*0.9);
                    yy[1] = yy[0];
                    xx[2] = x + (width/2);
                    yy[2] = y + (int)(height*0.8);

                    xx_outer[0] = x + (int)(width*0.1)-5;
                    yy_outer[0] = y + (int)(height*0.1)-3;

                    xx_outer[1] = x + (int)(width*0.9)+5;
                    yy_outer[1] = yy_outer[0];

                    xx_outer[2] = x + (width/2);
                    yy_outer[2] = y + (int)(height*0.8)+5;

                } else if (orientation == 1)
                {
                    // Points right. For 16x16 at (0,0) the vertices are (1,1), (1,14), (12,8).
                    xx[0] = x + (int)(width*0.1);
                    yy[0] = y + (int)(height*0.1);
                    xx[1] = xx[0];
                    yy[1] = y + (int)(width*0.9);
                    xx[2] = x + (int)(height*0.8);
                    yy[2] = y + (width/2);

                    xx_outer[0] = x + (int)(width*0.1)-3;
                    yy_outer[0] = y + (int)(height*0.1)-5;

                    xx_outer[1] = xx_outer[0];
                    yy_outer[1] = y + (int)(width*0.9)+5;

                    xx_outer[2] = x + (int)(height*0.8)+5;
                    yy_outer[2] = y + (width/2);
                }

                Polygon output_triangle = new Polygon(xx, yy, 3);
                draw_shape = output_triangle;

                Polygon outer_triangle = new Polygon(xx_outer, yy_outer, 3);
                export_shape = outer_triangle;
            }
        }
        else
        {
            // Any other type, including unknown values, gets no shape, so draw returns early.
            draw_shape = null;
            export_shape = null;
        }
    }

    /**
     * Uses the module's orientation, not the node's. It reads the label's measured width, so the
     * label must have been updated with a Graphics2D first.
     */
    public void updateParameterNameLabel() {
        if (moduleGUI.getOrientation() == 0) {
            // With orientation 0 the label is rotated a quarter turn. Inputs sit above the node;
            // outputs sit below, offset by the label width.
            parameter_name_label.setRotation(-Math.PI/2);

            if (parameter.isInput())
                parameter_name_label.setPosition(this.x + 3, this.y - 10);
            else
                parameter_name_label.setPosition(this.x + 3, this.y + parameter_name_label.getWidth() + 3 );
        } else {
            parameter_name_label.setRotation(0);

            if (parameter.isInput()) {
                parameter_name_label.setPosition(this.x - parameter_name_label.getWidth() - 1, this.y - 5);
            } else {
                parameter_name_label.setPosition(this.x + this.width + 1, this.y - 5);
            }
        }
    }

    public void draw(Graphics2D g2)
    {
        // Quit if the shape is null or this thing is not visible
        if (draw_shape == null || module_connect_type == MODULECONNECTTYPE_INVISIBLE)
            return;

        // If there is a parameter, and the parameter name should be shown, draw it.
        if (show_parameter_name) {
            // Text is set and measured only after setParameter or setPosition flags it, not on
            // every repaint.
            if (parameter_name_label_needs_update) {  
                parameter_name_label.setText(parameter.getName() + " (" + parameter.getParameterType() + ")");
                parameter_name_label.update(g2);
                updateParameterNameLabel();
                parameter_name_label_needs_update = false;
            }
        }

        // Draw the main node shape
        if (module_connect_type == MODULECONNECTTYPE_ERROR)
        {
            // Error nodes are filled red. The name is drawn 3 pixels right of bounds, with its
            // baseline at the bottom edge.
            g2.setPaint(Color.RED);
            g2.setStroke(stroke1);
            g2.fill((Shape) draw_shape);

            g2.setFont(node_status_font);
            g2.drawString(name, (bounds.x + bounds.width + 3), bounds.y + bounds.height);
        }
        else if (module_connect_type == MODULECONNECTTYPE_SMARTLINE)
        {
            g2.setPaint(Color.BLUE);
            g2.setStroke(stroke1);
            g2.fill((Shape) draw_shape);

            g2.setFont(node_status_font);
            g2.drawString(name, (bounds.x + bounds.width + 3), bounds.y + bounds.height);
        }
        else
        {
            // This branch dereferences parameter, so input and output nodes must have one.
            boolean module_is_selected = moduleGUI.isSelected();

            // Draw the shape of the node, same as the module itself if the module is selected
            if (is_selected || module_is_selected)
                g2.setPaint(colour_module_selected);
            else
                g2.setPaint(colour1);

            // Highlight the output nodes of a conditional module that are
            // not exported with a thicker stroke.
            boolean isConditionalNotExportedOutput = (
                  parameter.getModule() instanceof ConditionalModule &&
                  !parameter.isExported() &&
                  !parameter.isInput());
            if (isConditionalNotExportedOutput) {
               g2.setStroke(new BasicStroke(2.0f));
            } else {
               g2.setStroke(stroke1);
            }

            // Draw the main node shape (rectangle, circle, triangle or rhombus)
            g2.draw((Shape) draw_shape);

            // Default stroke
            if (isConditionalNotExportedOutput) {
               // Restores the 1-pixel stroke so the export ring is drawn thin.
               g2.setStroke(this.stroke1);
            }

            // Draw a ring around the shape if the parameter is exported
            if (export_shape != null && parameter.isExported())
            {
               g2.draw((Shape) export_shape);
            }

            // Filled when satisfied, connected, or exported and connected by parent; otherwise
            // only the outline is drawn.
            if (is_satisfied || connection_lines.size() > 0 || (parameter.isExported() && parameter.isConnectedByParent()))
            {
                if (is_selected || module_is_selected)
                    g2.setPaint(colour_module_selected);
                else
                    g2.setPaint(colour1);
                g2.fill((Shape) draw_shape);
            }
        }

        // Draw the parameter label
        if (show_parameter_name)
            parameter_name_label.draw(g2);
    }

    public boolean contains(double x, double y)
    {
        // Hit testing uses the bounding rectangle, not the drawn shape.
        return bounds.contains(x, y);
    }


    public void release()
    {
        // Remove connections
        for (ModuleConnectLine mcl : connection_lines){
            mcl.release();
        }
        // The list is cleared only after the loop, so the iteration over it is not disturbed.
        connection_lines.clear();
    }

}
