package ui.gui.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Image helpers for module icons, which workflows store as Base64-encoded image data.
 */
public class ImageUtils {

	private static final Logger logger = Logger.getLogger(ImageUtils.class.getName());

	/**
	 * Decodes a module's icon data. Returns null when there is no icon or the data is not an
	 * image ImageIO can read.
	 */
	public static BufferedImage getIconImage(String iconData) {
		if (iconData == null || iconData.trim().length() == 0) {
			return null;
		}
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(iconData.trim());
			return ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			logger.log(Level.FINE, "Unable to decode module icon", e);
			return null;
		}
	}
}
