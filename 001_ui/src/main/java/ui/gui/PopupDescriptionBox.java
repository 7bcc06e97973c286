/*
 * Draws a tooltip-style box with a bold title and a white description. When images are registered,
 * it also draws an image area to the box's left, with Prev and Next buttons and an index counter
 * beneath it. Setters mark needs_update, and the next draw measures the label and description with
 * the Graphics2D to size the box. Draw also remembers that Graphics2D, so later calls such as an
 * image-count change or a button click can repaint the thumbnail through the ModuleGroupPainter.
 * Image paths are keyed by index and read from disk on each draw.
 */
package ui.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JViewport;

import ui.gui.javazui.UIButton;
import ui.gui.javazui.UITextBox;
import ui.gui.module.ModuleGroupPainter;

/**
 * 
 * Class which creates a pop-up box. Extension of the {@link PopupInfoBox} class.
 */
public class PopupDescriptionBox extends PopupInfoBox
{
	private UITextBox description;

	private Map<Integer,String> imagepaths;
	private int imagecount;
	private UITextBox indexImageText;
	
	private UITextBox invalidImageText;

	/**
	 * This is the nominal thumbnail size. Placeholders are drawn at double size, so the reserved
	 * area is 128 by 128 pixels, which the fixed 128 offsets in updatePosition and draw rely on.
	 */
	private final int imgH = 64;
	private final int imgW = 64;
	
	private UIButton nextButton, prevButton;
	
	/**
	 * Zero-based key into imagepaths for the image being shown; mousePressed wraps it in both
	 * directions.
	 */
	private int currentImageIndex;
	/**
	 * The last Graphics2D passed to draw. setImageCount, updateImage, updateBounds and
	 * mousePressed do nothing visual until a draw has set it.
	 */
	private Graphics2D currentG2;
	private ModuleGroupPainter mgp;
	
	private Shape imageBounds;

	private JViewport viewport;
    
    private Font f9b	= FontManager.getInstance().getFont("Helvetica", Font.BOLD, 9);
    private Font f10	= FontManager.getInstance().getFont("Helvetica", Font.PLAIN, 10);
    private Font f10b	= FontManager.getInstance().getFont("Helvetica", Font.BOLD, 10);
    private Font f12	= FontManager.getInstance().getFont("Helvetica", Font.BOLD, 12);
    
	public PopupDescriptionBox(JViewport viewport)
	{
		this.viewport = viewport;
		
		imagepaths = new HashMap<Integer, String>();
		currentImageIndex = 0;
		description = new UITextBox();
		description.setAutoExpandY(true);
		description.setFont(f10);
		description.setColour(Color.WHITE);
		
		stroke = new BasicStroke(1f);
		stroke_colour = Color.BLACK;
		fill_colour = new Color(0.3f, 0.1f, 0.5f, 0.9f);

		needs_update = false;
		
		Color bgc = Color.LIGHT_GRAY;
		
		nextButton = new UIButton(0, 0, 45, 15);
		nextButton.setBackgroundColour(bgc);
		nextButton.setFontColour(Color.BLACK);
		nextButton.setFont(f12);
		nextButton.setText("Next >");
		
		prevButton = new UIButton(0, 0, 45, 15);
		prevButton.setBackgroundColour(bgc);
		prevButton.setFontColour(Color.BLACK);
		prevButton.setFont(f12);
		prevButton.setText("< Prev");
		
		indexImageText = new UITextBox();
		indexImageText.setFont(f10b);
		indexImageText.setDimensions(40,15);
		indexImageText.setColour(Color.BLACK);
		indexImageText.setBackgroundColour(Color.WHITE);
		
		invalidImageText = new UITextBox();
		invalidImageText.setFont(f12);
		invalidImageText.setAutoExpandY(true);
		invalidImageText.setColour(Color.BLACK);
		invalidImageText.setText("Not Available");
		
		imageBounds = new Rectangle(0,0,0,0);
	}
	
	public void setMGP(ModuleGroupPainter mgp){
		this.mgp = mgp;
	}
	
	/**
	 * Unlike the base class, this does not flag a redraw. It puts the description 5 pixels below
	 * the title, while update(Graphics2D) later moves it to 2 pixels below.
	 */
	public void setPosition(int _x, int _y)
	{
		x = _x;
		y = _y;

		label.setPosition(border_x, border_y);

		description.setPosition(border_x, border_y + label.getHeight() + 5);
	}
	
