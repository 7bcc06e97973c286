/*
 * Callback through which an implementer is asked to launch the installer.
 */
package ui.gui.listeners;

public interface FrameExitListener {
	public void launchInstaller();
}
