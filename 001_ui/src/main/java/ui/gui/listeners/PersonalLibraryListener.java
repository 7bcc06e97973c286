/*
 * Saves the personal library dialog's position and size to the shared user data whenever the
 * dialog moves or is resized, as comma-separated strings; DialogListener also receives the dialog.
 */
package ui.gui.listeners;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import pipeline.Userdata;

import ui.gui.dialogs.PersonalLibraryDialog;

public class PersonalLibraryListener extends DialogListener implements ComponentListener {
	private PersonalLibraryDialog pl;
	private Userdata userdata;

	public PersonalLibraryListener(PersonalLibraryDialog pl) {
		super(pl);
		this.pl = pl;
		this.userdata = Userdata.getUserdata();
	}
	
	@Override
	public void componentHidden(ComponentEvent e) {}

	@Override
	public void componentMoved(ComponentEvent e) {
		// save location
		Point location = pl.getLocation();
		// Example: a dialog at (120, 80) is stored as "120,80".
		userdata.setData("personalLibraryFrameLocation", location.x + "," + location.y);
	}

	@Override
	public void componentResized(ComponentEvent e) {
		Dimension size = pl.getSize();
		userdata.setData("personalLibraryFrameSize", size.width + "," + size.height);
	}

	@Override
	public void componentShown(ComponentEvent e) {}
}
