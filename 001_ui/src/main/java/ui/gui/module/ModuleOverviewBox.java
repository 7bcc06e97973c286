/*
 * Shows a floating panel for one module with its icon, name, package name, column header and
 * parameter table. It opens at the module's position converted to viewport coordinates. setModule
 * fills the labels and parameters, then grows the height to fit the parameter content and rebuilds
 * the background shapes and gradients. The close button clears the module's overview flag and the
 * painter's reference to the box.
 */
package ui.gui.module;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;

import ui.gui.javazui.ImageManager;
import ui.gui.javazui.UIContainer;
import ui.gui.javazui.UIImageButton;
import ui.gui.javazui.UILabel;

public class ModuleOverviewBox extends UIContainer
{
   private Color colour1;
   private Color colour2;
   private Color colour3;
   private GradientPaint outer_gradient;
   private GradientPaint inner_gradient;
   private RoundRectangle2D.Float outer_rectangle;
   private RoundRectangle2D.Float inner_rectangle;

   private float title_area_height = 60;
   private float inner_margin = 4;
   
   private ModuleGroupPainter moduleGroupPainter;
   private ModuleGUI module;
   private ModuleOverviewParameterBox parameter_box;
   private UILabel name_label;
   private AffineTransform icon_transform;
   
   private boolean is_modified;
   
   private String boxTopLabel;
   
   public ModuleOverviewBox(ModuleGroupPainter mgp, ModuleGUI m)
   {
      // The box starts at 340 x 160, and setModule replaces the height to fit the parameters.
      super(mgp.panelXtoViewportX(m.getPosition().x), mgp.panelYtoViewportY(m.getPosition().y), 340, 160);
      moduleGroupPainter = mgp;

      
      this.inner_rectangle = new RoundRectangle2D.Float();
      this.outer_rectangle = new RoundRectangle2D.Float();
      
      // Puts the 16-pixel button 6 pixels from the top-right corner; with width 340 that is x =
      // 318, y = 6.
      UIImageButton close_button = new UIImageButton(width - 16 - 6, 6, 16, 16);
      close_button.setActionListener(new ActionCloseBox());
      close_button.setEnabledImage("ui/gui/graphics/icons/red_cross.png");
      close_button.setMouseHoverImage("ui/gui/graphics/icons/red_cross_hover.png");
      close_button.update();
      
      addObject(close_button);
      
      
      
      // module name label
      float x = title_area_height;
      float y = 8;
      
      
      name_label = new UILabel();
      name_label.setFont(AbstractModuleGUI.module_name_font);
      name_label.setColour(Color.WHITE);
      name_label.setPosition((int) x, (int) y);
      name_label.setDimensions(232, AbstractModuleGUI.module_name_font.getSize() + 3);
      addObject(name_label);
      
      
      // The parameter box must exist before setModule and updateBackground run, since both use it.
      parameter_box = new ModuleOverviewParameterBox(this);

      addObject(parameter_box);
      
      is_modified = false;
      
      // Column header drawn under the package name by drawForeground.
      boxTopLabel = "       Name                    Prefix    Value";
      
      setModule(m);
   }
   
   public void setModule(ModuleGUI m)
   {
      module = m;
      
      colour1 = m.getColor1();
      colour2 = m.getColor2();
      colour3 = m.getColor3();

      name_label.setText(m.getModule().getName());
      
      // Without an icon the earlier transform is kept, and drawForeground checks for an icon
      // before using it.
      if (m.getIcon() != null)
      {
         icon_transform = ImageManager.getTransformScaleToFitAndCentre(m.getIcon(), 42, 42);
         // Scales the icon to fit 42 x 42, then shifts it by 6 units; dividing by the scale is
         // needed because translate runs in the scaled space.
         icon_transform.translate(6/icon_transform.getScaleX(), 6/icon_transform.getScaleY());
      }
      
      // The box is sized before setParameters, and the height is recomputed from its content
      // after. Example: content height 100 gives height 60 + 5 + 100 + 5 = 170 and a parameter
      // area of 170 - 60 - 8 = 102.
      parameter_box.setPosition((int) (inner_margin - 1), (int) (inner_margin + title_area_height));
      parameter_box.setDimensions((int) (width - 2 * inner_margin), (int) (height - title_area_height - 2 * inner_margin));
      parameter_box.setParameters(module.getModule().getParameters());
      height = (int) title_area_height
               + 5
               + parameter_box.getContentHeight()
               + 5;
      
      parameter_box.setDimensions((int) (width - 2 * inner_margin), (int) (height - title_area_height - 2 * inner_margin));
      updateBackground();
      super.update();
   }
   
