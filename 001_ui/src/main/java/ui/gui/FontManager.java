/*
 * Hands out one shared Font per name, size and style. Each Font is created on first request and
 * reused afterwards, through a single instance that is built lazily.
 */
package ui.gui;

import java.awt.Font;
import java.util.HashMap;

public class FontManager
{
	private static volatile FontManager instance = null;

	private HashMap<String, Font> fonts;

	private FontManager()
	{
		fonts = new HashMap<String, Font>();
	}

	public static FontManager getInstance()
	{
		// Double-checked locking on the volatile field builds the instance once, even if several
		// threads reach this point together.
		if (instance == null)
		{
			synchronized(FontManager.class)
			{
				if (instance == null)
					instance = new FontManager();
			}
		}

		return instance;
	}

	public Font getFont(String font_name, int font_style, int font_size)
	{
		Font font = null;
		String key = font_name+":"+font_size+":";
		if (font_style == Font.BOLD)
			key += "b";
		else if (font_style == Font.ITALIC)
			key += "i";
		else if (font_style == Font.PLAIN)
			key += "p";

		if (fonts.containsKey(key))
			font = fonts.get(key);

		if (font == null)
		{
			font = new Font(font_name, font_style, font_size);
			fonts.put(key, font);
		}

		return font;
	}
}
