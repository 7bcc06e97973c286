/*
 * Saves the variables dialog's position and size to the shared user data each time the dialog
 * moves or is resized, as "x,y" and "width,height" strings.
 */
package ui.gui.listeners;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import pipeline.Userdata;

import ui.gui.dialogs.VariablesDialog;

public class VariablesDialogListener extends DialogListener implements ComponentListener {
	private VariablesDialog dialog;
	private Userdata userdata;

	public VariablesDialogListener(VariablesDialog dialog){
		super(dialog);
		this.dialog = dialog;
		this.userdata = Userdata.getUserdata();
	}
	
	@Override
	public void componentHidden(ComponentEvent e) { }

	@Override
	public void componentMoved(ComponentEvent e) {
		Point location = dialog.getLocation();
		userdata.setData("varFrameLocation", location.x + "," + location.y);
	}

	@Override
	public void componentResized(ComponentEvent e) {
		Dimension size = dialog.getSize();
		// Example: a 400 by 300 dialog is stored as "400,300".
		userdata.setData("varFrameSize", size.width + "," + size.height);
	}

	@Override
	public void componentShown(ComponentEvent e) { }
}