   public void setModified(boolean modified)
   {
      is_modified = modified;
   }
   
   public ModuleGroupPainter getModuleGroupPainter()
   {
      return moduleGroupPainter;
   }
   
   public ModuleGUI getModuleGUI()
   {
      return module;
   }
   
   public ModuleOverviewParameterBox getParameterBox()
   {
      return parameter_box;
   }
   
   public boolean isModified()
   {
      return is_modified;
   }
   
   public void updateBackground()
   {
      float delta = 3;
      double curvature = 20;
      
      
      RoundRectangle2D new_background = new RoundRectangle2D.Double();
      new_background.setRoundRect(0, 0, width, height, curvature, curvature);
      
      // Gradients are rebuilt only when all three colours are set; otherwise the previous
      // gradients stay.
      if (colour1 != null && colour2 != null && colour3 != null)
      {
         float gradient_dimensions = width > height ? width : height;
         outer_gradient = new GradientPaint(0, 0, colour1, gradient_dimensions, gradient_dimensions, colour3, true);
         inner_gradient = new GradientPaint(gradient_dimensions, gradient_dimensions, colour1,
                                         0, 0, colour2, true);
      }
      
      outer_rectangle.setRoundRect(0, 0, width, height, curvature, curvature);
      // The inner rectangle is inset 3 units on each side with corner curvature reduced by 6, so a
      // 3-unit band of the outer gradient frames it.
      inner_rectangle.setRoundRect(delta, delta, width - 2 * delta, height - 2 * delta, curvature - 2 * delta, curvature - 2 * delta);

      parameter_box.updateBackground();
   }
   
   /**
    * Refreshes the parameters only; the box height is not recomputed here.
    */
   public void updateParameterBox()
   {
      parameter_box.setParameters(module.getModule().getParameters());
   }
   
   @Override
   public void drawBackground(Graphics2D g2)
   {
      g2.setPaint(outer_gradient);
      g2.fill(outer_rectangle);
      g2.setPaint(inner_gradient);
      g2.fill(inner_rectangle);

      // A yellow outline marks the box while the mouse is over it.
      if (isMouseHover())
      {
         g2.setColor(Color.YELLOW);
         g2.draw(outer_rectangle);
      }
   }
   
   @Override
   public void drawForeground(Graphics2D g2)
   {
      // draw image
      if (module.getIcon() != null)
      {
         g2.drawImage(module.getIcon(), icon_transform, null);
      }

      float x = title_area_height;
      float y = 0;

      // The baseline moves down 8 units plus the name font height, then 3 units plus the author
      // font height, so the package name sits under the name label. The header goes 17 units
      // lower.
      y += 8 + AbstractModuleGUI.module_name_font.getSize();

      
      y += 3 + AbstractModuleGUI.module_author_font.getSize();
      g2.setColor(Color.LIGHT_GRAY);
      g2.setFont(AbstractModuleGUI.module_author_font);
      g2.drawString(module.getModule().getPackageName(), x, y); 

      g2.setColor(Color.WHITE);
      g2.drawString(boxTopLabel, 5, y+17);
   }
   
   private class ActionCloseBox implements ActionListener
   {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Clears the module's flag first and then drops the painter's reference, which removes
         // this box from view.
         module.setShowOverviewBox(false);
         moduleGroupPainter.setModuleOverviewBox(null);
      }
   }
}