	/**
	 * Set the box position but ensure the box remains inside the visible viewport
	 * Return true if the position has been changed
	 * 
	 * @return true if the position has been changed
	 */
	public boolean updatePosition()
	{
		boolean updated = false;
		
		//Move box to the right if needed
		if(x < 128)
		{
			x = 128;
			updated = true;
		}
		
		// Turns y from canvas coordinates into the viewport's frame by removing the scroll offset
		// and adding the viewport's own y, so spacey is the room left below the box.
		int canvasy = y - (int)viewport.getViewPosition().getY() + viewport.getY();
		
		int spacey = viewport.getHeight() - canvasy;
		
		//Move box up if needed
		if(spacey < 143)
		{
			y = (y - 128 - 15) + spacey;
			updated = true;
		}
		
		return updated;
	}
	
	public void setDimensions(int _width, int _height)
	{
		width = _width;
		height = _height;

		// The label's height is taken from its font's point size.
		label.setDimensions(width - border_x * 2, label.getFont().getSize());

		description.setDimensions(width - 2 * border_x, height - 2 * border_y);
		
		needs_update = true;
	}

	public void setTitle(String _text)
	{
		label.setText(_text);

		needs_update = true;
	}

	/**
	 * Indices need not be contiguous. An index with no path shows "Not Available" when it is
	 * reached.
	 */
	public void setImage(int index, String image)
	{
		imagepaths.put(index, image);
	}
	
	/**
	 * A positive count may move the box inward. If it moved and a draw has happened, the box is
	 * re-measured and its new bounds are repainted. The width test skips the image area while it
	 * is still the initial empty rectangle.
	 */
	public void setImageCount(int imagecount)
	{
		this.imagecount = imagecount;
		if(imagecount > 0)
		{
			boolean updated = updatePosition();
			if(updated && mgp != null && currentG2 != null)
			{
				update(currentG2);
				mgp.repaint(this.getBounds());
				Rectangle rec = getImageBounds();
				if(rec.getWidth() > 1)
					mgp.repaint(rec);
			}
		}
	}
	
	public int getImageCount()
	{
		return imagecount;
	}
	
	public void setDescription(String _description)
	{
		description.setText(_description);

		needs_update = true;
	}

	public void setAlpha(float a)
	{
		fill_colour = new Color(0.3f, 0.1f, 0.5f, a);
	}

	public void update()
	{
		float curvature = 2.0f;
		RoundRectangle2D new_background_shape = new RoundRectangle2D.Float();
		new_background_shape.setRoundRect(0, 0, width, height, curvature, curvature);
		background_shape = new_background_shape;

		// Bounds extend one pixel past width and height to cover the outline drawn on the shape's
		// edge.
		bounds = new Rectangle(x, y, width + 1, height + 1);
		
		// The image area starts 133 pixels left of x (128 for the image plus a 5-pixel gap) and is
		// 148 wide. With several images it is 16 pixels taller to hold the button row.
		if(imagecount == 1){
			imageBounds = new Rectangle(x-imgW*2-5,y,imgW*2+20,imgH*2+1);			
		}else if(imagecount > 1){
			imageBounds = new Rectangle(x-imgW*2-5,y,imgW*2+20,imgH*2+17);
		}
	}

	/**
	 * Height is recomputed from the content, adding the description height plus 5 pixels of
	 * spacing. Width is recomputed from the title only when there is no description; otherwise it
	 * keeps the value from setDimensions.
	 */
	public void update(Graphics2D g2)
	{
		label.setPosition(border_x, border_y);
		label.update(g2);

		height = label.getHeight() + 2 * border_y;
		if (!description.getText().equals(""))
		{
			description.setPosition(border_x, border_y + label.getHeight() + 2);
			description.update(g2);
			height += 2 + description.height + 3;
		}
		else
		{
			width = label.getWidth() + 2 * border_x;
		}

		update();

		needs_update = false;
	}

