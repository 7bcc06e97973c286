package ui.gui.panels;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JPanel;

@SuppressWarnings("serial")
/**
 * 
 * Panel that holds an icon.
 *
 */
public class IconPanel extends JPanel {
	private Icon icon;
	static final long serialVersionUID = 1;
	
	/**
	 * Constructor taking in the icon to be displayed in this Panel.
	 * @param icon the icon to be displayed in this panel
	 */
	public IconPanel(Icon icon) {
		this.icon = icon;
		// The icon must not be null. The preferred size equals the icon's size, so a 16x16 icon
		// gives a 16x16 panel.
		setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		validate();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		 // The icon is drawn at the top-left corner without calling the superclass, so this method
		 // does not clear the background.
		 icon.paintIcon(this, g, 0, 0);
	}
	
	public void setIcon(Icon icon) {
		setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
		this.icon = icon;
		// A displayed panel is laid out again for the new size and painted with the new icon.
		revalidate();
		repaint();
	}
	
	public void setPanelSize(int width, int height) {
		setSize(width, height);
	}
	
}
