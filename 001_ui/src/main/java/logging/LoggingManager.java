package logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import data.PreferencesConstants;

import messaging.AbstractManager;
import messaging.Message;

import pipeline.Constants;
import pipeline.Preferences;

/**
 * Sends the log of the program to the log file of the preferences (LogFileLocation) as well as
 * to the console. There is one per process; the other managers send it nothing it must answer.
 */
public class LoggingManager extends AbstractManager {

	private static LoggingManager loggingManager;

	private FileHandler fileHandler;

	private LoggingManager() {
		super("LoggingManager");
		openLogFile();
	}

	public static synchronized LoggingManager getLoggingManager() {
		if (loggingManager == null) {
			loggingManager = new LoggingManager();
		}
		return loggingManager;
	}

	/**
	 * Only the server writes the log file; the clients log to the console. A log file that can
	 * not be opened leaves the console log alone.
	 */
	private void openLogFile() {
		if (!Constants.isServer()) {
			return;
		}
		String location = null;
		try {
			location = Preferences.getPreferences().getPref(PreferencesConstants.KEY_LogFileLocation);
			if (location == null || location.trim().length() == 0) {
				return;
			}
			File logFile = new File(location.trim());
			File dir = logFile.getAbsoluteFile().getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			fileHandler = new FileHandler(logFile.getPath(), true);
			fileHandler.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(fileHandler);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Unable to write the log file " + location, ex);
		} catch (RuntimeException ex) {
			logger.log(Level.WARNING, "Unable to write the log file " + location, ex);
		}
	}

	/**
	 * A message addressed here is logged.
	 */
	@Override
	protected void executeMessage(Message m) {
		Object o = m.getObject();
		logger.log(Level.INFO, "{0}: {1}", new Object[]{m.getMessage(), o == null ? "" : o.toString()});
	}
}
