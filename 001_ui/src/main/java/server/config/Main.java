package server.config;

import java.awt.EventQueue;

import pipeline.Constants;

/**
 * Starts the server configurer, which edits a server's preferences file offline.
 * Usage: java server.config.Main [preferences.xml]; without a file the defaults are shown and
 * Save asks where to write them.
 */
public class Main {

	public static void main(final String[] args) {
		// Set before anything reads Constants, so the configurer is not taken for the server.
		System.setProperty("pipeline.interface", Constants.serverConfig);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new ServerConfigureFrame(args.length > 0 ? args[0] : "");
			}
		});
	}
}
