/*
 * Keeps shared state in step with one main pipeline frame. Activating it marks it as active in
 * both PipelineFrame and GUIManager, and iconify events update its iconified flag. Moves and
 * resizes are saved to user data as comma-separated strings. Closing the window goes through the
 * frame's closeProgramAction.
 */
package ui.gui.listeners;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import pipeline.Userdata;

import ui.gui.GUIManager;
import ui.gui.PipelineFrame;

/**
 * The listener to the PipelineFrame window and its components. 
 */
public class PipelineFrameListener implements WindowListener, ComponentListener {
	private PipelineFrame pf;
	private Userdata userdata;
	
	public PipelineFrameListener(PipelineFrame frame) {
		pf = frame;
		userdata = Userdata.getUserdata();
	}
	
	public void windowActivated(WindowEvent e) {
		PipelineFrame.setActiveFrame(pf);
		GUIManager.getGUIManager().setActivePLFrame(pf);
		
		// The always-on-top setting is cleared once the frame is activated, so the frame does not
		// keep covering other windows.
		if(pf.isAlwaysOnTop()) {
			pf.setAlwaysOnTop(false);
		}
	}

	public void windowClosed(WindowEvent e) {}

	public void windowClosing(WindowEvent e) {
		pf.closeProgramAction(false);
	}

	public void windowDeactivated(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {
		pf.setIconified(false);
	}

	public void windowIconified(WindowEvent e) {
		pf.setIconified(true);
	}

	public void windowOpened(WindowEvent e) {}

	@Override
	public void componentResized(ComponentEvent e) {
		Dimension size = pf.getSize();
		// Example: a 1024 by 768 frame is stored as "1024,768".
		userdata.setData("mainFrameSize", size.width + "," + size.height);
		pf.adjustNewWorkflowButton();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
		// save location
		Point location = pf.getLocation();
		userdata.setData("mainFrameLocation", location.x + "," + location.y);
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}
}
