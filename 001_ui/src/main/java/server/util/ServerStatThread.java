package server.util;

import data.PreferencesConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Preferences;

import server.ServerManager;

import util.NativeCalls;

/**
 * Runs the grid's slot count command (e.g. a qstat query) every ServerStatIntervalSec seconds and
 * gives the server manager the result. The command prints the total number of free slots on a
 * line of its own, and may add lines "&lt;queue&gt; &lt;slots&gt;" for single queues and a line
 * "memory &lt;total&gt; &lt;free&gt; &lt;virtual total&gt; &lt;virtual free&gt;".
 */
public class ServerStatThread extends Thread {
	private static final Logger logger = Logger.getLogger(ServerStatThread.class.getName());

	private final String command;
	private final ServerManager serverManager;
	private volatile boolean continueToRun = true;

	public ServerStatThread(String command, ServerManager serverManager) {
		this.command = command;
		this.serverManager = serverManager;
		setName("ServerStatThread");
		setDaemon(true);
	}

	public void setContinueToRun(boolean b) {
		continueToRun = b;
	}

	@Override
	public void run() {
		while (continueToRun) {
			try {
				readSlots();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Slot count command failed: " + command, ex);
			}
			int intervalSec = 10;
			try {
				intervalSec = Integer.parseInt(Preferences.getPreferences().getPref(PreferencesConstants.KEY_ServerStatIntervalSec));
			} catch (Exception ex) {
				// keep the default
			}
			try {
				Thread.sleep(1000L * Math.max(1, intervalSec));
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	private void readSlots() throws Exception {
		Process p = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(false).start();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 1 && !parts[0].isEmpty()) {
					serverManager.setTotalSlotsAvailable(Integer.parseInt(parts[0]));
				} else if (parts.length == 5 && parts[0].equalsIgnoreCase("memory")) {
					serverManager.setGridTotalMemory(Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
						Double.parseDouble(parts[3]), Double.parseDouble(parts[4]));
				} else if (parts.length == 2) {
					serverManager.setTotalSlotsAvailable(parts[0], Integer.parseInt(parts[1]));
				}
			}
			p.waitFor();
		} finally {
			NativeCalls.releaseProcess(p);
		}
	}
}