	public void draw(Graphics2D g2)
	{
		currentG2 = g2;
		if (needs_update)
			update(g2);

		AffineTransform saved_transform = g2.getTransform();

		g2.translate(x, y);
		
		if (background_shape != null)
		{
			if (stroke != null)
			{
				Stroke saved_stroke = g2.getStroke();
				g2.setStroke(stroke);
				g2.setColor(stroke_colour);
				g2.draw(background_shape);
				g2.setStroke(saved_stroke);
			}

			g2.setPaint(fill_colour);
			g2.fill(background_shape);
		}
		
		label.draw(g2);
		description.draw(g2);

		g2.setTransform(saved_transform);

		// Image controls are drawn after the transform is restored, so they use canvas coordinates
		// to the left of the box.
		redraw_needed = false;
		
		//draw image controls
		if(imagecount > 0)
		{
			if(imagecount > 1)
			{
				boolean hideTotal = false;
				//set the text box depending on number size
				if(currentImageIndex < 99 && imagecount < 999){
					indexImageText.setFont(f10b);
				}else if(currentImageIndex >= 99 && currentImageIndex < 999 && imagecount < 999){
					indexImageText.setFont(f9b);
				}else{
					indexImageText.setFont(f10b);
					hideTotal = true;
				}
				if(hideTotal){
					indexImageText.setText(" "+(currentImageIndex+1));
				}else{
					indexImageText.setText((currentImageIndex+1)+"/"+imagecount);
				}
				// The counter sits 87 pixels left of x, Next 48 pixels left and Prev 133 pixels
				// left, all one pixel below the 128-pixel image area.
				indexImageText.setPosition(x-128+41,y+128+1);
				indexImageText.draw(g2);
				
				nextButton.setPosition(x-48, y+128+1);
				nextButton.update();
				nextButton.draw(g2);
				
				prevButton.setPosition(x-128-5, y+128+1);
				prevButton.update();
				prevButton.draw(g2);
			}
			
			String path = imagepaths.get(currentImageIndex);
			invalidImageText.setPosition(x-128+20, y+64);
			if (path == null){
				invalidImageText.draw(g2);
				return;
			}
			
			// A read error shows "Not Available". An unreadable or undecodable file makes
			// loadImage return null, and a black square is painted instead.
			BufferedImage image;
			try
			{
				image = loadImage(path);
			}
			catch (Exception e)
			{
				invalidImageText.draw(g2);
				return;
			}
			if (image == null)
			{
				g2.setPaint(Color.black);
				g2.fillRect(x - 69 - imgW, y, imgW*2, imgH*2);
			} 
				
			else 
			{
				int imgw = image.getWidth();
				int imgh = image.getHeight();
				
				// Draws the image at twice its own size, ending 5 pixels left of the box, with
				// black behind any transparent pixels.
				g2.drawImage(image, x - imgw*2 - 5, y , imgw*2, imgh*2, Color.BLACK, null);
			}
		}
	}
	
	private BufferedImage loadImage(String path) throws IOException{
		File thumb = new File(path);
		if(thumb.canRead()){
			// try-with-resources closes the stream whether or not decoding succeeds.
			try (InputStream is = new BufferedInputStream(new FileInputStream(thumb))) {
				BufferedImage image = ImageIO.read(is);
				
				return image;
			}
		}
		return null;
	}

	/**
	 * Redraws only the thumbnail onto the remembered Graphics2D after the index changes, then asks
	 * the painter to repaint a region 128 wide and 144 high. Unlike draw, it enlarges images under
	 * 32 pixels to at least 64 on screen and uses no background colour. A missing path returns
	 * without any repaint.
	 */
	public void updateImage()
	{
		if(currentG2 == null || imagecount <= currentImageIndex || mgp == null)
			return;
		
		String path = imagepaths.get(currentImageIndex);
		if (path == null)
			return;
		
		BufferedImage image;
		try
		{
			image = loadImage(path);
		}
		catch (Exception e)
		{
			invalidImageText.draw(currentG2);
			return;
		}

		if (image == null)
		{
			currentG2.setPaint(Color.black);
			currentG2.fillRect(x - imgW*2 - 5, y, imgW*2, imgH*2);
		}
		else
		{
			int imgw = image.getWidth();
			if (imgw < 32)
				imgw = 32;
			int imgh = image.getHeight();
			if (imgh < 32)
				imgh = 32;
			
			currentG2.drawImage(image, x-imgw*2 - 5, y, imgw*2, imgh*2, null);
		}
		
		mgp.repaint(new Rectangle(x-imgW*2-5,y,imgW*2,imgH*2+16));
	}
	
	public void updateBounds()
	{
		if(currentG2 != null)
			update(currentG2);
	}
	
	public Rectangle getImageBounds()
	{
		return imageBounds.getBounds();
	}

	/**
	 * Clicks are tested against the buttons' last drawn positions. Next wraps from the last index
	 * to 0 and Prev from 0 to the last, so with 3 images, Prev at index 0 goes to 2. Returns true
	 * only when a button took the click.
	 */
	public boolean mousePressed(int m_x, int m_y)
	{
		if(imagecount > 1 && currentG2 != null)
		{
			if(isNextImage(m_x, m_y))
			{
				currentImageIndex++;
				if(currentImageIndex >= imagecount)
					currentImageIndex = 0;
				updateImage();
				return true;
			}
			
			if(isPrevImage(m_x, m_y))
			{
				currentImageIndex--;
				if(currentImageIndex < 0)
					currentImageIndex = imagecount-1;
				updateImage();
				return true;
			}
		}
		return false;
	}

	private boolean isNextImage(int x, int y)
	{
		return (x >= nextButton.getX() && x <= nextButton.getX()+nextButton.getWidth()
				&& y >= nextButton.getY() && y <= nextButton.getY()+nextButton.getHeight());
	}
	
	private boolean isPrevImage(int x, int y)
	{
		return (x >= prevButton.getX() && x <= prevButton.getX()+prevButton.getWidth()
				&& y >= prevButton.getY() && y <= prevButton.getY()+prevButton.getHeight());
	}
}
