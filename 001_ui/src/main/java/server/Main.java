package server;

import messaging.CommandManager;

/**
 * Starts the server. pipeline.interface is left unset, so pipeline.Constants makes
 * server.ServerManager the interface.
 */
public class Main {
	public static void main(String[] args) {
		new CommandManager(args).run();
	}
}
