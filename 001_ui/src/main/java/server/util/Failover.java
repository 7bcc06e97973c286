package server.util;

import data.PreferencesConstants;
import data.URL;

import java.net.InetSocketAddress;
import java.net.Socket;

import pipeline.Preferences;

/**
 * Failover: this server stands by while the primary answers at the server's host name and port,
 * checking every FailoverCheckIntervalSec seconds. After FailoverRetries failed checks in a row it
 * takes the host name's address over (an IP alias) and goes on starting.
 */
public class Failover {

	/** Blocks until the primary has failed, then takes its address. */
	public static void startFailoverMonitor() {
		Preferences prefs = Preferences.getPreferences();
		String hostname = prefs.getPref(PreferencesConstants.KEY_Hostname);
		int port = parse(prefs.getPref(PreferencesConstants.KEY_ServerPort), URL.DEFAULT_PORT);
		int intervalSec = Math.max(1, parse(prefs.getPref(PreferencesConstants.KEY_FailoverCheckIntervalSec), 5));
		int retries = Math.max(1, parse(prefs.getPref(PreferencesConstants.KEY_FailoverRetries), 3));

		System.out.println("Failover mode: standing by while " + hostname + ":" + port + " answers.");
		int failures = 0;
		while (failures < retries) {
			if (isAlive(hostname, port, intervalSec * 1000))
				failures = 0;
			else
				failures++;
			if (failures < retries) {
				try {
					Thread.sleep(intervalSec * 1000L);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}

		System.out.println("The primary server " + hostname + " stopped answering; taking over.");
		try {
			new IPAlias(hostname).addIPAlias();
		} catch (Exception ex) {
			System.err.println("Unable to take over the address of " + hostname + ": " + ex.getMessage());
		}
	}

	private static boolean isAlive(String host, int port, int timeoutMs) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), timeoutMs);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	private static int parse(String s, int dflt) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception ex) {
			return dflt;
		}
	}
}
