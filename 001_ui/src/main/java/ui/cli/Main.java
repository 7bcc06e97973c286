package ui.cli;

import messaging.CommandManager;
import pipeline.Constants;

/**
 * <code>Main</code> is the starting point of the command-line implementation.
 */
public class Main {
	/**
	 * The main method for the application. Creates the running objects.
	 */
	public static void main(String[] args) {
		// Set before CommandManager is created, so the CLI manager class and headless mode apply
		// from the start.
		System.setProperty("pipeline.interface", Constants.cli);
		System.setProperty("java.awt.headless", "true");
		CommandManager cm = new CommandManager(args);
        cm.run();
		
	}
}
