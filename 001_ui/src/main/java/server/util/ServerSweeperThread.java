/*
 * Each round runs three steps in order: the session sweep, the removal of connections recorded
 * before the purge cutoff, and, only when numDaysToClearTempFiles is positive, the temp directory
 * cleanup. An exception in any step skips the steps after it until the next round, an hour later.
 * An interrupt during the sleep ends the thread. The setters write volatile fields, so new limits
 * take effect from the next round.
 */
package server.util;

import data.PreferencesConstants;

import entity.dao.CommunicatorDAO;
import entity.dao.SessionDAO;
import entity.ram.SessionRAM;

import execution.util.SessionSweeperThread;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

import server.ServerManager;

import util.NativeCalls;

/**
 * Once an hour: sweeps the sessions finished or paused more than numDaysTillPurge days ago (with
 * their files), forgets connections older than that, and, when numDaysToClearTempFiles is
 * positive, deletes the server's temp directories untouched for that many days that no session
 * still uses.
 */
public class ServerSweeperThread extends Thread {
	private static final Logger logger = Logger.getLogger(ServerSweeperThread.class.getName());
	static final long SWEEP_INTERVAL_MS = 60L * 60 * 1000;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private volatile int numDaysTillPurge;
	private volatile int numDaysToClearTempFiles;

	public ServerSweeperThread(int numDaysTillPurge, int numDaysToClearTempFiles) {
		this.numDaysTillPurge = numDaysTillPurge;
		this.numDaysToClearTempFiles = numDaysToClearTempFiles;
		setName("ServerSweeperThread");
		setDaemon(true);
	}

	public void setNumDaysTillPurge(int numDaysTillPurge) {
		this.numDaysTillPurge = numDaysTillPurge;
	}

	public void setNumDaysToClearTempFiles(int numDaysToClearTempFiles) {
		this.numDaysToClearTempFiles = numDaysToClearTempFiles;
	}

	@Override
	public void run() {
		while (true) {
			try {
				sweepSessions();
				// DAY_MS is a long, so the product stays in long range: 30 days gives
				// 2,592,000,000 ms, more than an int holds.
				CommunicatorDAO.delete(System.currentTimeMillis() - numDaysTillPurge * DAY_MS);
				if (numDaysToClearTempFiles > 0)
					clearTempFiles();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Server sweep failed", ex);
			}
			try {
				Thread.sleep(SWEEP_INTERVAL_MS);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	private void sweepSessions() {
		// The limit is read once because it is both the requested age and the key of the result; a
		// setter call during the sweep could otherwise make the lookup miss.
		int days = numDaysTillPurge;
		List<Integer> ages = new LinkedList<Integer>();
		ages.add(days);
		Map<Integer, List<SessionRAM>> old = SessionDAO.getSessionsByAges(ages);
		Set<String> ids = new HashSet<String>();
		for (SessionRAM s : old.get(days))
			ids.add(s.getId());
		if (!ids.isEmpty()) {
			ServerManager sm = ServerManager.getServerManager();
			// With no server manager, the sweep runs without privilege escalation.
			new SessionSweeperThread(ids, sm != null && sm.isUsePrivilegeEscalation()).sweep();
		}
	}

	/** Deletes &lt;temp&gt;/&lt;server user&gt;/* older than the limit and used by no session. */
	private void clearTempFiles() {
		String temp = Preferences.getPreferences().getPref(PreferencesConstants.KEY_TempFileLocation);
		File[] dirs = new File(temp, Constants.UserName).listFiles();
		if (dirs == null)
			return;
		long cutoff = System.currentTimeMillis() - numDaysToClearTempFiles * DAY_MS;
		for (File d : dirs) {
			if (!d.isDirectory() || d.lastModified() >= cutoff)
				continue;
			String path = d.getAbsolutePath() + File.separator;
			// A session's base path may be stored with or without a trailing separator, so both
			// forms are checked before deleting.
			if (SessionDAO.exists_basepath(path) || SessionDAO.exists_basepath(d.getAbsolutePath()))
				continue;
			NativeCalls.deleteFile(d);
		}
	}
}
