/*
 * Draws a label as a link and, when it is clicked, asks the desktop to open the stored address in
 * the browser. A failure is only logged.
 */
package ui.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;

/**
 * A label drawn as a link; a click opens its address in the browser.
 */
public class URLLabel extends JLabel {

	static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(URLLabel.class.getName());

	private String url;

	public URLLabel(String text, String url) {
		// The anchor markup only makes Swing draw the text as a link. The click listener below is
		// what opens the address.
		super("<html><a href=\"" + url + "\">" + text + "</a></html>");
		this.url = url;
		setToolTipText(url);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				open();
			}
		});
	}

	public URLLabel(String url) {
		this(url, url);
	}

	public String getURL() {
		return url;
	}

	private void open() {
		try {
			// Any failure is caught and logged, not shown to the user. This covers a malformed
			// address as well as a desktop that cannot browse.
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Unable to open " + url, e);
		}
	}
}
