/*
 * Sizes, lays out and draws a conditional module as a rounded rectangle holding a rhombus, with a
 * TRUE bar and a FALSE bar along one edge that carry the output plugs. setModule counts the
 * enabled inputs and outputs to choose the width. update then splits the outputs into true and
 * false groups by their position and builds every shape. updateConnectNodes places the input plugs
 * outside the opposite edge and each output plug under its bar. updateConnectNodes reads the bar
 * shapes and counts that update sets, so setModule calls update first. drawModule paints the
 * cached shapes and labels each bar only when it has plugs.
 */
package ui.gui.module;

import data.Position;
import data.module.Module;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.gui.FontManager;
import ui.gui.javazui.ImageManager;
import ui.gui.util.ImageUtils;

/**
 * A class for drawing conditional modules.
 * 
 */
public class ConditionalModuleGUI
    extends AbstractModuleGUI {

  private int rhombusSize;
  private int spaceWidth;

  private Shape true_shape;
  private Shape false_shape;

  private Shape inner_shade_shape;
  private Shape outer_shade_shape;

  private int trueParamCount; // Number of 'true' output parameters
  private int falseParamCount; // Number of 'false' output parameters

  static final long serialVersionUID = 1L;

  private float gradient_dimensions;
  /**
   * Shifts the output plugs 8 pixels so they start at the TRUE bar's left edge.
   */
  private final int trueFalseOffset = 8;

  public static Font trueFalseFont = FontManager.getInstance().getFont(
      "Gill Sans", Font.BOLD, 8);

  /**
   * Constructor
   * @param m
   * @param parentMGP
   */
  public ConditionalModuleGUI(Module m, final ModuleGroupPainter parentMGP) {
    super(m, parentMGP);

    color1 = new Color(187, 190, 225);
    color2 = new Color(117, 133, 193, 230);
    color3 = new Color(20, 30, 123);

    rhombusSize = 60; // Size of inner rhombus

    spaceWidth = 25; // Space between 'true' and 'false' rounded rectangles

    // This call comes after rhombusSize and spaceWidth are set, because the width and the whole
    // layout use them.
    setModule(m);
  }

  /**
   * Updates the rhombus all functional details
   */
  @Override public void update() {
    float delta = 8; // Can be altered to suit rendering

    gradient_dimensions = width > height ? width : height;
    outer_gradient = new GradientPaint(0, 0, color1, gradient_dimensions, gradient_dimensions, color3, true);
    inner_gradient = new GradientPaint(gradient_dimensions, gradient_dimensions, color1, 0, 0, color2, true);

    RoundRectangle2D.Float outer_rectangle = new RoundRectangle2D.Float();
    RoundRectangle2D.Float outer_shade_rectangle = new RoundRectangle2D.Float();
    RoundRectangle2D.Float true_rectangle = new RoundRectangle2D.Float();
    RoundRectangle2D.Float false_rectangle = new RoundRectangle2D.Float();

    int trueFalseHeight = 20;
    int input_margin = 8;
    int trueWidth = 0; // Width of 'true' rectangle
    int i = 0; // Used as counter
    int trueFalseCurvature = 10; // Curvature of TRUE/FALSE rounded rectangles

    trueParamCount = falseParamCount = 0;

    // Outputs are split by their index among all outputs, disabled ones included. With 9
    // parameters the limit is 3, so outputs 0 to 2 go to TRUE and the rest to FALSE, and only
    // enabled ones are counted.
    int limit = module.getParameters().size() / 3; // Split point between 'true' and 'false' outputs
    for (Parameter p : module.getOutputs()) {
      if (p.isEnabled()) {
        if (i < limit) {
          ++trueParamCount;
        }
        else if (i >= limit) {
          ++falseParamCount;
        }
      }
      ++i;
    }

    int falseX = 8; // Distance of 'false' rectangle from module left
    
    // For example, width 121 with 2 true and 3 false plugs gives trueWidth = 8 + 2*21 = 50 and
    // falseX = 50 + 25 = 75, so TRUE spans x 8 to 50 and FALSE spans x 75 to 113.
    if (trueParamCount > 0 && trueParamCount < 3) {
      trueWidth = input_margin;
    }
    trueWidth += trueParamCount * 21;

    // Equal counts split the width evenly around the gap, giving 121/2 - 12 = 48. With no FALSE
    // plugs, TRUE fills the width up to an 8-pixel margin.
    if (trueParamCount == falseParamCount) {
      trueWidth = width / 2 - spaceWidth / 2;
    }

    if (falseParamCount == 0) {
      trueWidth = width - 8;
    }

    if (trueWidth > 0) { // False starting point x from TRUE rectangle width
      falseX = trueWidth + spaceWidth;
    }

    if (orientation == 0) {

      outer_rectangle.setRoundRect(0, 0, width, height, curvature, curvature);
      // The shade rectangle is 3 pixels larger and is painted under the body as its shadow when
      // the module is not selected.
      outer_shade_rectangle.setRoundRect(0, 0, width + 3, height + 3, curvature, curvature);

      true_rectangle.setRoundRect(8, height - trueFalseHeight - 8, trueWidth - 8, trueFalseHeight, trueFalseCurvature, trueFalseCurvature);
      false_rectangle.setRoundRect(falseX, height - trueFalseHeight - 8, width - falseX - 8, trueFalseHeight, trueFalseCurvature, trueFalseCurvature);

      // The rhombus is centred horizontally in a rhombusSize box 4 pixels from the top. The shade
      // is 8 pixels smaller and shifted by half of that, so width 121 puts them at x 30 and x 34.
      inner_shape = makeRhombus(width / 2 - rhombusSize / 2, (int)delta / 2, rhombusSize, rhombusSize);
      inner_shade_shape = makeRhombus(width / 2 - rhombusSize / 2 + (int)delta / 2, (int)delta, rhombusSize - delta, rhombusSize - delta);
    }
    else if (orientation == 1) {

      outer_rectangle.setRoundRect(0, 0, height, width, curvature, curvature);
      outer_shade_rectangle.setRoundRect(0, 0, height + 3, width + 3, curvature, curvature);

      true_rectangle.setRoundRect(height - trueFalseHeight - 8, 8, trueFalseHeight, trueWidth - 8, trueFalseCurvature, trueFalseCurvature);
      false_rectangle.setRoundRect(height - trueFalseHeight - 8, falseX, trueFalseHeight, width - falseX - 8, trueFalseCurvature, trueFalseCurvature);
      
      inner_shape = makeRhombus((int)delta / 2, width / 2 - rhombusSize / 2, rhombusSize, rhombusSize);
      inner_shade_shape = makeRhombus((int)delta, width / 2 - rhombusSize / 2 + (int)delta / 2, rhombusSize - delta, rhombusSize - delta);
    }

    outer_shape = outer_rectangle;
    outer_shade_shape = outer_shade_rectangle;
    progress_animation.setRadius(width / 2 + 20);
    diff_status.setRadius(width / 2 + 20);
    true_shape = true_rectangle;
    false_shape = false_rectangle;
    
    updateIconTransform();
    // Because the module rectangle geometry has changed, the overall bounds
    // which includes the geometry also needs to be updated
    update_overall_bounds = true;
  }

  /**
   * Updates the rhombuses associated connection nodes
   */
  @Override public void updateConnectNodes() {

    // In orientation 0 plugs run along the width and in orientation 1 along the height. The other
    // extent is the rhombus size plus 10, and output plugs are placed just beyond it.
    int Width = 0, Height = 0, length = 0;

    if (orientation == 1) {
      Height = outer_shape.getBounds().height;
      Width = inner_shape.getBounds().width + 10;
      length = Height;
    }
    else {
      Width = outer_shape.getBounds().width;
      Height = inner_shape.getBounds().height + 10;
      length = Width;
    }

    // For example, length 121 and 2 inputs give a gap of (121-32)/3 = 29 pixels, with 16 pixels
    // per plug. Below 4 the gap is set to 4 and the row is centred, so 7 inputs start at
    // -(112+24)/2 + 60 = -8.
    int input_margin = (length - (16 * input_count)) / (input_count + 1);
    int trueLength = 0, falseLength = 0;
    int truePosX = 0, falsePosX = 0; // Starting position of TRUE/FALSE

    if (orientation == 0) {
      trueLength = true_shape.getBounds().width;
      falseLength = false_shape.getBounds().width;
      falsePosX = false_shape.getBounds().x;
    }
    else {
      trueLength = true_shape.getBounds().height;
      falseLength = false_shape.getBounds().height;
      falsePosX = false_shape.getBounds().y;
    }

    // Output placement starts from truePosX, which is 0 here. When the margin is under 4, the
    // branch below centres the TRUE plugs on the TRUE bar before the 8-pixel offset is added.
    int output_margin = truePosX;

    int input_loc = input_margin;
    int output_loc = output_margin;

    if (input_margin < 4)
    {
      input_margin = 4;
      input_loc = -((16*input_count) + 4*(input_count-1))/2 + (length/2);
    }
    if (output_margin < 4)
    {
      output_margin = 4;
      output_loc = -((16*trueParamCount) + 4*(trueParamCount-1))/2 + (trueLength/2);
    }

    output_loc = output_loc + trueFalseOffset;

    Map<Parameter, ModuleConnectNode> new_connect_nodes =
        new HashMap<Parameter, ModuleConnectNode>();

    List<Parameter> params = module.getParameters();

    int i = 0; // Used as counter
    for (Parameter p : params)
    {
      if (!p.isInput()) {
        // The check runs before the increment, so the output whose index equals params.size()/3 is
        // the first FALSE one. It resets spacing and start to the FALSE bar, matching the split in
        // update.
        if (i == params.size() / 3) {
          // Starting point of 'false' rectangle
          output_margin = (falseLength - 16 * falseParamCount) / (falseParamCount + 1);
          output_loc = falsePosX + output_margin;
          if (output_margin < 4) {
            output_margin = 4;
            output_loc = (falsePosX - ((16*falseParamCount) + 4*(falseParamCount-1))/2) + (falseLength/2);
          }
        }
        ++i;
      }

      if (p.isEnabled())
      {
        ModuleConnectNode this_node;
        // Existing nodes are reused so their connection lines survive. Only nodes put into
        // new_connect_nodes remain once it replaces connect_nodes at the end.
        if (connect_nodes.containsKey(p)) { // Already exists
          this_node = connect_nodes.get(p);
          this_node.setParameter(p);
        }
        else {
          this_node = new ModuleConnectNode(this, p);
        }
        new_connect_nodes.put(p, this_node);

        if (orientation == 0)
        {
          this_node.setOrientation(orientation);
          if (p.isInput()) {
            this_node.setPosition(input_loc, -this_node.getHeight() - 1);
            input_loc += this_node.getWidth() + input_margin;

          }
          else {
            this_node.setPosition(output_loc, Height + 4);
            output_loc += this_node.getWidth() + output_margin;
          }
        }
        else if (orientation == 1) {
          this_node.setOrientation(orientation);
          if (p.isInput()) {
            this_node.setPosition(-this_node.getHeight() - 1, input_loc);
            input_loc += this_node.getWidth() + input_margin;
          }
          else {
            this_node.setPosition(Width + 4, output_loc);
            output_loc += this_node.getWidth() + output_margin;
          }
        }
      }
      else {
        // Parameter has been disabled so remove from connect nodes
        if (connect_nodes.containsKey(p)) {
          ModuleConnectNode this_node = connect_nodes.get(p);
          List<ModuleConnectLine> lines = this_node.getConnectionLines();
          // Each line of a disabled parameter is unlinked from both parameters and both nodes,
          // marked for deletion and removed from the painter.
          for (ModuleConnectLine l : lines) {

            ModuleConnectNode node1 = l.getNode1();
            ModuleConnectNode node2 = l.getNode2();

            node1.getParameter().removeConnection(node2.getParameter());
            node2.getParameter().removeConnection(node1.getParameter());

            node1.removeConnectionLine(l);
            node2.removeConnectionLine(l);
            l.setToBeDeleted(true);
            getParentModuleGroupPainter().removeConnectionLine(l);
          }
        }
      }
    }
    connect_nodes = new_connect_nodes;
  }

  public void updateIconTransform() {
    if (icon_image == null) {
      return;
    }
    // Update the affine transformation of the icon image to fill the module
    // rectangle
    double t_width = inner_shape.getBounds().width/2;
    double t_height = inner_shape.getBounds().height/2;

    // The icon is fitted into half of the rhombus bounds and moved a quarter of them in, which
    // centres it. The offsets are divided by the scale because translate is concatenated after it.
    icon_transform = ImageManager.getTransformScaleToFitAndCentre(icon_image,t_width,t_height);
    double tx = (inner_shape.getBounds().x + inner_shape.getBounds().width/4)/ icon_transform.getScaleX();
    double ty = (inner_shape.getBounds().y + inner_shape.getBounds().height/4)/icon_transform.getScaleY();
    icon_transform.translate(tx, ty);
  }

  /**
   * Unlike the concrete module, this counts every enabled parameter, metadata included. Being
   * final keeps the constructor's call from reaching a subclass override.
   */
  @Override public final void setModule(Module m) {

    if (m == null) {
      return;
    }
    module = m;
    Position pos = m.getPosition();
    x = pos.x;
    y = pos.y;

    // Count number of enabled inputs and outputs
    input_count = output_count = 0;
    List<Parameter> params_list = m.getParameters();
    for (Parameter p : params_list) {
      if (p.isEnabled()) {
        if (p.isInput()) {
          ++input_count;
        }
        else {
          ++output_count;
        }
      }
    }

    // Size depends on number of plugs (parameter count)
    height = 100;
    // Up to 4 plugs on each side gives 80 + 25 + 16 = 121 by 100. With 6 outputs the width is 16*6
    // + 5*7 + 25 + 16 = 172; the gap between the bars is added only when outputs set the width.
    if (input_count <= 4 && output_count <= 4) {
      width = (80 + spaceWidth + 16);
    }
    else {
      if (input_count > output_count) {
        width = 16 * input_count + 5 * (input_count + 1) + 16; // depends on number of parameters(plugs)
      }
      else {
        width = 16 * output_count + 5 * (output_count + 1) + spaceWidth + 16; // depends on number of parameters(plugs)
      }
    }

    curvature = 30;

    icon_image = ImageUtils.getIconImage(module.getIconData());
    progress_animation.setHighlightColour(color2);

    update();
    updateConnectNodes();
  }

  /**
   * Draw the conditional module
   * @param g2 graphics
   */
  @Override public void drawModule(Graphics2D g2) {

    Color col1 = new Color(187, 190, 225);
    Color col2 = new Color(117, 133, 200);
    Color col3 = new Color(20, 30, 123);

    // gp1 is the dark fill for the shadow and the rhombus, gp2 fills the body, and gp3 is a solid
    // light fill for the bars.
    GradientPaint gp1 = new GradientPaint(gradient_dimensions,
        gradient_dimensions, col2, 0, 0, col3, true);
    GradientPaint gp2 = new GradientPaint(gradient_dimensions,
        gradient_dimensions, col1, 0, 0, col2, true);
    GradientPaint gp3 = new GradientPaint(gradient_dimensions,
        gradient_dimensions, col1, 0, 0, col1, true);

    BasicStroke defaultStroke = new BasicStroke(1);
    g2.setStroke(defaultStroke);

    if (outer_shape != null) {

      // A selected module gets a 3-pixel yellow outline instead of the shadow.
      if (is_selected) {
        // Draw yellowish selection rectangle behind rectangle
        g2.setColor(Color.yellow);
        g2.setStroke(new BasicStroke(3));
        g2.draw(outer_shape);
        g2.setStroke(defaultStroke);
      }
      else {
        // Draw a dark outline rectangle under
        g2.setPaint(gp1);
        g2.fill(outer_shade_shape);
      }

      // Fill outer shape with lighter colour
      g2.setPaint(gp2);
      g2.fill(outer_shape);

      g2.setStroke(new BasicStroke(2));
      g2.setColor(col3);
      g2.draw(true_shape);
      g2.draw(false_shape);
      g2.setStroke(defaultStroke);

      // Add 'true'/'false' rectangles
      g2.setPaint(gp3);
      g2.fill(true_shape);

      g2.setPaint(gp3);
      g2.fill(false_shape);

      //Inner Rhombus
      g2.setPaint(gp1);
      g2.fill(inner_shape);
      g2.setColor(color2);
      g2.draw(inner_shape);

      //Further shading for depth
      g2.setColor(col1);
      g2.fill(inner_shade_shape);
      g2.setColor(color2);
      g2.draw(inner_shade_shape);

      // Add 'True'/'False' string text
      g2.setColor(Color.WHITE);
      int trueX = 0, falseX = 0, trueY = 0, falseY = 0;

      if (orientation == 0) {
        g2.setFont(trueFalseFont);
        trueX = width / 4 - 15;
        falseX = width * 3 / 4 - 10;
        trueY = falseY = height - 35;
      }
      else {
        // In vertical orientation the labels are drawn with a rotated font and placed in the bars'
        // column.
        AffineTransform fontAT = new AffineTransform();
        double theta = 4.71238898038469; // rotate text 270 degrees
        fontAT.rotate(theta);
        Font theDerivedFont = trueFalseFont.deriveFont(fontAT);
        g2.setFont(theDerivedFont);
        trueX = falseX = height - 35;
        trueY = width / 4 + 15;
        falseY = width * 3 / 4 + (10);

      }

      // A bar is labelled only when it has at least one enabled plug.
      if (trueParamCount > 0) {
        g2.drawString("TRUE", trueX, trueY);
      }
      if (falseParamCount > 0) {
        g2.drawString("FALSE", falseX, falseY);
      }
    }


  }

  @Override protected int drawModuleStatus(Graphics2D g2, int x, int y) {
    // Each status line moves down one font height plus 5 pixels and is indented 20. Returning y
    // lets the caller stack the next line below it.
    y += (5 + module_status_font.getSize());
    x += 20;
    g2.setFont(module_status_font);
    g2.setColor(module_status_color);
    g2.drawString(status, x, y);

    return y;
  }

  /**
   * Draws status2 with the same spacing as drawModuleStatus.
   */
  @Override protected int drawModuleStatus2(Graphics2D g2, int x, int y) {
    y += (5 + module_status_font.getSize());
    x += 20;
    g2.setFont(module_status_font);
    g2.setColor(module_status_color);
    g2.drawString(status2, x, y);

    return y;
  }
}
