package ui.gui.javazui;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * A button drawn as an image, with another image while the mouse hovers over it. Images are
 * classpath resources loaded through the ImageManager.
 */
public class UIImageButton extends UIButton {

	private BufferedImage enabled_image;
	private BufferedImage hover_image;

	public UIImageButton(int _x, int _y, int _width, int _height) {
		super(_x, _y, _width, _height);
	}

	public void setEnabledImage(String path) {
		enabled_image = ImageManager.getInstance().getImage(path);
	}

	public void setMouseHoverImage(String path) {
		hover_image = ImageManager.getInstance().getImage(path);
	}

	@Override
	public void draw(Graphics2D g2) {
		if (!visible) {
			return;
		}
		BufferedImage image = (mouse_hover && hover_image != null) ? hover_image : enabled_image;
		if (image == null) {
			super.draw(g2);
			return;
		}
		AffineTransform t = ImageManager.getTransformScaleToFitAndCentre(image, width, height);
		t.preConcatenate(AffineTransform.getTranslateInstance(x, y));
		g2.drawImage(image, t, null);
		redraw_needed = false;
	}
}
