package server.terminal.gui;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import pipeline.Constants;

import server.terminal.ServerTerminalManager;

/**
 * Starts the server terminal in its window form: the frame first, since GUITerminal takes it when
 * the manager builds it, then the manager, whose network thread serves the frame's requests.
 * Server > Connect... (shown at start) picks a saved connection.
 */
public class Main {

	public static void main(String[] args) throws InterruptedException, InvocationTargetException {
		// Set before anything reads Constants, so isServerTerminal holds from the start.
		System.setProperty("pipeline.interface", Constants.serverUtil);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				new ServerUtilFrame();
			}
		});
		ServerTerminalManager stm = new ServerTerminalManager(args);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				ServerUtilFrame frame = ServerUtilFrame.getServerUtilFrame();
				frame.setVisible(true);
				ConnectionInfoDialog.createDialog(frame);
			}
		});
		stm.run();
	}
}
