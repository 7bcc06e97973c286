package pipeline;

import messaging.CommandManager;

/**
 * Starts up the CLI Client.
 * 
 * @see CommandManager
 */
public class Main {
	/**
	 * The main entry into the program. Runs the command manager.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// Reading the constant Constants.cli does not load Constants, so this value precedes its
		// static defaults and is kept.
		System.setProperty("pipeline.interface", Constants.cli);

		CommandManager cm = new CommandManager(args);
		cm.run();
	}
}
