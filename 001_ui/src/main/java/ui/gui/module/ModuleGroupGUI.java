/*
 * Draws a module group as a filled rounded rectangle inside a dashed, translucent halo, sized from
 * its count of enabled parameters. setModule copies the module's position, derives the width and
 * fixed height, then calls update(). update() rebuilds the gradients and shapes, resizes the
 * progress and diff rings to the group's width, and refits the icon.
 * getChildrenModuleGUIsRecursive walks nested groups through the painter to collect every
 * descendant GUI.
 */
package ui.gui.module;

import data.Position;
import data.module.Module;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedList;
import java.util.List;

import ui.gui.javazui.ImageManager;
import ui.gui.util.ImageUtils;

public class ModuleGroupGUI extends AbstractModuleGUI
{
   static final long serialVersionUID = 1L;
   
   public ModuleGroupGUI(Module m, ModuleGroupPainter parentMGP)
   {
      super(m, parentMGP);
      // drawModule uses color1 for the inner fill and color2 for the dashed outline; color3 only
      // feeds the outer gradient.
      color1 = new Color(187, 190, 225);
      color2 = new Color(117, 133, 193, 230);
      color3 = new Color( 20,  30, 123);
      
      setModule(m);
   }
   
   @Override
   public void update()
   {
      // Each gradient spans a square on the larger side and cycles past it.
      float gradient_dimensions = width > height ? width : height;
      outer_gradient = new GradientPaint(0, 0, color1, gradient_dimensions, gradient_dimensions, color3, true);
      inner_gradient = new GradientPaint(gradient_dimensions, gradient_dimensions, color1, 0, 0, color2, true);

      // The halo extends 20 units beyond the inner rectangle on every side. Its corner arc grows
      // by 2 * delta so the corners follow the inner curve.
      float delta = 20;
      
      RoundRectangle2D.Float outer_rectangle = new RoundRectangle2D.Float();
      RoundRectangle2D.Float inner_rectangle = new RoundRectangle2D.Float();
      
      // Orientation 1 swaps width and height. Any other value leaves both rectangles at their
      // empty defaults.
      if (orientation == 0)
      {
         inner_rectangle.setRoundRect(0, 0, width, height, curvature, curvature);
         outer_rectangle.setRoundRect(-delta, -delta, width + 2f * delta, height + 2f * delta, curvature + 2f * delta, curvature + 2f * delta);
      }
      else if (orientation == 1)
      {
         inner_rectangle.setRoundRect(0, 0, height, width, curvature, curvature);
         outer_rectangle.setRoundRect(-delta, -delta, height + 2f * delta, width + 2f * delta, curvature + 2f * delta, curvature + 2f * delta);
      }
      
      outer_shape = outer_rectangle;
      inner_shape = inner_rectangle;

      // Example: a width of 58 gives ring radius 41, which is 29 + 12, so the ring clears the
      // group's sides.
      progress_animation.setRadius(width/2 + 12);
      diff_status.setRadius(width/2 + 12);
      updateIconTransform();
      update_overall_bounds = true;
   }
   
   @Override
   protected void drawModule(Graphics2D g2)
   {
      if (outer_shape != null)
      {
         // A selected group gets a translucent yellow halo in place of the grey one.
         if (is_selected)
         {
            g2.setColor(new Color(255,255,0, 72));
            g2.fill(outer_shape);
         }
         else
         {
            // Otherwise, fill outer rectangle with a grayish colour.
            g2.setColor(new Color(120, 120, 133,32));
            g2.fill(outer_shape);
         }
         
         // Dashes are 4 units drawn and 4 skipped, at width 2.
         Stroke module_group_stroke = new BasicStroke(2.0f,
                                             BasicStroke.CAP_ROUND,
                                             BasicStroke.JOIN_MITER,
                                             12,
                                             new float[]{4.0f, 4.0f},
                                             0.0f);
         
         g2.setColor(color2);
         g2.setStroke(module_group_stroke);
         g2.draw(outer_shape);
         
         g2.setColor(color1);
         g2.fill(inner_shape);
      }
   }
   
   /**
    * Returns this group followed by its contents in depth-first order; a nested group contributes
    * itself and its whole subtree.
    */
   public List<ModuleGUI> getChildrenModuleGUIsRecursive()
   {
      List<ModuleGUI> mguiList = new LinkedList<ModuleGUI>();
      mguiList.add(this);
      // The cast throws ClassCastException unless the module is a ModuleGroup.
      ModuleGroup mg = (ModuleGroup) module;
      for (Module m : mg.getModules())
      {
         ModuleGUI mgui = selfMGP.getModuleGUI(m);
         if (mgui instanceof ModuleGroupGUI)
         {
            mguiList.addAll(((ModuleGroupGUI) mgui).getChildrenModuleGUIsRecursive());
         }
         else
         {
            mguiList.add(mgui);
         }
      }
      return mguiList;
   }
   
   /**
    * Needs inner_shape, so it is called from update() after the shapes are built.
    */
   public void updateIconTransform()
   {
      if (icon_image == null)
      {
         return;
      }
      icon_transform = ImageManager.getTransformScaleToFitAndCentre(icon_image, (double) inner_shape.getBounds().width, (double) inner_shape.getBounds().height);
      // translate works in the already scaled space, so dividing by the scale moves the icon by
      // exactly the inner shape's offset.
      icon_transform.translate(inner_shape.getBounds().x / icon_transform.getScaleX(),
                               inner_shape.getBounds().y / icon_transform.getScaleY());
   }

   @Override
   public final void setModule(Module m)
   {
      // A null module is ignored and the previous module stays in place.
      if (m == null) return;
      module = m;
      
      Position pos = m.getPosition();
      x = pos.x;
      y = pos.y;

      // The counts are reset so that repeated calls don't accumulate; disabled parameters are not
      // counted.
      input_count = 0;
      output_count = 0;
      
      // Count the number of input and output parameters of this module.
      for (Parameter p : m.getParameters())
      {
         if (p.isEnabled())
         {
            if (p.isInput())
            {
               input_count ++;
            }
            else
            {
               output_count ++;
            }
         }
      }
      
      // Compute the width from the number of input/output parameters.
      // The width of each input/output parameter is 16,
      // while the horizontal spacing between parameters on each side is 5.
      if (input_count > output_count)
      {
         // Example: 3 inputs and 2 outputs give 16*3 + 5*4 = 68; with no enabled parameters the
         // width is 5.
         width = 16 * input_count + 5 * (input_count + 1);
      }
      else
      {
         width = 16 * output_count + 5 * (output_count + 1);
      }

      height = 60;
      curvature = 20;

      icon_image = ImageUtils.getIconImage(module.getIconData());
      
      // setHighlightColour also clears every progress status flag of this group.
      progress_animation.setHighlightColour(MODULESTATUSCOLOR_RUNNING);
      
      // update() needs the new width and height first; the connect nodes are updated after the
      // shapes.
      update();
      updateConnectNodes();
   }
}
