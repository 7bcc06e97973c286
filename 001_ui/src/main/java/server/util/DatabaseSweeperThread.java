/*
 * Daemon thread that sweeps once at start and then every 24 hours. Each sweep computes one cutoff
 * time, trims the session history before it through SessionDAO, and deletes the month folders
 * whose whole month lies before it. The log path can be changed while the thread runs and is read
 * at each sweep. setContinueToRun wakes the sleep, so a stop takes effect without waiting a day.
 */
package server.util;

import entity.dao.SessionDAO;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.NativeCalls;

/**
 * Once a day: drops the session history older than numDays days, and the month folders of saved
 * workflows (&lt;database log path&gt;/workflows/yyyy-MM) whose month ended before that.
 */
public class DatabaseSweeperThread extends Thread {
	private static final Logger logger = Logger.getLogger(DatabaseSweeperThread.class.getName());
	static final long SWEEP_INTERVAL_MS = 24L * 60 * 60 * 1000;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private volatile String databaseLogPath;
	private final int numDays;
	private volatile boolean continueToRun = true;

	public DatabaseSweeperThread(String databaseLogPath, int numDays) {
		this.databaseLogPath = databaseLogPath;
		this.numDays = numDays;
		setName("DatabaseSweeperThread");
		setDaemon(true);
	}

	public void setDatabaseLogPath(String databaseLogPath) {
		this.databaseLogPath = databaseLogPath;
	}

	public void setContinueToRun(boolean b) {
		continueToRun = b;
		interrupt();
	}

	@Override
	public void run() {
		while (continueToRun) {
			try {
				// numDays times a day is computed as a long; for 30 days, the cutoff is
				// 2,592,000,000 ms before now.
				long cutoff = System.currentTimeMillis() - numDays * DAY_MS;
				SessionDAO.trimHistory(cutoff);
				sweepWorkflows(cutoff);
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Database sweep failed", ex);
			}
			try {
				Thread.sleep(SWEEP_INTERVAL_MS);
			} catch (InterruptedException ex) {
				// stopped, or woken to look at continueToRun
			}
		}
	}

	private void sweepWorkflows(long cutoff) {
		File[] months = new File(databaseLogPath, "workflows").listFiles();
		if (months == null)
			return;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
		// Strict parsing rejects a month such as 13 instead of rolling it over. Any name not in
		// yyyy-MM form throws ParseException and is left alone.
		sdf.setLenient(false);
		for (File month : months) {
			try {
				Date start = sdf.parse(month.getName());
				Calendar end = Calendar.getInstance();
				end.setTime(start);
				end.add(Calendar.MONTH, 1);
				// A folder is deleted only when the first instant after its month is at or before
				// the cutoff, so a month still partly inside the kept period stays.
				if (end.getTimeInMillis() <= cutoff)
					NativeCalls.deleteFile(month);
			} catch (ParseException ex) {
				// not a month folder
			}
		}
	}
}
