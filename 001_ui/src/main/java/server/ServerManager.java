/*
 * Runs the server side of the message system: executeMessage reads each incoming request's text
 * and either answers it at once, hands the work to a new thread or helper object, or forwards it
 * to another manager through broadcastMessage. Library, package, executable, scratch-directory,
 * utilities-path, warning and grid-policy settings are rendered into cached XML strings. Each
 * cache has its own single-permit semaphore, and the send methods poll until their cache is
 * non-null. preRun opens the database, asks for the server port and registers the library monitor;
 * the "serverBirth" reply then fills the caches, restores sessions and starts the sweeper and
 * crawler threads. Admin preference edits are checked against a version token, written to disk and
 * then applied through loadDynamicPreferences, which retunes or restarts the background threads to
 * match.
 */
package server;

import cloud.AccessToken;
import cloud.CloudKeyRenewMessage;

import crawler.ModuleSuggestRequest;
import crawler.ModuleSuggestResponse;
import crawler.ModuleSuggester;
import crawler.PersistenceUtil;

import data.Datastore;
import data.Executable;
import data.PreferencesConstants;
import data.UserAction;
import data.file.parser.CSVStudyParser;
import data.file.parser.MetadataStudyParser;
import data.file.parser.ParseCSVStudyRequest;
import data.file.parser.ParseMetadataStudyRequest;
import data.file.parser.ParseStudyResponse;
import data.file.parser.ParseXNATCatalogResponse;
import data.file.parser.StudyParserListener;
import data.file.parser.XNATCatalogParser;
import data.module.ModuleInfo;

import edu.ucla.loni.ida.satellite.client.IdaCollection;
import edu.ucla.loni.ida.satellite.client.IdaCollectionBroker;
import edu.ucla.loni.ida.satellite.client.IdaSeries;

import entity.EntityRequest;
import entity.dao.CloudDAO;
import entity.dao.CommunicatorDAO;
import entity.dao.InstanceDAO;
import entity.dao.SessionDAO;
import entity.dao.UserConfigDAO;
import entity.dao.jdbc.JDBCConnection;

import execution.ExecutionManager;
import execution.SubmitLock;
import execution.grid.GridJobSyncThread;
import execution.grid.GridManager;
import execution.message.ExecutionMessageFactory;
import execution.message.RemoteBrowserQueryMessage;
import execution.message.ServerStatMessage;
import execution.message.SystemInfoMessage;
import execution.status.ExecutionUsageStatus;
import execution.userManagement.UserManagement;
import execution.userManagement.UserUsageItem;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;

import network.NetworkListener;
import network.NetworkSourceStruct;
import network.net.Communicator;
import network.net.CommunicatorCollector;
import network.net.CommunicatorInfo;
import network.net.ConnectionStatus;
import network.net.DirListing;
import network.net.FileCheck;
import network.net.FileTransferProgress;
import network.net.ProblemReply;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Constants;
import pipeline.Preferences;
import pipeline.Userdata;

import security.CertificateManager;
import security.EncryptedCertificate;
import security.Permission;
import security.PipelineCertificate;

import server.message.SendUserMsgMessage;
import server.message.UserMsgMessage;
import server.terminal.ServerMemoryUsage;
import server.terminal.message.ServerTerminalMessageFactory;
import server.terminal.message.StopWorkflowMessage;
import server.terminal.message.UpdateItemMessage;
import server.util.CrawlerThread;
import server.util.DatabaseSweeperThread;
import server.util.DirAccessRestriction;
import server.util.Failover;
import server.util.SendUserMessageUtil;
import server.util.ServerIDARenewThread;
import server.util.ServerIDAXNATEventForwarder;
import server.util.ServerStatThread;
import server.util.ServerSweeperThread;
import server.util.ServerToolUpdateChecker;
import server.util.ServerUpdater;
import server.util.ServerXNATRenewThread;
import server.util.TimeoutConnectionThread;
import server.util.UpdateItem;
import server.util.UserEmailConfig;

import util.DirectorySource;
import util.FileChangeListener;
import util.FileMonitor;
import util.NativeCalls;
import util.RandomWordGenerator;
import util.UpdateChecker;
import util.UpdateFile;
import util.ida.IDABrokerRenewMessage;
import util.ida.IDACollectionBrokerFactory;
import util.ida.IDAErrorEvent;
import util.ida.IDAEvent;
import util.ida.IDAMetadataDownloader;
import util.ida.IDATransferRequest;
import util.xnat.XNATParsingRequest;

/***
 * Handles the messages addressed to the server: library, package and executable
 * definitions, server preferences, administration requests and data transfers.
 */

public class ServerManager extends AbstractManager implements FileChangeListener, 
																											NetworkListener,
																											StudyParserListener {

/***
	* Initialization of the server manager. Loads its settings from the preferences.
	* @param args Command line arguments (-port, -hostname).
	*/

	public ServerManager(String args[]) {
		// Stores this instance in the static field that getServerManager returns, so the most
		// recently constructed manager is the one every caller sees. Preferences are fetched
		// before parseArgs because parseArgs writes the -port and -hostname values into them, and
		// everything later reads the overridden values.
		super("ServerManager");
		serverManager = this;
		// -1 marks the overall grid slot total as unknown until a fixed preference or the stat
		// thread provides a value.
		totalSlotsAvailable = -1;
		totalSlotsMap = new HashMap<>();
		prefs = Preferences.getPreferences();

		parseArgs(args);

		serverAdmins = new HashSet<>();
		mappedGuestUser = prefs.getPref(PreferencesConstants.KEY_MappedGuestUser);

		remoteFileServer = new RemoteFileServer();
		// execManager is not yet assigned at this point, so the execManager branch inside
		// loadDynamicPreferencesInit is skipped on this first call. serverAdmins must already
		// exist, because that method clears and refills it.
		loadDynamicPreferencesInit();
	
	// Privilege escalation is forced off on Windows, whatever the preference says.
	usePrivilegeEscalation = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_UsePrivilegeEscalation)) && !Constants.isWindows;
   
	userManagement = UserManagement.getUserManagement();

		// Determine if we should use a grid.
		String gridPluginJARFiles = prefs.getPref(PreferencesConstants.KEY_GridPluginJARFiles);
		// Any non-empty plugin JAR list turns grid use on. The grid manager itself is only fetched
		// later, once the server port reports its birth.
		if (gridPluginJARFiles.length() > 0) {
			useGrid = true;
		}
		else
			useGrid = false;
	
		executionMessageFactory = new ExecutionMessageFactory("ServerManager");
		serverTerminalMessageFactory = new ServerTerminalMessageFactory(this.getName());
		
		execManager = ExecutionManager.getExecutionManager();
		certificateManager = security.CertificateManagerFactory.getCertificateManager();

		// The version token starts as a random word, so a client can only apply a non-forced
		// preferences edit after reading the current token in a getServerPreferences reply. Each
		// accepted edit replaces the token.
		randomGen = new RandomWordGenerator(8);
		prefLastEditUser = "";
		prefVersionToken = randomGen.nextString();
		
		userActions = new HashMap<>();
	} // end of constructor.

	/**
	 * Applies the settings that can be reloaded at any time: the admin list, the guest mapping,
	 * the grid slot source, thumbnail generation and grid memory reporting. It runs once from the
	 * constructor and again at the start of every loadDynamicPreferences.
	 */
	private void loadDynamicPreferencesInit() {		
		String serverAdminFromPref = prefs.getPref(PreferencesConstants.KEY_ServerAdmins);
		// The admin list is comma-separated and each entry is trimmed, so " x , y" yields the two
		// names "x" and "y". An empty preference yields a single empty-string entry.
		String serverAdminArray[] = serverAdminFromPref.split(",");
		// The set is cleared and refilled under its own lock, so isServerAdmin never sees a
		// half-filled list.
		synchronized(serverAdmins) {
			serverAdmins.clear();
			for(String admin : serverAdminArray) {
				serverAdmins.add(admin.trim());
			} // end of for
		} // End of sync.
		
		// On reloads this pushes the new admin list and workflow-sharing settings into the
		// execution manager; during construction execManager is still null.
		if(execManager!=null) { 
			execManager.updateServerAdmins();
			execManager.updateShareWorkflow();
		} // end of if.
		
		mappedGuestUser = prefs.getPref(PreferencesConstants.KEY_MappedGuestUser);

		// Load the total number of grid slots, either fixed or from a command.
		String totalSlotsPref = prefs.getPref(PreferencesConstants.KEY_GridTotalSlots);
		// A fixed slot count wins over the command. The count is parsed directly, so a non-numeric
		// value throws NumberFormatException, and any running stat thread is told to stop. With
		// only the command set, any old thread is stopped and a new one is started, which reports
		// back through setTotalSlotsAvailable. With neither set, the total returns to -1.
		String qstatTotalSlotsCmdPref = prefs.getPref(PreferencesConstants.KEY_GridTotalSlotsCmd);
		if(totalSlotsPref!=null &&
			totalSlotsPref.length()>0) { 
			totalSlotsAvailable = Integer.valueOf(totalSlotsPref); 
			if(serverStatThread!=null && serverStatThread.isAlive())
				serverStatThread.setContinueToRun(false);
		} 
		else if (qstatTotalSlotsCmdPref != null && qstatTotalSlotsCmdPref.length() > 0) {
			if (serverStatThread != null && serverStatThread.isAlive()) {
				serverStatThread.setContinueToRun(false);
			}
			serverStatThread = new ServerStatThread(qstatTotalSlotsCmdPref, this);
			serverStatThread.start();
		} 
		else { totalSlotsAvailable = -1; } // end of if
		
		// The utility path fetched with this selector decides thumbnail generation: any non-blank
		// value turns it on, and a null or blank value turns it off.
		String thumbGen = Userdata.getUserdata().getUtilPath((byte) 1);
		if(thumbGen!=null && !thumbGen.trim().equals(""))
			generateThumbnail = true;
		else
			generateThumbnail = false;
		
		// Boolean.valueOf treats anything except a case-insensitive "true", including null, as
		// false.
		reportGridMemoryUsage = Boolean.valueOf(prefs.getPref(PreferencesConstants.KEY_GridReportMemoryUsage));   
	} // end of loadDynamicPreferencesInit
	
	/**
	 * Re-reads every preference after an admin edit and brings the sweepers, crawler, file
	 * monitor, cached settings, grid manager, timeout thread and user management in line with it.
	 * The fields that preRun sets (retention days, monitor path, database log path, crawler flag)
	 * act as the previous values here. serverSweeperThread, created when sessions are restored at
	 * serverBirth, is used directly, so this method runs only after the server has started.
	 */
	private void loadDynamicPreferences() {
		loadDynamicPreferencesInit();

		boolean isNewDaysToPersistStatus = false;
		// A missing or non-numeric retention value silently keeps the 30-day default.
		int numDaysToPersistStatus_new = 30;
		try {
			numDaysToPersistStatus_new =
					Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_DaysToPersistStatus));
		} catch (Exception ex) { } // end of try catch.
		
		// The database sweeper reacts to a change in retention alone, while the server sweeper
		// also reacts to the temp-file setting, so this change is recorded separately.
		if(numDaysToPersistStatus_new != numDaysToPersistStatus)
			isNewDaysToPersistStatus = true;

		int numDaysToClearTempFiles_new = -1;

		// Temp files are cleared after twice the status retention; for example, 30 days of status
		// gives 60 days. Otherwise the value stays -1.
		if (Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_ClearOldTempFilesEnabled))) {
			numDaysToClearTempFiles_new = numDaysToPersistStatus_new * 2;
		} // end of if days.
		
		// If either value changes, update the sweeper thread.
		if(numDaysToPersistStatus_new != numDaysToPersistStatus
			|| numDaysToClearTempFiles_new != numDaysToClearTempFiles) {
			numDaysToPersistStatus = numDaysToPersistStatus_new;
			numDaysToClearTempFiles = numDaysToClearTempFiles_new;

			// A live sweeper is retuned in place, and a finished one is replaced by a new thread
			// that uses the new values.
			if(serverSweeperThread.isAlive()) {
				serverSweeperThread.setNumDaysTillPurge(numDaysToPersistStatus);
				serverSweeperThread.setNumDaysToClearTempFiles(numDaysToClearTempFiles);
			} else {
				serverSweeperThread = new ServerSweeperThread(numDaysToPersistStatus, numDaysToClearTempFiles);
				serverSweeperThread.start();
			} // end or if alive
		} // end of if.
	 
		boolean isNewDatabaseLogPath = false;
		String databaseLogPath_new = prefs.getPref(PreferencesConstants.KEY_HistoryLogPath);
		// A blank path stops a running database sweeper, and the path-change handling in the else
		// branch is skipped.
		if(databaseLogPath_new.trim().length() == 0
			&& databaseSweeperThread!=null && databaseSweeperThread.isAlive()) {
			databaseSweeperThread.setContinueToRun(false);
		} else {
			// A new path is taken only if it differs after trimming and isValidDirectory can use
			// or create it; otherwise the old path stays in effect.
			if(!databaseLogPath_new.trim().equals(databaseLogPath)
				&& isValidDirectory(databaseLogPath_new)) {
				databaseLogPath = databaseLogPath_new;
				isNewDatabaseLogPath = true;
			} // end of if 

			// A live database sweeper is only handed the current path. A dead one is restarted
			// with twice the retention; for example, 30 days becomes 60.
			if(isNewDatabaseLogPath
				|| isNewDaysToPersistStatus) {
				if(databaseSweeperThread!=null && databaseSweeperThread.isAlive())
					databaseSweeperThread.setDatabaseLogPath(databaseLogPath);
				else {
					databaseSweeperThread = new DatabaseSweeperThread(databaseLogPath, numDaysToPersistStatus*2);
					databaseSweeperThread.start();
				} // end of alive.
			} // end of if update occurs to database log path.
		} // end of if
		

		boolean crawlerEnabled_new = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_EnableCrawler));
		// Turning the crawler off stops its thread and marks the crawler database as disconnected,
		// so module suggestions get empty replies. It also destroys the persistence singleton.
		if(!crawlerEnabled_new && crawlerThread!=null && crawlerThread.isAlive()) { 
			crawlerThread.setContinueToRun(false);
			crawlerDBConnected = false;
			PersistenceUtil.destroySingleton();
		} // end of if crawler not enabled.

		// Restart the crawler on a new log path or when it was just enabled.
		if(isNewDatabaseLogPath
			|| (!crawlerEnabled && crawlerEnabled_new)) { 
			// This block runs on a new log path or an off-to-on switch. crawlerEnabled still holds
			// the previous value until the assignment after this block. A running crawler is
			// stopped and interrupted before a new one is made. No crawler starts while the log
			// path is blank.
			crawlerDBConnected = false;

			if(crawlerThread!=null && crawlerThread.isAlive()) {
				crawlerThread.setContinueToRun(false);
					crawlerThread.interrupt();
				PersistenceUtil.destroySingleton();
			} // end of if

			if(databaseLogPath.trim().length()>0) { 
				crawlerThread = new CrawlerThread(this);
				crawlerThread.start();
		} // end of if db exists
		} // end of if a new database log is detected.
		crawlerEnabled = crawlerEnabled_new;

		// Monitor the library location.
		String monitorFilePath_new = prefs.getPref(PreferencesConstants.KEY_ServerLibraryLocation);
		// The monitored path is the library folder itself unless the preference asks for a
		// separate file. An unset file name falls back to ".monitorfile" inside the library
		// folder. This logic mirrors preRun, and the two must stay in agreement.
		boolean serverLibrarySameDirMonitor = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_ServerLibrarySameDirMonitor));
		if (!serverLibrarySameDirMonitor) {
			monitorFilePath_new = prefs.getPref(PreferencesConstants.KEY_ServerLibraryMonitorFile);
			if (monitorFilePath_new == null || monitorFilePath_new.length() == 0) {
				monitorFilePath_new = prefs.getPref(PreferencesConstants.KEY_ServerLibraryLocation) + File.separator + ".monitorfile";
			} // End of if path is set.
		} // End of if server library.
		
		// The paths are compared ignoring case. On a change, the old monitor is removed before the
		// new one is added, so this listener watches only one path.
		if (!monitorFilePath_new.equalsIgnoreCase(monitorFilePath)) {
			File monitorFile = new File(monitorFilePath);
			if (monitorFile != null) {
				FileMonitor.getFileMonitor().removeFileMonitor(monitorFile, this);
			}

			// New Monitor path, not equal to previous path.
			monitorFilePath = monitorFilePath_new;
			monitorFile = new File(monitorFilePath);

			// Errors while creating the target are printed, and the monitor is still registered
			// afterwards.
			if (!monitorFile.exists()) {
				try {
					monitorFile.mkdirs();
					monitorFile.createNewFile();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			FileMonitor.getFileMonitor().addFileMonitor(monitorFile, this);
		} // End of if update occurs.

		// If the user changes the library location, reload all file definitions.
		String libDir_new = prefs.getPref(PreferencesConstants.KEY_ServerLibraryLocation);
		// libDir holds the folder last loaded by loadServerLibraryInfo. A changed folder triggers
		// fileChanged, which reloads the library and pushes it to every connected client.
		if (!libDir_new.equalsIgnoreCase(libDir)) { fileChanged(); }

		// These flags are set by the setServerPreferences branch for the keys it handles
		// specially. Each loader clears its own flag, so a flag set here stays set only if its
		// loader is not reached.
		if (needsReloadPackages) { loadServerPackagesInfo(); }
		if (needsReloadExecutables) { loadServerExecutablesInfo(); }
		if (needsReloadScratchdir) { loadWorkflowScratchdir(); }
		if (needsReloadUtilitiesPath) { loadPipelineUtilitiesPath(); }
		if (needsReloadExecutableNotFoundWarning) { loadExecutableNotFoundWarning(); }
		if (needsReloadParameterFileNotFoundWarning) { loadParameterFileNotFoundWarning(); }

		// Reload the grid manager settings if present.
		if (gridManager != null) {
			// Grid settings are reapplied only once the grid manager exists. A missing or
			// non-positive submit thread count leaves the current limit unchanged.
			loadGridVariablePolicy();
			int maxSubmitThreads = 0;
			try {
				maxSubmitThreads =
					Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_GridMaxSubmitThreads));
			} catch (Exception e) {}

			if (maxSubmitThreads > 0)
			{ gridManager.setMaxSubmitThreads(maxSubmitThreads); }

			gridManager.setUserIsAdmin(Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GridUserIsAdmin)));
		} // end of grid manager.

		//Start timeout connection interval thread
		if (timeoutConnectionThread != null && timeoutConnectionThread.isAlive()) {
			// A running timeout thread is retuned and a dead one is recreated. These values are
			// parsed with new Integer, so a non-numeric preference throws out of this method.
			timeoutConnectionThread.setIntervalSec(new Integer(prefs.getPref(PreferencesConstants.KEY_ServerStatIntervalSec)).intValue());
			timeoutConnectionThread.setTimtoutMultiplier(new Integer(prefs.getPref(PreferencesConstants.KEY_ConnectionTimeoutAfterNumInterval)).intValue());
		} // End of if thread already running.
		else {
			timeoutConnectionThread = new TimeoutConnectionThread(
				new Integer(prefs.getPref(PreferencesConstants.KEY_ServerStatIntervalSec)).intValue(),
				new Integer(prefs.getPref(PreferencesConstants.KEY_ConnectionTimeoutAfterNumInterval)).intValue());
			timeoutConnectionThread.start();
		} // End of otherwise.

		DirectorySource.reloadTimeOut();

		// Check if user management has been enabled or disabled.
		boolean userManagementEnabledCurrent = userManagement.isEnabled();
		// enable and disable run only when the state changes. With no change, an enabled manager
		// reloads its limit percent, while a disabled one has the submit lock reload its job limit
		// instead.
		boolean userManagementEnabledNew = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_EnableUserManagement));
		if(userManagementEnabledCurrent != userManagementEnabledNew)
		{
			if(userManagementEnabledNew) { userManagement.enable(); }
			else { userManagement.disable(); }
		} // Need to change state.
		else if(userManagement.isEnabled()){ userManagement.loadLimitPercent(); }
		else { SubmitLock.getSubmitLock().loadJobLimit(); }
		// The limit on active workflows is reloaded on every call, whichever branch ran above.
		execManager.loadMaximumActiveWorkflowsPreferences();
	} // end of loadDynamicPreferences

	// Retrieve server manager instance.
	public static ServerManager getServerManager()
	{ return serverManager; } // end of get

	/**
	 * A new directory for files uploaded from a user's computer (a path that does not exist yet).
	 */
	public String getLocalUploadDir(String username, String prefix) {
		// The username is lower-cased, so differently typed logins of one user share a folder.
		String user = username.toLowerCase();

		// An unset upload location falls back to the temp file location.
		String tempdir = prefs.getPref(PreferencesConstants.KEY_UploadDirLocation);
		if(tempdir==null || tempdir.isEmpty()) {
			tempdir = prefs.getPref(PreferencesConstants.KEY_TempFileLocation);
		} // end of if tempdir.
		
		// Build a path that does not exist yet.
		StringBuilder sb = new StringBuilder();
		// For example, temp dir "/data", user "u1" and prefix "up" give "/data/tmp_upload/u1/up_"
		// followed by a random word.
		sb.append(tempdir).append("/tmp_upload/").append(user)
			.append("/").append(prefix).append("_")
			.append(randomGen.nextString());
		// A new random word is drawn until the candidate does not exist. Nothing is created here;
		// the caller gets a path that was free when it was checked.
		while(new File(sb.toString()).exists()) {
			sb.setLength(0);
			sb.append(tempdir).append("/tmp_upload/").append(user)
				.append("/").append(prefix).append("_")
				.append(randomGen.nextString());
		} // end of while
		return sb.toString();
	}

	/**
	 * Runs before messages are handled. It sets up the database connection, optional failover, the
	 * port request and the library monitor. It also reads the retention, log path and crawler
	 * settings that loadDynamicPreferences later compares against.
	 */
	protected void preRun() {
		// The returned instance is discarded; only the call's side effects matter here.
		JDBCConnection.getInstance();
	
		// Failover is supported only on Linux. On any other platform with failover enabled, the
		// process exits with status 1.
		if(Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_FailoverEnabled ))) { 
			if (Constants.isLinux) { Failover.startFailoverMonitor(); }
			else {
				System.err.println("Currently failover mode is supported only for Linux");
				System.err.println("Please disable failover mode in preferences and restart the server");
				System.err.println("Exiting Pipeline.");
				System.exit(1); 
			}
		} // end of if we enable failover.
	
		// The port request is asynchronous. Success arrives later as the "serverBirth" message,
		// while a failure reaches netOpFailed, which ends the process.
		startServerPort(
			new Integer(prefs.getPref(PreferencesConstants.KEY_ServerPort)).intValue());

		// Monitor file path configuration.
		monitorFilePath = prefs.getPref(PreferencesConstants.KEY_ServerLibraryLocation);
		boolean serverLibrarySameDirMonitor = 
			Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_ServerLibrarySameDirMonitor));

		if (!serverLibrarySameDirMonitor) {
			monitorFilePath = prefs.getPref(PreferencesConstants.KEY_ServerLibraryMonitorFile);
			if (monitorFilePath == null || monitorFilePath.length() == 0)
				monitorFilePath = prefs.getPref(PreferencesConstants.KEY_ServerLibraryLocation) + File.separator + ".monitorfile";
		} // End of if server monitor directory.

		// Create the monitor
		File monitorFile = new File(monitorFilePath);
		// Creation errors are printed, and the monitor is still registered below.
		if (!monitorFile.exists()) {
			try {
				monitorFile.mkdirs();
				monitorFile.createNewFile();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		FileMonitor.getFileMonitor().addFileMonitor(monitorFile, this);

		// Unlike the reload path, an unreadable retention value here is logged as severe and ends
		// the process.
		numDaysToPersistStatus = 30;
		try {
			numDaysToPersistStatus =
				Integer.parseInt(
					prefs.getPref(PreferencesConstants.KEY_DaysToPersistStatus));
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Unable to read in preference for number "+
				"of days to persist execution status\n", ex);
			System.exit(1);
		} // end of try

		// -1 leaves temp-file clearing off; when clearing is enabled, the value is twice the
		// retention.
		numDaysToClearTempFiles = -1;
		if (Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_ClearOldTempFilesEnabled))) {
			numDaysToClearTempFiles = numDaysToPersistStatus * 2;
		}

		// A null or blank log path is allowed and just leaves the database sweeper and crawler off
		// later. A non-blank path that cannot be used or created ends the process.
		databaseLogPath = prefs.getPref(PreferencesConstants.KEY_HistoryLogPath);
		if(databaseLogPath!=null
			&& databaseLogPath.trim().length()>0
			&& !isValidDirectory(databaseLogPath)) {
			logger.log(Level.SEVERE, "Unable to create database log directory \n{0}",
				databaseLogPath);
			System.exit(1);
		} // end of if

		timeoutConnectionThread = new TimeoutConnectionThread(
			new Integer(prefs.getPref(PreferencesConstants.KEY_ServerStatIntervalSec)).intValue(), 
			new Integer(prefs.getPref(PreferencesConstants.KEY_ConnectionTimeoutAfterNumInterval)).intValue()
		); // end of TimeoutConnectionThread

		timeoutConnectionThread.start();

		// Replace an old crawler persistence URL by the crawler enabled preference.
		if (prefs.getPref(PreferencesConstants.KEY_CrawlerPersistenceURL) != null &&
			!prefs.getPref(PreferencesConstants.KEY_CrawlerPersistenceURL).trim().isEmpty()) {
			// A non-blank crawler persistence URL is removed and replaced by the crawler-enabled
			// flag set to true. The change is flushed at once, so the conversion happens only on
			// the first start that finds the URL.
			prefs.removePref(PreferencesConstants.KEY_CrawlerPersistenceURL);
			prefs.setPref(PreferencesConstants.KEY_EnableCrawler, Boolean.toString(true));
			prefs.flushToDisk();
			crawlerEnabled = true;
		} else { crawlerEnabled = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_EnableCrawler)); }
	} // prerun

	/**
	 * Dispatches on the message text; texts it does not know are ignored. Admin-only branches call
	 * doAdminCheck or an inline copy of it, which disconnects non-admins and returns before doing
	 * any work. Branches that reload from disk, contact remote hosts, send mail or delete files
	 * hand the work to a new thread, so the calling thread is not held up.
	 */
	protected void executeMessage(Message message) {
		String msg = message.getMessage();
		// The sender's communicator id, taken from this struct, is used for activity tracking,
		// admin disconnects and routing replies back to one connection.
		NetworkSourceStruct nss =
			new NetworkSourceStruct(message.getFrom());

		CommunicatorCollector cc = CommunicatorCollector.getCommunicatorCollector();

		// Timestamp the last activity.
		if(nss.communicatorID!=null
			&& cc.containsGeneralCommunicator(nss.communicatorID)) {
			// Any message from a known connection refreshes its last-activity time before
			// dispatch.
			Communicator requestorCommunicator = cc.getGeneralCommunicator(nss.communicatorID);

			requestorCommunicator.setLastActivityTime(System.currentTimeMillis());
		} // end of if

		if(msg.equals("listLibraryDefs")) { sendLibraryDefs(message); }
		else if (msg.equals("listPackageDefs")) { sendPackageDefs(message); }
		else if (msg.equals("listExecutablePaths")) { sendExecutables(message); }
		else if (msg.equals("workflowScratchDir")) { sendScratchdir(message); }
		else if (msg.equals("pipelineUtilitiesPath")) { sendUtilitiesPath(message); }
		else if (msg.equals("executableNotFoundWarning")) { sendExecutableNotFoundWarning(message); }
		else if (msg.equals("parameterFileNotFoundWarning")) { sendParameterFileNotFoundWarning(message); }
		else if (msg.equals("gridVariablePolicy")) { sendGridVariablePolicy(message); }
		else if (msg.equals("combinedSettings") || msg.equals("combinedSettingsCLI")) {
			// Both texts share one handler, and the CLI variant receives a reduced set of
			// settings.
			boolean isCLI = msg.equals("combinedSettingsCLI");
			sendCombinedSettings(message, isCLI);
		} else if (msg.equals("generateCertificate")) {
			// The request attachment is reused as the reply: the encrypted certificate XML is
			// added to it, and it goes back to the sender. On an InvalidKeyException the reply is
			// still sent, just without the certificate.
			Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>) message.getObject();
			String sessionID = (String) attachment.get(MessageKeys.SessionKey);
			String issuerIP = (String) attachment.get(MessageKeys.IssuerIP);
			Permission permission = (Permission)attachment.get(MessageKeys.Permission);

			long currentTime = System.currentTimeMillis();
			String username = message.getUsername();
			// The certificate binds the session id, issuing address, current time and the username
			// the message arrived with. Permissions are added only when the request supplied them.
			PipelineCertificate pc = new PipelineCertificate(sessionID, issuerIP);
			pc.setIssuingTime(currentTime);
			pc.setUsername(username);
			if(permission!=null)
			{ pc.setPermissions(permission); }

			try {
				EncryptedCertificate ec = certificateManager.encrypt(pc);
				attachment.put(MessageKeys.EncryptedCertificate, ec.toXML());
			} catch (InvalidKeyException ex) {
				Logger.getLogger(ServerManager.class.getName()).log(Level.SEVERE, "Invalid Key", ex);
			} // end of try catch ex

			Message returnMessage = createMessage(message.getFrom(), "generateCertificate", attachment); 
			broadcastMessage(returnMessage);
		} else if (msg.equals("networkOperationFailed")
			|| msg.equals("listConnections")
			|| msg.equals("findConnectionReply")
			|| msg.equals("fileTransferProgress")
			|| msg.equals("fileCheck")
			|| msg.equals("dirListing")) { // Replies from the network manager.
			// These are replies from the network manager to requests that carried a
			// NetworkListener. handleNetworkMessage passes each reply to that listener on its own
			// thread.
			handleNetworkMessage(message);
		} else if (msg.equals("serverBirth")) { // The server port has been opened.
			// serverRequestTime was set in startServerPort, so this prints how long the port took
			// to open.
			System.out.println("DONE" + " [" + (System.currentTimeMillis() - serverRequestTime) + "ms]");

			// The caches are filled while serverStarted is still false, so the loaders print their
			// numbered startup steps and the library cache is generated in the background.
			// Sessions are restored only after the caches exist.
			loadServerLibraryInfo();
			loadServerPackagesInfo();
			loadServerExecutablesInfo();
			loadGridVariablePolicy();
			loadWorkflowScratchdir();
			loadPipelineUtilitiesPath();
			loadExecutableNotFoundWarning();
			loadParameterFileNotFoundWarning();
			
			checkAndRestorePreviousSessions();

			// Until the grid manager is set, serverStat reports zero queued and running jobs.
			if (useGrid) {
				gridManager = GridManager.getManager();
			}

			serverStarted = true;
			// serverStarted is set before the result is printed, so later loader calls use the
			// short console text and inline cache generation.
			if (ServerUpdater.checkIfServerWasUpdated()) {
				System.out.println("[ SUCCESS ] Server successfully updated and restarted.");
			} else {
				System.out.println("[ SUCCESS ] Server started.");
			}
		} else if (msg.equals("remoteBrowserQuery")) {
			// The query is queued on the remote file server, which sends its own reply.
			remoteFileServer.enqueueMessage((RemoteBrowserQueryMessage) message);
		}else if (msg.equals("doGarbageCollection")) {
			// Inline copy of doAdminCheck: a non-admin's connection is dropped, and nothing else
			// happens.
			if (!isServerAdmin(message.getUsername())) {
				try { // Not an admin: drop the connection.
					Map<MessageKeys, Object> attachment =
						new HashMap<MessageKeys, Object>();
					attachment.put(MessageKeys.CommunicatorID, nss.communicatorID);	
					Message breakMessage =
						createMessage("NetworkManager", "bye", attachment); 
					broadcastMessage(breakMessage);
				} catch (Exception ex) {
					logger.log(Level.INFO, "Admin Check Failed", ex);
				}
	
				return;
			}
		
			// Two rounds of finalization and collection give objects released by finalizers a
			// chance to be reclaimed in the second pass.
			System.runFinalization();
			System.gc();
			System.runFinalization();
			System.gc();
		}else if (msg.equals("getServerInfo")) {
			if(!isServerAdmin(message.getUsername())) {
				try { // Not an admin: drop the connection.
					Map<MessageKeys, Object> attachment =
						new HashMap<MessageKeys, Object>();
					attachment.put(MessageKeys.CommunicatorID, nss.communicatorID);	
					Message breakMessage =
						createMessage("NetworkManager", "bye", attachment);
					broadcastMessage(breakMessage);
				} catch (Exception ex) {
					logger.log(Level.INFO, "Admin Check Failed", ex);
				}

				return;
			} // end of admin check
	
			Message m = 
				serverTerminalMessageFactory.generateGetServerInfoMessage(
					message.getFrom(), plVersion, osVersion);
			broadcastMessage(m);
		} else if (msg.equals("getServerPreferences")) {
			if(!isServerAdmin(message.getUsername())) {
				try { // Not an admin: drop the connection.
					Map<MessageKeys, Object> attachment = 
						new HashMap<MessageKeys, Object>();
					attachment.put(MessageKeys.CommunicatorID, nss.communicatorID);	
					Message breakMessage = 
						createMessage("NetworkManager", "bye", attachment);
					broadcastMessage(breakMessage);
				} catch (Exception ex) {
					logger.log(Level.INFO, "Admin Check Failed", ex);
				}

				return;
			} // end of admin check

			// Building the preferences reloads user data and preferences from disk, so the work
			// runs on a new thread. The token is captured now and sent with the snapshot, so the
			// client's next edit can be checked against it.
			final String from = message.getFrom();
			final String token = prefVersionToken;
			Runnable runnable = new Runnable() {
				public void run()
				{
					Map<String, String> allPrefs = getServerPreferences();
					Map<String, String> defaultValues = null;
					Map<MessageKeys, Object> attachments = (Map<MessageKeys, Object>) message.getObject();
					if(attachments!=null) {
						// Default values are added only when the request asks for them; otherwise
						// the reply carries null defaults.
						Object loadDefaults = attachments.get(MessageKeys.LoadDefaultValues);
						if(loadDefaults!=null && (Boolean)loadDefaults)
							defaultValues =
								prefs.getAllDefaultPreferences(); }
								Message m = serverTerminalMessageFactory.generateGetPreferencesMessage(from, allPrefs, defaultValues, token);
						m.setWebClientID(message.getWebClientID());
						broadcastMessage(m);
				}
			}; // End of runnable.
			Thread thread = new Thread(runnable);
			thread.start();
		} else if (msg.equals("setServerPreferences")) {
			if(!isServerAdmin(message.getUsername())) {
				try { // Not an admin: drop the connection.
					Map<MessageKeys, Object> attachment = 
						new HashMap<MessageKeys, Object>();

					attachment.put(MessageKeys.CommunicatorID, nss.communicatorID);	
					Message breakMessage = 
						createMessage("NetworkManager", "bye", attachment);
					broadcastMessage(breakMessage);
				} catch (Exception ex) {
					logger.log(Level.INFO, "Admin Check Failed", ex);
				}

				return; // End of block
			} // end of admin check

			// The attachment must carry the new values, the client's token and the force flag.
			// Force is unboxed directly, so it must be present.
			Map<MessageKeys, Object> attachment = 
				(Map<MessageKeys,Object>)message.getObject();

			Map<String, String> prefValues = 
				(Map<String, String>)attachment.get(MessageKeys.Preferences);
			String token = 
				(String)attachment.get(MessageKeys.Token);
			boolean force = 
				(Boolean)attachment.get(MessageKeys.Force);

			// The semaphore serializes edits, so a second edit waits and then sees the token that
			// the first edit replaced.
			try {
				preferencesSemaphore.acquire();
			} catch (Exception ex) {
				logger.log(Level.SEVERE,
					"Failed to acquire preferences semaphore");
				return;
			}

			boolean success = true;
			try {
			// Only apply the edit if it is based on the latest preferences, unless forced.
			if(force || prefVersionToken.equals(token)) {
				needsReloadPackages = false;
				needsReloadExecutables = false;

				// Package, executable and scratch-directory entries go to user data rather than
				// preferences. The utilities path and both warnings are stored as preferences and
				// also flag their cached XML for a rebuild. Every other key is a plain preference.
				for(String prefKey : prefValues.keySet()) {
					if (prefKey.equals(PreferencesConstants.KEY_ServerPackageMappingInfo)) {
						List<data.Package> packages = new LinkedList<data.Package>();
						// Package XML that cannot be parsed empties the server's package list and
						// moves on to the next key, without setting the reload flag.
						String mappingInfo = prefValues.get(prefKey);
							if (mappingInfo != null) {
							Element root = null;
							try {
								root = new Builder().build(
									new StringReader(mappingInfo)).getRootElement();
							} catch (Exception ex) {
								Userdata.getUserdata().setPackages("localhost", packages);
								continue;
							} // end of try.

							Elements packageElements = root.getChildElements("package");
							for (int i = 0; i < packageElements.size(); i++) {
								// Elements that fromXML_XOM turns into null are skipped rather
								// than failing the whole list.
								data.Package p = data.Package.fromXML_XOM(packageElements.get(i));
								if (p != null) { packages.add(p); }
							} // end of packages.
						}

						// A null mapping value also ends here, replacing the list with an empty
						// one.
						Userdata.getUserdata().setPackages("localhost", packages);
						needsReloadPackages = true;
					} else if (prefKey.equals(PreferencesConstants.KEY_ServerExecutableMappingInfo)) {
						List<Executable> executables = new LinkedList<Executable>();

						String mappingInfo = prefValues.get(prefKey);
						if (mappingInfo != null) {
							Element root = null;
							try {
								root = new Builder().build(
									new StringReader(mappingInfo)).getRootElement();
							} catch (Exception ex) {
								Userdata.getUserdata().setExecutables("localhost", executables);
								continue;
							} // end of try.

							Elements executableElements = root.getChildElements("executable");
							for (int i = 0; i < executableElements.size(); i++) { 
								Executable e = Executable.fromXML_XOM(executableElements.get(i));
								if (e != null) { executables.add(e); }
							} // end of executables.
						} // end of if mapping information

						Userdata.getUserdata().setExecutables("localhost", executables);
						needsReloadExecutables = true;
					} else if (prefKey.equals(PreferencesConstants.KEY_ServerWorkflowScratchdirInfo)) {
						String scratchdirInfo = prefValues.get(prefKey);
						// The scratch directory is stored under the "tempdir" user-data key, which
						// is the key loadWorkflowScratchdir reads.
						Userdata.getUserdata().setData("tempdir", scratchdirInfo);
						needsReloadScratchdir = true;
					} else if (prefKey.equals(PreferencesConstants.KEY_PipelineUtilitiesPath)) {
						String pipelineUtilitiesPath = prefValues.get(prefKey);
						prefs.setPref(PreferencesConstants.KEY_PipelineUtilitiesPath, pipelineUtilitiesPath, false);
						needsReloadUtilitiesPath = true;
					} else if (prefKey.equals(PreferencesConstants.KEY_WarningForExecutableNotFound)) {
						String warningForExecNotFound = prefValues.get(prefKey);
						prefs.setPref(PreferencesConstants.KEY_WarningForExecutableNotFound, warningForExecNotFound, false);
						needsReloadExecutableNotFoundWarning = true;
					} else if (prefKey.equals(PreferencesConstants.KEY_WarningForParameterFileNotFound)) { 
						String warningForParamFileNotFound = prefValues.get(prefKey); 
						prefs.setPref(PreferencesConstants.KEY_WarningForParameterFileNotFound, warningForParamFileNotFound, false);
						needsReloadParameterFileNotFoundWarning = true;
					} else {
						// Empty values remove the preference.
						String value = prefValues.get(prefKey);
						// A null or blank value removes the key, so a client can clear a setting
						// by sending an empty string.
						if (value == null || value.trim().length() == 0) {
							prefs.removePref(prefKey); 
						} else { prefs.setPref(prefKey, value, false); }
					}
				}

				// After the loop everything is written to disk at once. A new token then
				// invalidates every earlier read, the editor is recorded, and
				// loadDynamicPreferences applies the changes while the semaphore is still held.
				prefs.flushToDisk();
				prefVersionToken = randomGen.nextString();
				prefLastEditUser = message.getUsername();
				loadDynamicPreferences();
			} else {
				success = false;
			}
			} finally {
				preferencesSemaphore.release();
			}

			// A reply is always sent: success is false on a stale token, and the reply carries the
			// current token and the last editor so the client can reload.
			Message replymsg =
				serverTerminalMessageFactory.generatePrefEditReplayMessage(
					message.getFrom(), success, prefLastEditUser, prefVersionToken);
			replymsg.setWebClientID(message.getWebClientID());
			broadcastMessage(replymsg);
		} else if (msg.equals("serverStat")
			&& useGrid) {
			// This branch answers only when a grid is configured; on other servers serverStat
			// falls through and is ignored.
			int backloggedJobCount = 0;
			int queuedJobCount = 0;
			int runningJobCount = 0;
			if(gridManager!=null) {
				queuedJobCount = gridManager.getNumQueuedJobs();
				// The active count includes queued jobs, so running equals active minus queued;
				// for example, 10 active with 4 queued reports 6 running.
				runningJobCount = gridManager.getNumActiveJobs() - queuedJobCount;
			} // end of gridManager
			
			ServerStatMessage m = null;
			List<ExecutionUsageStatus> usageStatusList = null;
			// With user management on, usage is reported for the sender and the backlog stays 0.
			// With it off, usage stays null and the backlog is counted from the instance store.
			if(userManagement.isEnabled())
				usageStatusList = userManagement.getUsage(message.getUsername(), null);
			else {
				EntityRequest eReq = EntityRequest.create((byte) 2);
				eReq.state = 5;
				backloggedJobCount = InstanceDAO.getNumInstances(eReq);
			}

			if(usageStatusList!=null)
				m = (ServerStatMessage)executionMessageFactory.generateServerStatMessage(message.getFrom(),
					usageStatusList, backloggedJobCount,
					queuedJobCount, runningJobCount, totalSlotsAvailable);
			else
				m = (ServerStatMessage)executionMessageFactory.generateServerStatMessage(message.getFrom(), 
					null, backloggedJobCount,
					queuedJobCount, runningJobCount, totalSlotsAvailable);
			
			// Grid memory figures are those last passed to setGridTotalMemory.
			if(reportGridMemoryUsage)
				m.setMemory(totalGridMemory, freeGridMemory, totalGridVirtualMemory, freeGridVirtualMemory);
			m.setWebClientID(message.getWebClientID());
			broadcastMessage(m);
		} else if (msg.equals("systemInfo")) {
			SystemInfoMessage clientSystemInfo =
				(SystemInfoMessage)message;
			// The client's system info is kept on its connection and saved. The reply carries the
			// user's stored email settings, or empty defaults when none are stored or reading them
			// fails.
			Communicator comm = cc.getGeneralCommunicator(nss.communicatorID);

			// Update the client information.
			if(clientSystemInfo!=null
				&& comm!=null) {
				comm.setRemoteSystemInfo(clientSystemInfo);
				CommunicatorDAO.updateClientInfo(comm);
			} // end of set of communicator

			UserEmailConfig emailConfigInfo = null;
			try {
				emailConfigInfo = 
					UserConfigDAO.getUserEmailConfig(message.getUsername());
			} catch(Exception e) { 
				logger.log(Level.WARNING, "Error getting user {0} email config info: {1}",
					new Object[]{message.getUsername(), e});
			} // end of try

			if(emailConfigInfo==null)
				emailConfigInfo = new UserEmailConfig();

			// Reply with the system info message.
			Message sim =
				executionMessageFactory.generateSystemInfoMessageServer(message.getFrom(), emailConfigInfo);
			sim.setWebClientID(message.getWebClientID());
			broadcastMessage(sim);
		} else if (msg.equals("userEmailConfig")) {
			// Storage failures are only logged, and the client gets no reply either way.
			UserEmailConfig emailConfig =
				(UserEmailConfig)message.getObject();
			String username = message.getUsername();
			// save the user's configuration.
			try { 
				UserConfigDAO.putUserEmailConfig(username, emailConfig);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Error adding user {0} email config info: {1}", 
					new Object[]{username,e}); 
			}
		} else if (msg.equals("userEmailConfigTest")) {
			UserEmailConfig emailConfigInfo =
				(UserEmailConfig)message.getObject();
			final String username = message.getUsername();
			// The test mail is sent from a new thread, so a slow SMTP host does not hold up
			// message handling. A null or empty address sends nothing.
			final String email = emailConfigInfo.getEmail();

			if(email!=null
				&& !email.equals("")) {
				try {
					Thread thread = new Thread(new Runnable() {
						public void run()
						{ sendTestEmail(email, username); }
					});
					thread.start();
				} catch (Exception e) {
					logger.log(Level.WARNING, 
						"Error sending test email for user {0}: {1}",
						new Object[]{username,e});
				}
			} // end of if email given
		}  else if (msg.equals("accessTokens")) {
			// Tokens are saved one by one under the sender's username. A failure stops the loop at
			// that token and is logged, and tokens saved before it stay saved.
			List<AccessToken> tokenlist = (List<AccessToken>)message.getObject();
			String username = message.getUsername();
			// save the user's tokens.
			try {
				for ( AccessToken token: tokenlist ) {
					CloudDAO.putToken(username, token);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Error adding user {0} dropbox access token: {1}", new Object[]{username,e});
			}
		} else if (msg.equals("getMemoryFootprint")) {
				
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return;}
			// Heap figures come from the platform memory bean in bytes; MemoryUsage reports max as
			// -1 when it is undefined.
			MemoryMXBean mmxb = ManagementFactory.getMemoryMXBean(); 
			MemoryUsage mu = mmxb.getHeapMemoryUsage();
			ServerMemoryUsage smu = new ServerMemoryUsage(mu.getInit(), 
				mu.getUsed(), mu.getCommitted(), mu.getMax());
			
			Message m = serverTerminalMessageFactory.generateMemoryFootprintMessage(message.getFrom(), 
				smu);
			m.setWebClientID(message.getWebClientID());
			broadcastMessage(m);
		} else if (msg.equals("threadUsage")) {	
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return;}

			// Reports the current and peak live thread counts of this JVM.
			ThreadMXBean tmxb = ManagementFactory.getThreadMXBean();
			Message m = serverTerminalMessageFactory.generateThreadUsageMessage(message.getFrom(), 
				tmxb.getThreadCount(), tmxb.getPeakThreadCount());
			m.setWebClientID(message.getWebClientID()); 
			broadcastMessage(m);
		} else if (msg.equals("serverConnectionList")) {
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return; }
			List<CommunicatorInfo> communicatorInfoList =
				new LinkedList<CommunicatorInfo>();
			// Lists live connections from the collector, while serverConnectionHistory below reads
			// stored connection records from the database instead.
			for(String communicatorID : cc.generalCommunicatorKeySet()) {
				Communicator generalCommunicator = cc.getGeneralCommunicator(communicatorID);
				CommunicatorInfo commInfo = generalCommunicator.getShortInfo();
				communicatorInfoList.add(commInfo);
			} // end of for

			Message m =
				serverTerminalMessageFactory.generateConnectionListMessage(message.getFrom(),communicatorInfoList);
			m.setWebClientID(message.getWebClientID()); 
			broadcastMessage(m);
		} else if (msg.equals("serverConnectionHistory")) {
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return; } 

			// The database read runs on its own thread, and the reply uses the same
			// connection-list message as the live list.
			final String from = message.getFrom();
			try { 
				Thread thread = new Thread(new Runnable() {
					public void run() {
						List<CommunicatorInfo> communicatorInfoList = 
							CommunicatorDAO.getCommunicatorInfoList();
						Message m = 
							serverTerminalMessageFactory.generateConnectionListMessage(from, communicatorInfoList);
							m.setWebClientID(message.getWebClientID());
						broadcastMessage(m);
					}
				});
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			} // end of try
		} else if (msg.equals("userUsage")) {
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return; }
			
			// Without user management the reply carries an empty list rather than null.
			List<UserUsageItem> allUserUsage = null;
			if(userManagement.isEnabled())
				allUserUsage = userManagement.getAllUsersUsage();
			if(allUserUsage==null)
				allUserUsage = new LinkedList<UserUsageItem>();

			Message m = serverTerminalMessageFactory.generateUserUsageMessage(message.getFrom(), allUserUsage);
			m.setWebClientID(message.getWebClientID());
			broadcastMessage(m);
		} else if (msg.equals("jobReport")) {
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return; } 
			
			// Sends the job ids seen by three sources: the grid plugin's sync thread, the grid
			// manager and the instance store. All three are filtered the same way by
			// RunningJobsOnly.
			Map<MessageKeys, Object> attachment = (Map<MessageKeys, Object>)message.getObject();
			GridManager gm = GridManager.getManager();
			GridJobSyncThread gjst = gm.getGridJobSyncThread();

			boolean runningJobsOnly = (Boolean)attachment.get(MessageKeys.RunningJobsOnly);
			Message m = serverTerminalMessageFactory.generateJobReportMessage(message.getFrom(), 
				gjst.getPluginJobIds(runningJobsOnly), gm.getActiveJobIds(runningJobsOnly),
				InstanceDAO.getActiveJobIDs(runningJobsOnly));
			m.setWebClientID(message.getWebClientID());
			broadcastMessage(m);
		} else if(msg.equals("SERVER_CHECK_UPDATES")) {
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return; }

			final String from = message.getFrom();
			// Both update checks contact remote feeds, so they run off the calling thread. A
			// failure in one source is logged and the other is still tried, and the reply is sent
			// even when the list is empty.
			Runnable runnable = new Runnable() {
				
				public void run() {
					List<UpdateItem> list = 
						new LinkedList<UpdateItem>();
					try { // Check for a new server version.
						URL appCast = 
							new URL("https://pipeline.example/files/pipelineAppCast.xml");
						UpdateChecker updateChecker = new UpdateChecker(appCast);
						updateChecker.checkNow();

						if(updateChecker.isUpdated()) {
							// The version is built as major.minor.point, for example "2.1.0".
							String version =
							updateChecker.getMajorReleaseNumber() + "." +
							updateChecker.getMinorReleaseNumber() + "." +
							updateChecker.getPointReleaseNumber();
							UpdateFile uf = updateChecker.getUpdateFile();
							// Size is shown in whole megabytes through integer division; for
							// example, 52428800 bytes gives 50 MB. A failed or unknown size shows
							// as 0 MB.
							int size = getFileSizeBytes(uf.getRemoteURL()) / 1048576;
							UpdateItem ui = new UpdateItem("Pipeline Server", 
																						version, 
								size + " MB",
																						updateChecker.getReleaseDate(),
																						updateChecker.getDescription(),
																						uf.getRemoteURL());

							ui.serverWarningContent = updateChecker.getServerWarningContent();
							ui.serverWarningTitle = updateChecker.getServerWarningTitle();

							list.add(ui);
						} // end of if updated
					} catch(Exception ex) {
						logger.log(Level.WARNING, "Unable to connect to the AppCast", ex);
					} // end of try

					// Check for updates of the installed server tools.
					List<data.Package> packages =
						Userdata.getUserdata().getPackages("localhost");
					// Tool updates are checked only when the server has packages defined.
					if(packages!=null && !packages.isEmpty()) {
						try {
							URL serverCast = new URL("https://pipeline.example/files/pipelineAppCastDPS.xml");
							ServerToolUpdateChecker stuc = new ServerToolUpdateChecker(serverCast);
							list.addAll(stuc.checkNow());
						} catch(Exception ex) {
							logger.log(Level.WARNING, "Unable to connect to the AppCast", ex);
						}
					} // end of if packages

					Message m =
						serverTerminalMessageFactory.generateUpdateItemMessage(from, list);
					m.setWebClientID(message.getWebClientID());
					broadcastMessage(m);
				}
			}; // end of runnable.
			
			Thread thread = new Thread(runnable);
			thread.start();
		} else if(msg.equals("SERVER_INSTALL_UPDATES")) {	
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return; }
		
			// The updater runs on its own thread and reports to the sender. Update items are
			// passed only when the message is an UpdateItemMessage.
			ServerUpdater serverUpdater = new ServerUpdater(message.getFrom());
			serverUpdater.setAction(msg);
			if(message instanceof UpdateItemMessage) {
				UpdateItemMessage uim = (UpdateItemMessage)message;
				serverUpdater.setUpdateItemList(uim.getUpdateItemList());
			} // end of if update
			new Thread(serverUpdater).start();
		} else if (msg.equals("serverBreakAConnection")) {
				if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return; }
	
				// The client's attachment is forwarded unchanged as the "bye" request, so it must
				// name the connection to drop.
				Map<MessageKeys, Object> attachment =
					(Map<MessageKeys, Object>) message.getObject();
	
				Message breakMessage =
					createMessage("NetworkManager", "bye", attachment);
				breakMessage.setWebClientID(message.getWebClientID());
				broadcastMessage(breakMessage);
		} else if (msg.equals("stopWorkflow")) {
			if(!doAdminCheck(message.getUsername(), nss.communicatorID)) { return; }

			// The stop request is forwarded to execution by session id, with the web client id
			// attached.
			String sessionID = ((StopWorkflowMessage)message).getSessionID();
			Message stopMessage = executionMessageFactory.generateExecutionStopWorkflowMessage(sessionID);
			stopMessage.setWebClientID(message.getWebClientID());
			broadcastMessage(stopMessage);
		} else if(msg.equals("generateMetadataXMLFiles")) {
			generateMetadataXMLFiles(message);
		} else if(msg.equals("idaTransfer")) {
			IDATransferRequest itr = (IDATransferRequest)message.getObject();
			// The request object is read again inside handleIDATransferRequest, and status updates
			// go to the requesting connection.
			handleIDATransferRequest(message, nss.communicatorID);
		} else if(msg.equals("idaCancel")) {	
			IDATransferRequest itr = (IDATransferRequest)message.getObject();
			cancelIDATransferRequest(itr);
		} else if(msg.equals("idaUserps")) { 
			// There is one renewer thread per user. A forced renewal or a first request interrupts
			// any old thread and starts a new one; otherwise the existing thread's activity time
			// is refreshed.
			String user = message.getUsername();
			IDABrokerRenewMessage ibrm = (IDABrokerRenewMessage)message.getObject();
			if(ibrm.forceRenewBroker || !idaRenewers.containsKey(user))
			{ // Replace the renewer thread of this user.
				if(idaRenewers.containsKey(user))
				{ idaRenewers.get(user).interrupt(); }
				ServerIDARenewThread idaRenewer = new ServerIDARenewThread(ibrm.idaUseremail, ibrm.idaPassword, user, this);
				idaRenewer.start();
				synchronized(idaRenewers){
					idaRenewers.put(message.getUsername(), idaRenewer); 
				} // end of sync.
			} else
			{ idaRenewers.get(user).updateLastActivityTime(); }
		}  else if (msg.equals("xnatTransfer")) {
				XNATParsingRequest xpr = (XNATParsingRequest)message.getObject();
				handleXNATParsingRequest(xpr, nss.communicatorID, message.getUsername());
		} else if (msg.equals("xnatCancel")) {	
			XNATParsingRequest xpr = (XNATParsingRequest)message.getObject();
				cancelXNATParsingRequest(xpr);
		} else if (msg.equals("xnatUserRenew")) {
			String systemUser = message.getUsername();
			CloudKeyRenewMessage xrm = (CloudKeyRenewMessage)message.getObject();
			// Renewers are keyed by the renew message itself, so reuse depends on
			// CloudKeyRenewMessage equality. The rest follows the per-user pattern above.
			if (xrm.forceRenew || !xnatRenewers.containsKey(xrm)) {
				if (xnatRenewers.containsKey(xrm)) { xnatRenewers.get(xrm).interrupt(); }
				ServerXNATRenewThread xnatRenewer = 
					new ServerXNATRenewThread(xrm, systemUser, this);
				xnatRenewer.start();
				synchronized(xnatRenewers) {
					xnatRenewers.put(xrm, xnatRenewer);
				} // end of sync.
			} else { xnatRenewers.get(xrm).updateLastActivityTime(); }
		} else if (msg.equals("parseMetaStudyRqst")) {
			// The username comes from the message and overwrites any value the client put in the
			// request.
			ParseMetadataStudyRequest pmsr = (ParseMetadataStudyRequest)message.getObject();
			pmsr.username = message.getUsername();
			handleParseMetadataStudyRequest(pmsr, nss.communicatorID);
		} else if (msg.equals("parseCsvStudyRqst")) {
			ParseCSVStudyRequest pcsr = (ParseCSVStudyRequest)message.getObject();
			pcsr.username = message.getUsername();
			handleParseCSVStudyRequest(message.getFrom(), message.getWebClientID(),
				pcsr, nss.communicatorID);
		} else if(msg.equals("SERVER_MESSAGE_USERS")) {	
			SendUserMsgMessage sendUserMsgMessage = (SendUserMsgMessage)message;
			
			// Sending takes two steps. This util is attached as the listener of a listConnections
			// request, and when the network manager replies, handleNetworkMessage gives it the
			// connection list to pick recipients from.
			SendUserMessageUtil swtur = 
				new SendUserMessageUtil(this, 
					sendUserMsgMessage.getUserMessage(), 
					sendUserMsgMessage.getUsername(), 
					sendUserMsgMessage.getRecipients());

			Map<MessageKeys, Object> listConnsAttachment = 
				new HashMap<MessageKeys, Object>();
			listConnsAttachment.put(MessageKeys.NetworkListener, swtur);

			// Ask for the connection list; the listener sends the message to the recipients.
			Message listConnsMsg = 
				createMessage("NetworkManager", "listConnections", listConnsAttachment);
			listConnsMsg.setWebClientID(message.getWebClientID());
			broadcastMessage(listConnsMsg);
		} else if(msg.equals("moduleSuggest")) {
			ModuleSuggestRequest request = (ModuleSuggestRequest)message.getObject();
			handleModuleSuggestRequest(request, nss.communicatorID);
		} else if(msg.equals("localUploadDir")) { // Pick a new directory for a local upload.
			// The token is echoed back unchanged so the client can match the reply to its request.
			// The directory is only chosen here, not created.
			Map<MessageKeys, String> map = (Map<MessageKeys, String>)message.getObject();
			String prefix = map.get(MessageKeys.LocalUploadTempPrefix);
			String token = map.get(MessageKeys.LocalUploadTempToken); 
			Map<MessageKeys, Object> attachment =
				new HashMap<MessageKeys, Object>();
			attachment.put(MessageKeys.LocalUploadTempDir, getLocalUploadDir(message.getUsername(), prefix));
			attachment.put(MessageKeys.LocalUploadTempToken, token);
			Message reply = createMessage(message.getFrom(), "localUploadDirResponse", attachment);
			reply.setWebClientID(message.getWebClientID());
			broadcastMessage(reply);
		} else if(msg.equals("serverFileDelete")) {	
			Map<MessageKeys, Object> attachment = 
				(Map<MessageKeys, Object>)message.getObject();
			// Deletion runs on its own thread. The path is made canonical first, so the
			// restriction check sees the resolved location, and both the file and its parent
			// folder must pass isRestricted. A resolve failure, a restriction, a missing file or a
			// lack of write permission ends the work silently.
			final String filepath = (String)attachment.get(MessageKeys.Path);
			final String requestingUser = message.getUsername();
			// Start a thread that deletes filepath.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					File f;
					try {
						f = new File(filepath).getCanonicalFile();
					} catch (Exception ex) {
						logger.log(Level.WARNING, "Unable to resolve path " + filepath, ex);
						return;
					}
					if(isRestricted(requestingUser, f.getPath())
						|| (f.getParent()!=null && isRestricted(requestingUser, f.getParent())))
					{ return; }
					if(f.exists() && f.canWrite())
					{ f.delete(); }
				} 
			});
			thread.start();
		} else if(msg.equals("server_library_user_action")) {
			// The admin result decides whether the stored action waits for moderation.
			boolean isAdmin = doAdminCheck(message.getUsername(), nss.communicatorID);
			performEditServerLibrary(message, isAdmin);
		} else if(msg.equals("server_library_get_user_history")) {	
			if(doAdminCheck(message.getUsername(), nss.communicatorID))
				sendBackUserHistory(message);
		} else if(msg.equals("server_library_admin_action")) {
			if(doAdminCheck(message.getUsername(), nss.communicatorID))
				changeUserHistory(message);
		}
	} // executeMessage
	
	private void changeUserHistory(Message message) 
	{
		// Applies an admin's moderation: each returned action is stamped with the current date and
		// the moderator, and it replaces the stored entry with the same id. An action the store
		// lacks is added.
		Map<MessageKeys, Object> attachment =
			(Map<MessageKeys, Object>)message.getObject();

		List<UserAction> userActionList = 
			(List<UserAction>)attachment.get(MessageKeys.EditServerLibraryUserActionList);
		for(UserAction userHistory : userActionList) {
			userHistory.setModerationDate(new Date());
			userHistory.setModeratorName(message.getUsername());
			userActions.put(userHistory.getId(), userHistory);
		} // end of for

		// This is the same attachment object that came in, so the reply echoes the request's other
		// entries too.
		Map<MessageKeys, Object> backAttachment =
			(Map<MessageKeys, Object>)message.getObject();
		backAttachment.put(MessageKeys.EditServerLibraryUserActionList, userActionList);

		Message reply = createMessage(message.getFrom(), 
			"server_library_admin_action_response", backAttachment);
		reply.setWebClientID(message.getWebClientID());
		broadcastMessage(reply);
	} // changeUserHistory

	private void sendBackUserHistory(Message message) { 
		Map<MessageKeys, Object> inAttachment =
			(Map<MessageKeys, Object>)message.getObject();
		
		// With the flag true, every action that is no longer waiting is returned; with it false,
		// only waiting ones are. The two calls together cover the whole store.
		Boolean showHistory = 
			(Boolean)inAttachment.get(MessageKeys.EditServerLibraryShowHistory);
		List<UserAction> filteredUserActions = new ArrayList<UserAction>();
		// History shows the handled actions, otherwise the waiting ones.
		for(UserAction userAction : userActions.values()) {
			if(showHistory) {
				if(userAction.getStatus()!=UserAction.Status.WAITNG)
					filteredUserActions.add(userAction); }
			else {
				if(userAction.getStatus()==UserAction.Status.WAITNG)
					filteredUserActions.add(userAction); }
		} // end of for

		Map<MessageKeys, Object> attachment =
			new HashMap<MessageKeys, Object>();
		attachment.put(MessageKeys.EditServerLibraryUserActionList, filteredUserActions);
		
		Message reply = createMessage(message.getFrom(), 
			"server_library_get_user_history_response", attachment);
		reply.setWebClientID(message.getWebClientID());
		broadcastMessage(reply);
	} // end of sendBackUserHistory

	/**
	 * Static and shared by all instances; ids start at 0 and grow by one per recorded action.
	 */
	public static int historyId = 0; // Next id of a user action.

	/**
	 * Serves remote browser queries and is exposed through getRemoteFileServer.
	 */
	private RemoteFileServer remoteFileServer;

	/**
	 * Cached library list. It is null until the first load, and the send methods wait while it is
	 * null.
	 */
	private List<ModuleInfo> libraryInfo;

	/**
	 * The library folder last loaded; loadDynamicPreferences compares against it to detect a moved
	 * library.
	 */
	private String libDir;
	private String monitorFilePath;
	/**
	 * Cached XML sent to clients. Each value is null until its loader first runs, and the matching
	 * send method polls once a second until then. The scratch-directory and warning values become
	 * "" when their setting is blank.
	 */
	private String packagesInfo;
	private String executablesInfo;
	private String workflowScratchdirInfo;
	private String utilitiesPathInfo;
	private String executableNotFoundWarningInfo;
	private String parameterFileNotFoundWarningInfo;
	private String gridVariablePolicy;
	/**
	 * Set by the setServerPreferences branch and cleared by the matching loader;
	 * loadDynamicPreferences reloads whatever is still set.
	 */
	private boolean needsReloadPackages;
	private boolean needsReloadExecutables;
	private boolean needsReloadScratchdir;
	private boolean needsReloadUtilitiesPath;
	private boolean needsReloadExecutableNotFoundWarning;
	private boolean needsReloadParameterFileNotFoundWarning;
	/**
	 * The fuller package XML and the plain executable XML placed into the preferences snapshot,
	 * built alongside the client caches.
	 */
	private String packagesInfoComplete;
	private String executablesInfoComplete;
	private boolean usePrivilegeEscalation;
	private boolean useGrid;
	/**
	 * False during startup. It switches the loaders' console text and decides whether the library
	 * cache is generated before reading or afterwards in the background.
	 */
	private boolean serverStarted;

	/**
	 * Records a library edit request: it gets the next id, the requester and the current date.
	 * Admin requests need no moderation, while others wait for an admin. Actions are held only in
	 * the in-memory userActions map.
	 */
	private void performEditServerLibrary(Message message, boolean isAdmin) {
		Map<MessageKeys, Object> attachment =
			(Map<MessageKeys, Object>)message.getObject();
		UserAction userAction = (UserAction)attachment.get(MessageKeys.EditServerLibraryAction);

		userAction.setId(historyId++);
		userAction.setRequestorName(message.getUsername());
		userAction.setRequestDate(new Date());

		if(isAdmin) {
			userAction.setStatus(UserAction.Status.NO_ACTION_NEEDED);
		} else {
			userAction.setStatus(UserAction.Status.WAITNG);
	} // end of else.

		// Add the action to the history.
		userActions.put(userAction.getId(), userAction);
		if(userAction.getAction().equals(UserAction.Action.RENAME)) {
			
		}
	} // performEditServerLibrary

	// Retrieve all of the server preferences.
	private Map<String, String> getServerPreferences() { 
		// Re-reads user data and preferences from disk, so the snapshot shows edits made outside
		// the server. It then rebuilds the cached XML, so the special keys carry current values.
		Userdata.getUserdata().reloadUserdataFromDisk(); 
		// the server goes on listening on the port it started with (-port), whatever the file says
		String port = prefs.getPref(PreferencesConstants.KEY_ServerPort);
		prefs.reloadPreferencesFromDisk();
		prefs.setPref(PreferencesConstants.KEY_ServerPort, port, false);
		prefs.getPref(PreferencesConstants.KEY_GridEnabled);

		loadServerPackagesInfo();
		loadServerExecutablesInfo();
		loadWorkflowScratchdir();
		loadPipelineUtilitiesPath();
		loadExecutableNotFoundWarning();
		loadParameterFileNotFoundWarning();
	
		// The cached XML strings replace these keys in the returned map; packages use the complete
		// form.
		Map<String, String> allPrefs = prefs.getAllPreferences();
		allPrefs.put(PreferencesConstants.KEY_ServerPackageMappingInfo, packagesInfoComplete);
		allPrefs.put(PreferencesConstants.KEY_ServerExecutableMappingInfo, executablesInfoComplete);
		allPrefs.put(PreferencesConstants.KEY_ServerWorkflowScratchdirInfo, workflowScratchdirInfo);
		allPrefs.put(PreferencesConstants.KEY_PipelineUtilitiesPath, utilitiesPathInfo);
		allPrefs.put(PreferencesConstants.KEY_WarningForExecutableNotFound, executableNotFoundWarningInfo);
		allPrefs.put(PreferencesConstants.KEY_WarningForParameterFileNotFound, parameterFileNotFoundWarningInfo);
		return allPrefs;
	} // getServerPreferences

	/**
	 * Sends one plain-text message through the configured SMTP host. Only the host property is set
	 * on the session, and messaging errors are printed, not reported to the client.
	 */
	private void sendTestEmail(String recipient, String username) {
		if(recipient==null || recipient.length()==0) 
			return;
		
		Properties props = new Properties();
		String smtpHost = 
			prefs.getPref(PreferencesConstants.KEY_EmailerSMTPHost);
		String sender = 
			prefs.getPref(PreferencesConstants.KEY_EmailerSender);
		props.put("mail.smtp.host", smtpHost);

		// Create the mail session.
		Session session = Session.getInstance(props);

		try {
			javax.mail.Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(sender));
			InternetAddress toAddress = new InternetAddress(recipient);
			msg.setRecipient(javax.mail.Message.RecipientType.TO, toAddress);
			msg.setSubject("Test Pipeline Notification by " + username);
			msg.setSentDate(new Date());

			String hostname = prefs.getPref(PreferencesConstants.KEY_Hostname);
			StringBuilder msgTxt = new StringBuilder("This is a testing notification email sent from \n");
			msgTxt.append("server: ").append(hostname);
			msgTxt.append("\nby user: ").append(username);
			msgTxt.append("\n\nLONI Pipeline server");
			msg.setText(msgTxt.toString());

			Transport.send(msg);
		} catch (MessagingException ex) {
			ex.printStackTrace();
		}
	} // sendTestEmail

	/**
	 * Opens the URL only to read its Content-Length. Any failure gives 0, and URLConnection
	 * reports -1 when the length is unknown.
	 */
	private int getFileSizeBytes(String urlString) { // Retrieve the file size in bytes
		int fileSizeBytes = 0;
		InputStream inputStream = null;
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			inputStream = conn.getInputStream();
			fileSizeBytes = conn.getContentLength();
		} catch(Exception e) {
		} finally {
			if(inputStream!=null) {
				try { inputStream.close(); } catch(Exception e) {}
			}
		}

		return fileSizeBytes;
	} // end of getFileSizeBytes

	// Drops the connection of a user who is not a server admin.
	private boolean doAdminCheck(String username, String communicatorID) {
			// Returns true for admins. Otherwise it sends a "bye" request naming the sender's
			// communicator, only logs a failure to send it, and returns false so the caller stops.
			if(!isServerAdmin(username)) {
				try {
					Map<MessageKeys, Object> attachment =
						new HashMap<MessageKeys, Object>();
					attachment.put(MessageKeys.CommunicatorID, communicatorID);	
					Message breakMessage =
						createMessage("NetworkManager", "bye", attachment);
					broadcastMessage(breakMessage);
				} catch (Exception ex) {
					logger.log(Level.INFO, "Admin Check Failed", ex);
				} // end of try

				return false;
			} // end of isServerAdmin

			return true;
	} // doAdminCheck

	/**
	 * Network replies carry the original request. The NetworkListener stored in that request's
	 * attachment is the one called back, and replies whose request had no listener are dropped.
	 */
	public void handleNetworkMessage(Message m) {
		String msgTxt = m.getMessage();
		Map<MessageKeys, Object> netObjectMap =
			(Map<MessageKeys, Object>)m.getObject();
		Message origMsg =
			(Message)netObjectMap.get(MessageKeys.OriginalMessage);
		Map<MessageKeys, Object> origObjectMap =
			(Map<MessageKeys, Object>)origMsg.getObject();
		final NetworkListener listener =
			(NetworkListener)origObjectMap.get(MessageKeys.NetworkListener);

		if(listener==null)
			return;

	if (msgTxt.equals("listConnections")) {
			final List<CommunicatorInfo> connections =
				(List<CommunicatorInfo>)netObjectMap.get(MessageKeys.CommunicatorInfoList);
			try {
				// Each callback runs on a new thread, so a slow listener does not hold up the
				// caller.
				Thread thread = new Thread(new Runnable() {
					public void run()
					{ listener.netConnectionsList(connections); }
				});
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (msgTxt.equals("networkOperationFailed")) {
			final ProblemReply prob =
				(ProblemReply)netObjectMap.get(MessageKeys.ProblemReply);
			try {
				Thread thread = new Thread(new Runnable() {
						public void run()
						{ listener.netOpFailed(prob); }
					});
				thread.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (msgTxt.equals("findConnectionReply")) {
			final String commID =
				(String)netObjectMap.get(MessageKeys.CommunicatorID);
			final CommunicatorInfo commInfo =
				(CommunicatorInfo)netObjectMap.get(MessageKeys.CommunicatorInfo);
			try {
				Thread thread = new Thread(new Runnable() {
					public void run()
					{ listener.netFoundConnection(commID, commInfo); }
				});
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(msgTxt.equals("fileTransferProgress")) {
			final FileTransferProgress ftp =
				(FileTransferProgress)netObjectMap.get(MessageKeys.FileTransferProgress);
			try {
				Thread thread = new Thread(new Runnable() {
					public void run()
					{
						listener.netTransferProgress(ftp);
					}
				});
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (msgTxt.equals("fileCheck")) {
			final FileCheck fc =
				(FileCheck)netObjectMap.get(MessageKeys.FileCheck);
			try {
				Thread thread = new Thread(new Runnable() {
					public void run()
					{ listener.netFileCheckResponse(fc); }
				}); 
				thread.start();
			} catch (Exception e) { 
				e.printStackTrace();
			}
		} else if (msgTxt.equals("dirListing")) {
			final DirListing dl =
				(DirListing)netObjectMap.get(MessageKeys.DirListing);
			try {
				Thread thread = new Thread(new Runnable() {
					public void run()
					{ listener.netDirListing(dl); }
				});
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} // handleNetworkMessage

	/**
	 * Only -port and -hostname are recognized, each taking the next argument. A flag with no
	 * following value, and any unknown argument, are ignored.
	 */
	private void parseArgs(String args[]) {
		for(int i=0;i<args.length; i++) {
			if(args[i].equals("-port") && i+1<args.length) {
				Integer myPort = null;
				try {
					// args[++i] consumes the value so the loop skips it; for example, "-port 9000
					// -hostname h" sets port 9000 and host h. A non-numeric port prints an error
					// and exits with status 1.
					String portString = args[++i];
					myPort = Integer.parseInt(portString);
				} catch (Exception e) {
					System.err.println("Invalid port number specified: "+args[i]+"\nExiting");
					logger.log(Level.SEVERE, "Invalid port number supplied: "+args[i], e);
					System.exit(1);
				}
				prefs.setPref(PreferencesConstants.KEY_ServerPort, myPort.toString(), false);
			} else if (args[i].equals("-hostname") && i+1<args.length) {
				String host = args[++i];
				prefs.setPref(PreferencesConstants.KEY_Hostname, host, false);
			} 
		}
	} // parseArgs

	/**
	 * Blocks the calling thread, polling once a second until the library is loaded, and then sends
	 * it while holding the library semaphore, so a reload cannot swap the list during the send.
	 */
	private void sendLibraryDefs(Message m) { 
		while(libraryInfo==null) {
			try { logger.log(Level.INFO,
				 "Not sending server library definitions. "+
				 "Waiting for them to be initialized.");
				Thread.sleep(1000);
			} catch (Exception ex) { ex.printStackTrace(); }
		} // end of while

		try { librarySemaphore.acquire(); }
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to acquire library semaphore");
			return;
		} 

		try {
			Message reply = createMessage(m.getFrom(), "listLibraryDefs", libraryInfo);
			reply.setWebClientID(m.getWebClientID());
			broadcastMessage(reply);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally { librarySemaphore.release(); }
	} // sendLibraryDefs

	/**
	 * Follows the same wait-then-send pattern as sendLibraryDefs, using the package semaphore.
	 */
	private void sendPackageDefs(Message m) {
		while(packagesInfo==null) {
			try { logger.log(Level.INFO, "Not sending package definitions. " +
				"Waiting for them to be initialized.");
				Thread.sleep(1000); } catch (Exception ex) { ex.printStackTrace(); } }

		try { packageSemaphore.acquire(); 
		} catch(Exception ex) {
				logger.log(Level.SEVERE, "Failed to acquire package definitions semaphore");
				return;
		}

		try {
			Message reply = createMessage(m.getFrom(), "listPackageDefs", packagesInfo);
			broadcastMessage(reply);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {packageSemaphore.release();}
} // sendPackageDefs

/**
 * Follows the same wait-then-send pattern, using the executable semaphore.
 */
private void sendExecutables(Message m) {
	while(executablesInfo==null) {
		try { logger.log(Level.INFO,
			 "Not sending executables info. "+
			 "Waiting for them to be initialized.");
			Thread.sleep(1000);
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	try { executableSemaphore.acquire(); }
	catch (Exception ex) {
		logger.log(Level.SEVERE, "Failed to acquire executable definitions semaphore");
		return;
	}

	try {
		Message reply = createMessage(m.getFrom(), "listExecutablePaths", executablesInfo);
		broadcastMessage(reply);
	} catch (Exception ex) {
		ex.printStackTrace();
	} finally { executableSemaphore.release(); }
} // sendExecutables

private void sendScratchdir(Message m) {
	while(workflowScratchdirInfo==null) {
		try { 
				logger.log(Level.INFO,
			 "Not sending workflow scratch dir. "+
			 "Waiting for it to be initialized.");
			Thread.sleep(1000);
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	
	// loadWorkflowScratchdir sets "" when no scratch directory is configured, so the wait ends and
	// nothing is sent.
	if(workflowScratchdirInfo!=null && !workflowScratchdirInfo.trim().isEmpty()) {
		try { scratchdirSemaphore.acquire(); } catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to acquire workflow scratch directory semaphore");
			return; }

		try{ 
			Message reply = 
				createMessage(m.getFrom(), "workflowScratchDir", 
				workflowScratchdirInfo);
			reply.setWebClientID(m.getWebClientID());
			broadcastMessage(reply);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally { scratchdirSemaphore.release(); }
	}

} // sendScratchdir

private void sendUtilitiesPath(Message m) {
	while (utilitiesPathInfo == null) {
		try { logger.log(Level.INFO, "Not sending Utilities Path info. " +
							"Waiting for it to be initialized.");
			Thread.sleep(1000);
		} catch (Exception ex) { ex.printStackTrace(); }
	}

		// A blank path sends nothing; the semaphore is taken only when there is something to send.
		if (utilitiesPathInfo != null && !utilitiesPathInfo.trim().isEmpty()) {
		try { utilitiesPathSemaphore.acquire(); }
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to acquire Pipeline utilities path semaphore");
			return;
		}

		try {
			Message reply = createMessage(m.getFrom(), "pipelineUtilitiesPath", utilitiesPathInfo);
			broadcastMessage(reply);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally { utilitiesPathSemaphore.release(); }

	}
} // sendUtilitiesPath

private void sendExecutableNotFoundWarning(Message m) {
	while (executableNotFoundWarningInfo == null) {
		try {
			logger.log(Level.INFO, "Not sending Executable Not found warning. " +
						"Waiting for it to be initialized.");
			Thread.sleep(1000);
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	// A blank warning, stored as "" by its loader, sends nothing.
	if (executableNotFoundWarningInfo != null && !executableNotFoundWarningInfo.trim().isEmpty()) {		
		try { executableNotFoundWarningSemaphore.acquire(); }
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to acquire executable not found warning semaphore");
			return;
		}

		try {
 			Message reply = 
				 createMessage(m.getFrom(), "executableNotFoundWarning", 
				 executableNotFoundWarningInfo);
			broadcastMessage(reply);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally { executableNotFoundWarningSemaphore.release(); }
	}
}

private void sendParameterFileNotFoundWarning(Message m) {
	while (parameterFileNotFoundWarningInfo == null) {
		try { logger.log(Level.INFO, "Not sending Parameter Not found warning. " +
			"Waiting for it to be initialized.");
			Thread.sleep(1000); } catch (Exception ex) { ex.printStackTrace(); }
	}

	// The wait above guarantees a non-null value, so only the blank check is needed here.
	if (!parameterFileNotFoundWarningInfo.trim().isEmpty()) {
		try {
			parameterFileNotFoundWarningSemaphore.acquire();
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to acquire parameter file not found warning semaphore");
			return;
		}

		try {
 			Message reply = 
				 createMessage(m.getFrom(), "parameterFileNotFoundWarning", 
				 parameterFileNotFoundWarningInfo);
			broadcastMessage(reply);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally { parameterFileNotFoundWarningSemaphore.release(); }
	}
}
		
private void sendGridVariablePolicy(Message m) {
	while(gridVariablePolicy==null) {
		try { logger.log(Level.INFO,
			 "Not sending Grid Variable Policy. "+
			 "Waiting for it to be initialized.");
			Thread.sleep(1000); }
		catch (Exception ex) { ex.printStackTrace(); }
	}

	// The policy is always sent once loaded; it is never blank because the loader always builds an
	// element.
	try { gridVariableSemaphore.acquire(); }
	catch (Exception ex) { 
		logger.log(Level.SEVERE, "Failed to acquire grid variable semaphore");
		return;
	}

	try {
		Message reply = createMessage(m.getFrom(), "gridVariablePolicy", gridVariablePolicy);
		broadcastMessage(reply);
	} catch (Exception ex) {
		ex.printStackTrace();
	} finally { gridVariableSemaphore.release(); }
}

// Sends all settings in one message; the CLI gets only the scratch dir, executables and packages.
private void sendCombinedSettings(Message m, boolean isCLI) {
	// The attachment keys are the same texts used by the single-setting requests. Each wait polls
	// once a second until its loader has run. No semaphores are taken here.
	Map<String, Object> attachment = new HashMap<String, Object>();

	if(!isCLI) {
		while(gridVariablePolicy==null) {
			try { logger.log(Level.INFO,
				 "Not sending Grid Variable Policy. "+
				 "Waiting for it to be initialized.");
				Thread.sleep(1000);
			} catch (Exception ex) { ex.printStackTrace(); }
		}

		attachment.put("gridVariablePolicy", gridVariablePolicy);

		while (parameterFileNotFoundWarningInfo == null) {
			try { logger.log(Level.INFO, "Not sending Parameter Not found warning. " +
								"Waiting for it to be initialized.");
				Thread.sleep(1000);
			} catch (Exception ex) { ex.printStackTrace(); }
	}

		attachment.put("parameterFileNotFoundWarning", parameterFileNotFoundWarningInfo);

		while (executableNotFoundWarningInfo == null) {
			try { logger.log(Level.INFO, "Not sending Executable Not found warning. " +
						"Waiting for it to be initialized.");
			 Thread.sleep(1000); }
			catch (Exception ex) { ex.printStackTrace();}
		}

		attachment.put("executableNotFoundWarning", executableNotFoundWarningInfo);

		while(libraryInfo==null) {
			try { logger.log(Level.INFO,
				 "Not sending server library definitions. "+
				 "Waiting for them to be initialized.");
			Thread.sleep(1000); }
			catch (Exception ex) { ex.printStackTrace(); }
		}

		attachment.put("listLibraryDefs", libraryInfo); 
		
		// The admin flag travels as the string "true" or "false".
		boolean isAdmin = isServerAdmin(m.getUsername());
		attachment.put("serverIsUserAdmin", String.valueOf(isAdmin));
	}

	while(workflowScratchdirInfo==null) {
		try { logger.log(Level.INFO,
			 "Not sending workflow scratch dir. "+
			 "Waiting for it to be initialized.");
			Thread.sleep(1000);
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	// Unlike sendScratchdir, an empty scratch value is still included.
	attachment.put("workflowScratchDir", workflowScratchdirInfo);

	while(executablesInfo==null) {
		try { logger.log(Level.INFO,
			 "Not sending executables info. "+
			 "Waiting for them to be initialized.");
			Thread.sleep(1000);
		} catch (Exception ex) { ex.printStackTrace(); } 
	}

	attachment.put("listExecutablePaths", executablesInfo);

	while(packagesInfo==null) {
		try { 
				logger.log(Level.INFO,
			 "Not sending package definitions. "+
			 "Waiting for them to be initialized.");
			Thread.sleep(1000);
		} catch (Exception ex) { ex.printStackTrace(); }
	}

	attachment.put("listPackageDefs", packagesInfo);

	Message reply = createMessage(m.getFrom(), "combinedSettings", attachment);
	reply.setWebClientID(m.getWebClientID());
	broadcastMessage(reply);
} // sendCombinedSettings

/**
 * Reads the library folder into the cached module list while holding the library semaphore. After
 * startup, the cache file is regenerated before reading; during startup, reading comes first and
 * the cache is generated afterwards on a named background thread.
 */
private void loadServerLibraryInfo() {
	String hostname = prefs.getPref(PreferencesConstants.KEY_Hostname);
	final String portstr = prefs.getPref(PreferencesConstants.KEY_ServerPort);

	if(serverStarted) {
		System.out.print("Loading server library..........................");
Datastore.generateServerLibraryCache(prefs.getPref(PreferencesConstants.KEY_ServerLibraryLocation), hostname, portstr);
	} else { System.out.print("    [ 3/6 ] Loading server library.........................."); } 

	long startTime = System.currentTimeMillis();

	libDir = prefs.getPref(PreferencesConstants.KEY_ServerLibraryLocation);
	
	try { librarySemaphore.acquire(); } catch (Exception ex) {
		logger.log(Level.SEVERE, "Failed to acquire library semaphore");
	}

	// The semaphore is held only for the swap of the list.
	libraryInfo = Datastore.loadServerLibraryInfoList(libDir, hostname, portstr);
	librarySemaphore.release();
	System.out.println("DONE" + " [" + (System.currentTimeMillis() - startTime) + "ms]");

	// At startup the library cache is generated in the background.
	if(!serverStarted) {
		new Thread("ServerLibraryCacheGenerator") {
			public void run()
			{ Datastore.generateServerLibraryCache(libDir, hostname, portstr); }
		}.start();
	}
} // loadServerLibraryInfo

/**
 * Builds two documents. packagesInfo wraps each package's short XML in a server element with this
 * host and port, for clients. packagesInfoComplete holds each package's complete XML directly
 * under the root, for the preferences snapshot.
 */
private void loadServerPackagesInfo() {
	if(serverStarted) {
		System.out.print("Loading server packages info....................");
	} else { System.out.print("    [ 4/6 ] Loading server packages info...................."); }

	long startTime = System.currentTimeMillis();
	List<data.Package> packages = Userdata.getUserdata().getPackages("localhost");
	Element root = new Element("packageDefs");
	Element serverElement = new Element("server");
	Element rootComplete = new Element("packageDefs");
	Attribute addressAttribute =
		new Attribute("hostname",
			prefs.getPref(PreferencesConstants.KEY_Hostname));

	Attribute portAttribute =
		new Attribute("port",
			prefs.getPref(PreferencesConstants.KEY_ServerPort));

	serverElement.addAttribute(addressAttribute);
	serverElement.addAttribute(portAttribute);
	// With no packages, both documents are still built, with empty contents, so the send methods
	// stop waiting.
	if(packages!=null) {
		for(data.Package p : packages) {
			serverElement.appendChild(p.toXML_XOM());
			rootComplete.appendChild(p.toXML_XOM_Complete()); }
	} // Package definitions.

	root.appendChild(serverElement);
	try { packageSemaphore.acquire(); } catch (Exception ex) {
		logger.log(Level.SEVERE, "Failed to acquire library semaphore");
	}
	// Both strings are replaced together under the semaphore, so readers see a matching pair.
	packagesInfo = root.toXML();
	packagesInfoComplete = rootComplete.toXML();
	packageSemaphore.release();
	System.out.println("DONE" + " [" + (System.currentTimeMillis() - startTime) + "ms]");

	needsReloadPackages = false;
} // loadServerPackagesInfo

/**
 * Builds gridVariablePolicy with a server element carrying host and port, followed by the allowed
 * and disallowed variable lists as text.
 */
private void loadGridVariablePolicy() {
	String gridAllowedVars =
		prefs.getPref(PreferencesConstants.KEY_GridAllowedVariables);
	String gridDisallowedVars =
		prefs.getPref(PreferencesConstants.KEY_GridDisallowedVariables);

	Element root = new Element("gridVariablePolicy");
	Element serverElement = new Element("server");

	Attribute addressAttribute =
		new Attribute("hostname", prefs.getPref(PreferencesConstants.KEY_Hostname));
	Attribute portAttribute =
		new Attribute("port", prefs.getPref(PreferencesConstants.KEY_ServerPort));
	
	serverElement.addAttribute(addressAttribute);
	serverElement.addAttribute(portAttribute);

	Element allowedElement = new Element("allowedVariables");
	Element disallowedElement = new Element("disallowedVariables");

	allowedElement.appendChild(gridAllowedVars);
	disallowedElement.appendChild(gridDisallowedVars);

	root.appendChild(serverElement);
	root.appendChild(allowedElement);
	root.appendChild(disallowedElement);

	try { gridVariableSemaphore.acquire(); } catch (Exception ex) {
		logger.log(Level.SEVERE, "Failed to acquire \"Grid Variable Policy\" semaphore");
	}

	gridVariablePolicy = root.toXML();
	gridVariableSemaphore.release();
} // loadGridVariablePolicy

/**
 * Ensures a java executable exists first, so the list has at least that entry. Both documents use
 * the same short XML form, with the complete one lacking the server wrapper.
 */
private void loadServerExecutablesInfo() {
	Userdata userdata = Userdata.getUserdata();
	checkStandardExecutables(userdata);	
	List<Executable> executables = Userdata.getUserdata().getExecutables("localhost");
	Element root = new Element("executableDefs");
	Element serverElement = new Element("server");

	Element rootComplete = new Element("executableDefs");

	Attribute addressAttribute =
		new Attribute("hostname",
			prefs.getPref(PreferencesConstants.KEY_Hostname));
	Attribute portAttribute =
		new Attribute("port",
			prefs.getPref(PreferencesConstants.KEY_ServerPort));

	serverElement.addAttribute(addressAttribute);
	serverElement.addAttribute(portAttribute);
	
	if(executables!=null) {
		for(Executable e : executables) {
			serverElement.appendChild(e.toXML_XOM());
			rootComplete.appendChild(e.toXML_XOM());
}
}

	root.appendChild(serverElement);

	try { executableSemaphore.acquire(); } catch (Exception ex) {
		logger.log(Level.SEVERE, "Failed to acquire \"executable\" semaphore");
	}

	executablesInfo = root.toXML();
	executablesInfoComplete = rootComplete.toXML();
	executableSemaphore.release();
	needsReloadExecutables = false;
} // loadServerExecutablesInfo

private void loadWorkflowScratchdir() {
	Userdata userdata = Userdata.getUserdata();
	String tempdir = userdata.getData("tempdir");
	// A blank scratch dir sets the cache to "" rather than leaving it null, so waiters stop
	// waiting and send nothing.
	if(tempdir!=null && !tempdir.trim().isEmpty()) {
		Element root = new Element("tempdir");	
		Element serverElement = new Element("server");
		
		Attribute addressAttribute =
			new Attribute("hostname", prefs.getPref(PreferencesConstants.KEY_Hostname)); 
		Attribute portAttribute =
			new Attribute("port", prefs.getPref(PreferencesConstants.KEY_ServerPort));

Attribute tempdirAttribute = 
	new Attribute("path", tempdir);
	
serverElement.addAttribute(addressAttribute);
serverElement.addAttribute(portAttribute);
serverElement.addAttribute(tempdirAttribute);
	
root.appendChild(serverElement);

try { scratchdirSemaphore.acquire(); } catch (Exception ex) { 
	logger.log(Level.SEVERE, "Failed to acquire \"Workflow Scratch dir\" semaphore");
}

workflowScratchdirInfo = root.toXML();
scratchdirSemaphore.release();
needsReloadScratchdir = false;
}
else { workflowScratchdirInfo = ""; needsReloadScratchdir = false; }

} // loadWorkflowScratchdir

private void loadPipelineUtilitiesPath() {
	String piplineUtilitiesPath = 
		prefs.getPref(PreferencesConstants.KEY_PipelineUtilitiesPath);

	// The server element has a hostname but no port attribute. A null preference leaves the cache
	// and reload flag as they were.
	if (piplineUtilitiesPath != null) {
		Element root = new Element("pipelineUtilitiesPath");
		Element serverElement = new Element("server");

		Attribute addressAttribute =
			new Attribute("hostname", prefs.getPref(PreferencesConstants.KEY_Hostname));
	Attribute utilitiesAttribute =
		new Attribute("path", piplineUtilitiesPath);

		serverElement.addAttribute(addressAttribute);
		serverElement.addAttribute(utilitiesAttribute);

		root.appendChild(serverElement);

		try { utilitiesPathSemaphore.acquire(); } catch (Exception ex) { 
			logger.log(Level.SEVERE, "Failed to acquire \"Utilities Path\" semaphore");
		}

		utilitiesPathInfo = root.toXML();
		utilitiesPathSemaphore.release();
		needsReloadUtilitiesPath = false;
	}
} // loadPipelineUtilitiesPath

private void loadExecutableNotFoundWarning() {
	String execNotFoundWarning = 
		prefs.getPref(PreferencesConstants.KEY_WarningForExecutableNotFound);
	if (execNotFoundWarning != null && !execNotFoundWarning.trim().isEmpty()) {
		// The root element is named after the preference key itself.
		Element root = new Element(PreferencesConstants.KEY_WarningForExecutableNotFound);
		Element serverElement = new Element("server");

		Attribute addressAttribute =
			new Attribute("hostname", prefs.getPref(PreferencesConstants.KEY_Hostname));
		Attribute portAttribute =
			new Attribute("port", prefs.getPref(PreferencesConstants.KEY_ServerPort));
		Attribute warningAttribute =
			new Attribute("warningForExecutableNotFound", execNotFoundWarning);

		serverElement.addAttribute(addressAttribute);
		serverElement.addAttribute(portAttribute);
		serverElement.addAttribute(warningAttribute);

		root.appendChild(serverElement);

		try { executableNotFoundWarningSemaphore.acquire(); } 
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to acquire \"executable not found\" semaphore");
		}

		executableNotFoundWarningInfo = root.toXML();
		executableNotFoundWarningSemaphore.release();
		needsReloadExecutableNotFoundWarning = false;
	}
	else { executableNotFoundWarningInfo = ""; needsReloadExecutableNotFoundWarning = false; }
} // loadExecutableNotFoundWarning

private void loadParameterFileNotFoundWarning() {
	String paramFileNotFoundWarning =
		prefs.getPref(PreferencesConstants.KEY_WarningForParameterFileNotFound);

	if (paramFileNotFoundWarning != null && !paramFileNotFoundWarning.trim().isEmpty()) {
		// The root element is named after the preference key; a blank value stores "" so waiters
		// stop.
		Element root = new Element(PreferencesConstants.KEY_WarningForParameterFileNotFound);
		Element serverElement = new Element("server"); 

		Attribute addressAttribute =
			new Attribute("hostname", prefs.getPref(PreferencesConstants.KEY_Hostname));
		Attribute portAttribute =
			new Attribute("port", prefs.getPref(PreferencesConstants.KEY_ServerPort));
		Attribute warningAttribute =
			new Attribute("warningForParameterFileNotFound", paramFileNotFoundWarning); 

		serverElement.addAttribute(addressAttribute);
		serverElement.addAttribute(portAttribute);
		serverElement.addAttribute(warningAttribute);

		root.appendChild(serverElement);

		try { parameterFileNotFoundWarningSemaphore.acquire(); } 
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Failed to acquire \"parameter file not found warning\" semaphore");
		}

		parameterFileNotFoundWarningInfo = root.toXML();
		parameterFileNotFoundWarningSemaphore.release();
		needsReloadParameterFileNotFoundWarning = false;
	}
	else { parameterFileNotFoundWarningInfo = ""; needsReloadParameterFileNotFoundWarning = false; }
} // loadParameterFileNotFoundWarning

// Makes sure a "java" executable is defined for localhost.
private void checkStandardExecutables(Userdata userdata) {
	// Matches the exact name "java". When it is absent, an entry with "*" and the JVM home's java
	// path is appended, and the list is written back in either case.
	List<Executable> execList = userdata.getExecutables("localhost");
	boolean javaChecked = false;
	if(execList==null) {
		execList = new LinkedList<Executable>();
	} else {
		for(Executable exec : execList) {
			if(exec.getName().equals("java")) {
				javaChecked = true;
			}
		}
	}

	if(!javaChecked) {
		Executable javaExec = new Executable(
			"java", "*",
			Constants.javaHomeDir() + "/java");
		execList.add(javaExec);
	}
	userdata.setExecutables("localhost", execList);
} // checkStandardExecutables

// Asks the network manager to open the server port.
private void startServerPort(Integer portNum) {
	// Passing this manager as the listener routes a failure to open the port to netOpFailed.
	// serverRequestTime lets the serverBirth branch print the elapsed time.
	System.out.print("    [ 2/6 ] Starting server on port " +
		portNum + "....................");

	serverRequestTime = System.currentTimeMillis();
	Map<MessageKeys, Object> attachment =
		new HashMap<MessageKeys, Object>();

	attachment.put(MessageKeys.Port, portNum);
	attachment.put(MessageKeys.NetworkListener, this);

	Message msg = createMessage("NetworkManager", "startServer", attachment);
	broadcastMessage(msg);
} // startServerPort

// Reloads the library and sends it to every connected client.
public void fileChanged() {
	// Called by the file monitor when the watched path changes, and by loadDynamicPreferences on a
	// moved library. Each connection gets the list addressed to its GUI manager.
	loadServerLibraryInfo();
	for(String communicatorID : CommunicatorCollector.getCommunicatorCollector().generalCommunicatorKeySet()) {
		Message m = createMessage("GUIManager", "listLibraryDefs", libraryInfo);
		broadcastMessage(communicatorID, m);
	}
} // fileChanged

/**
 * An exact, case-sensitive match against the trimmed names from the admin preference.
 */
private boolean isServerAdmin(String username) {
	boolean contains;
	synchronized(serverAdmins) {
		contains = serverAdmins.contains(username);
	} // sync ends.
	return contains;
}

/**
 * Delegates to the shared restriction rules, passing the mapped guest user and current
 * preferences.
 */
public boolean isRestricted(String username, String dirPath) {
	return DirAccessRestriction.isRestricted(username, dirPath, mappedGuestUser, prefs);
	}

public void sendRemoteBrowserQueryMessage(String from, String command,
	List<Object> arguments, String webClientID) {
		Message m =
			executionMessageFactory.generateRemoteBrowserQueryMessage(from, command, arguments);

		m.setWebClientID(webClientID);
		broadcastMessage(m);
	}

// Writes one metadata XML file per entry and replies with their paths.
private List<String> generateMetadataXMLFiles(Message message) {
	// The temp dir is joined to each file name without a separator, so it must already end with
	// one. For example, key "/a/b/scan1.nii" gives "<tmpdir>scan1.nii.xml".
	String tmpdir = NativeCalls.generateTempDirServer(message.getUsername());
	Map<String, Map<String, String>> mdata = (Map<String, Map<String, String>>)message.getObject();
	List<String> ret = new LinkedList<String>();
	for(String index : mdata.keySet()) {
		Map<String, String> values = mdata.get(index);
		String filepath = tmpdir + new File(index).getName() + ".xml";
		List<String> names = new LinkedList<String>();
		for(String name : values.keySet()) {
			// Field names keep letters, digits, commas and dots, and everything else becomes "_";
			// for example, "Subject ID" becomes "Subject_ID". Names and values come from the same
			// unmodified map, so they line up by position.
			names.add(name.replaceAll("[^a-zA-Z0-9,.]", "_")); }
		String[] entries = values.values().toArray(new String[]{});
		CSVStudyParser.saveMetadata(names, entries, filepath);
		ret.add(filepath);
	}
	Message msg = createMessage(message.getFrom(),
		"generateMetadataXMLFilesResponse", ret);
	msg.setWebClientID(message.getWebClientID());
	broadcastMessage(msg);
	
	return ret;
} // generateMetadataXMLFiles

/**
 * Resolves each requested series in the user's own collections and then in the shared ones, and
 * starts a metadata downloader for the matches. Errors are sent twice: to the requesting
 * connection and through the normal broadcast.
 */
private void handleIDATransferRequest(Message message, String srcCommId) {
	HashMap<IdaSeries, String> seriesMap = new HashMap<IdaSeries, String>();
	IDATransferRequest itr = (IDATransferRequest)message.getObject();
	String webClientID = message.getWebClientID();
	String from;
	// Without a web client id, updates are addressed to GUIManager; with one, to ServletManager.
	if(webClientID==null)
		from = "GUIManager";
	else
		from = "ServletManager";

	IdaCollectionBroker broker;
	try {
		// Requests below version 2 are refused with an error asking the client to update.
		if(itr.version<2) {
			IDAErrorEvent idaErrorEvent =
				new IDAErrorEvent("IDA download failed: Please update your Pipeline client.");
			Message msg = createMessage(from, "idaStatusUpdate", idaErrorEvent);
			msg.setWebClientID(webClientID);
			broadcastMessage(srcCommId, msg);
			broadcastMessage(msg);
			return;
		}

		broker =
			IDACollectionBrokerFactory.getIDACollectionBroker(itr.username, itr.password);
		IdaCollection[] collections = broker.getCollections();
		IdaCollection[] sharedCollections = broker.getSharedCollections();
		Set<String> seriesColMap = itr.seriesIdCollections;
		// Each item is "seriesId:collection", the collection given by name or id.
		for(String item:seriesColMap) {
			// For example, "42:MyScans" matches series 42 in a collection named MyScans or with id
			// MyScans. Items without a colon are skipped, and a non-numeric id throws into the
			// catch below, ending the whole request.
			if(!item.contains(":"))
				continue;
			int seriesId = Integer.parseInt(item.substring(0, item.indexOf(":")));
			String collectionName = item.substring(item.indexOf(":") + 1, item.length());
			boolean breakFlag = false; 
			for(IdaCollection collection : collections) {
				if(collection.getName().equals(collectionName)
					|| String.valueOf(collection.getId()).equals(collectionName)) {
					IdaSeries[] seriesArray = collection.getSeries();
					for(IdaSeries series : seriesArray) {
						if(series.getId() == seriesId) {
							seriesMap.put(series, collection.getName());
							breakFlag = true; 
							break;
						}
					}
				} // end of if checking of name or id.

				if(breakFlag) { break; } }

			// Not in the own collections: look in the shared ones.
			if(!breakFlag) {
				// In shared collections, the series id and the collection name or id are checked
				// together for each series.
				for(IdaCollection collection : sharedCollections) {
					IdaSeries[] seriesArray = collection.getSeries();
					for(IdaSeries series : seriesArray) {
						if(series.getId() == seriesId
							&& (collection.getName().equals(collectionName)
								|| collectionName.equals(String.valueOf(collection.getId())))) {
							seriesMap.put(series, collection.getName());
							breakFlag = true;
							break;
						} // end of if
					}

					if(breakFlag) { break; } }
			}
		}
	} catch (Exception ex) {
		ex.printStackTrace();
		IDAErrorEvent idaErrorEvent;
		// With an exception message, the error reads like "java.io.IOException: text"; without
		// one, a generic prefix is used.
		if(ex.getMessage()!=null)
			idaErrorEvent = new IDAErrorEvent(ex.getClass().getName() + ": " + ex.getMessage());
		else
			idaErrorEvent = new IDAErrorEvent("IDA download failed: " + ex.getMessage());
		Message msg = createMessage(from, "idaStatusUpdate", idaErrorEvent);
		msg.setWebClientID(webClientID);

		broadcastMessage(srcCommId, msg);
		broadcastMessage(msg);
		return;
	}

	// The request fails only when nothing matched; partial matches go ahead with what was found.
	if(seriesMap==null || seriesMap.isEmpty()) {
		IDAErrorEvent idaErrorEvent = 
			new IDAErrorEvent("IDA download failed: Cannot find requested series.");
		Message msg = createMessage(from, "idaStatusUpdate", idaErrorEvent);
		msg.setWebClientID(webClientID);
		broadcastMessage(srcCommId, msg);
		broadcastMessage(msg);
		return;
	}
	
	// Only options 1 and 3 start a download; any other option ends here without a reply.
	if(itr.option==3 ||
		itr.option==1) {
		ServerIDAXNATEventForwarder sief =
			new ServerIDAXNATEventForwarder(this, from, webClientID, srcCommId, itr);
		String tempDir =
			prefs.getPref(PreferencesConstants.KEY_TempFileLocation);
		// Downloads go to a fresh server temp dir for the user. Privilege escalation is used only
		// when it is enabled and the cache dir is secure.
		boolean useSudo =
			usePrivilegeEscalation && execManager.isSecureCacheDir();
		String downloadDest =
			NativeCalls.generateTempDirServer(tempDir, useSudo, message.getUsername());
		IDAMetadataDownloader downloader =
			new IDAMetadataDownloader(broker, seriesMap, sief, new File(downloadDest), message.getUsername());
		// Downloads are tracked by request, so idaCancel can stop them and
		// finishedIDATransferRequest can drop them.
		synchronized(idaRequests) {
			idaRequests.put(itr, downloader);
		}
		downloader.start();
	} } // handleIDATransferRequest

private void handleXNATParsingRequest(XNATParsingRequest xpr, String srcCommId, String username) {
	// Only options 1 and 3 start parsing; the temp dir and tracking follow the download case
	// above.
	if(xpr.option!=3
		&& xpr.option!=1)
		return;

	ServerIDAXNATEventForwarder sief =
		new ServerIDAXNATEventForwarder(this, srcCommId, xpr);
	String tempDir = prefs.getPref(PreferencesConstants.KEY_TempFileLocation);
	boolean useSudo = usePrivilegeEscalation && execManager.isSecureCacheDir();
	String downloadDest = NativeCalls.generateTempDirServer(tempDir, useSudo, username);
	XNATCatalogParser parser = new XNATCatalogParser(xpr, new File(downloadDest), username, sief);
	synchronized(xnatRequests) {
		xnatRequests.put(xpr, parser);
	}
	parser.start();
} // handleXNATParsingRequest

/**
 * The parser is removed before it is stopped, so a later finished call finds nothing to remove.
 */
private synchronized void cancelXNATParsingRequest(XNATParsingRequest xpr) {
	XNATCatalogParser parser = xnatRequests.remove(xpr);
	if(parser!=null)
		parser.setContinueToRun(false);
}

public synchronized void finishedXNATParsingRequest(XNATParsingRequest xpr) {
	xnatRequests.remove(xpr);
}

/**
 * The response goes only to the connection given.
 */
public void sendXNATEvent(ParseXNATCatalogResponse response, String commId) {
	Message msg = createMessage("GUIManager", "xnatStatusUpdate", response);
	broadcastMessage(commId, msg);
}

private void handleParseMetadataStudyRequest(ParseMetadataStudyRequest pmsr, String srcCommId) {
	MetadataStudyParser parser = new MetadataStudyParser(pmsr, srcCommId, this);
	parser.start();
}

private void handleParseCSVStudyRequest(String from, String webid, ParseCSVStudyRequest pcsr, String srcCommId) {
	// Without privilege escalation the server parses as its own user.
	if(Constants.isServer() && (!usePrivilegeEscalation || pcsr.username==null || 
		pcsr.username.trim().length()==0)) 
		pcsr.username = Constants.UserName;
// Any blank username also makes the parse run as the server's own user.
CSVStudyParser parser = new CSVStudyParser(from, webid, pcsr, srcCommId, this, Constants.isServer());
	parser.start();
}

public void handleParseStudyResponse(String from, String webid, 
	ParseStudyResponse pmsr, String commId) {
	// The response is stamped with this server's address before going back to the sender.
	pmsr.host = getHostAndOptionalPort();
	Message msg = createMessage(from, "parseStudyRspn", pmsr);
	msg.setWebClientID(webid);
	broadcastMessage(msg);
}

private void handleModuleSuggestRequest(ModuleSuggestRequest request, String commId) {
	// Suggestions need the crawler database, whose status is set through setCrawlerDBConnected.
	// Without it, the client still gets an empty response.
	if (crawlerDBConnected) {
		ModuleSuggester ms = new ModuleSuggester(request, commId);
		ms.start();
	}

	else { // No crawler database: reply with an empty response.
		ModuleSuggestResponse response = new ModuleSuggestResponse(request);
		handleModuleSuggestResponse(response, commId);
	}
}

public void handleModuleSuggestResponse(ModuleSuggestResponse response, String commId) {
Message msg = createMessage("GUIManager", "moduleSuggestResponse", response);
	broadcastMessage(commId, msg);
}

/**
 * The downloader is removed first and then cancelled; an unknown request does nothing.
 */
private synchronized void cancelIDATransferRequest(IDATransferRequest itr) {
	IDAMetadataDownloader downloader = idaRequests.remove(itr);
	if(downloader!=null)
		downloader.cancelDownload();
}

public synchronized void finishedIDATransferRequest(IDATransferRequest itr) {
	idaRequests.remove(itr);
}

public void sendIDAEvent(IDAEvent event, String from, String webClientID, String commId) {
	Message msg = createMessage(from, "idaStatusUpdate", event);
	msg.setWebClientID(webClientID);
	broadcastMessage(commId, msg);
}

/**
 * Negative values are ignored, so the -1 unknown marker comes only from
 * loadDynamicPreferencesInit.
 */
public void setTotalSlotsAvailable(int totalSlotsAvailable) {
	if(totalSlotsAvailable>=0)
		this.totalSlotsAvailable = totalSlotsAvailable;
}

/**
 * Per-queue totals, read back by getTotalSlotsAvailable(queue).
 */
public void setTotalSlotsAvailable(String queue, int totalSlotsAvailable) {
	if(queue!=null)
		totalSlotsMap.put(queue.trim(), totalSlotsAvailable);
	totalSlotsMap.put(queue, totalSlotsAvailable);
}

/**
 * Stored for serverStat replies, which include them only when grid memory reporting is on.
 */
public void setGridTotalMemory(double total, double free,
	double virt_total, double virt_free) {
	this.totalGridMemory = total;
	this.freeGridMemory = free;
	this.totalGridVirtualMemory = virt_total;
	this.freeGridVirtualMemory = virt_free;
}

public int getTotalSlotsAvailable() {
	return totalSlotsAvailable;
}

/**
 * A null queue returns the overall total, and an unknown queue returns -1.
 */
public int getTotalSlotsAvailable(String queue) {
	if(queue==null)
		return totalSlotsAvailable;
	else if(totalSlotsMap.containsKey(queue))
		return totalSlotsMap.get(queue);
	
	return -1;
}

public void sendUserMessage(String commId, String msg, 
	String adminUsername, long timestamp) {
// One message, addressed to both client manager types, goes over the given connection with this
// server's address attached.
List<String> dstMgrs = new LinkedList<String>();
	dstMgrs.add("CLIManager");
	dstMgrs.add("GUIManager");
	
	String serverAddress = getHostAndOptionalPort();
	Message swtu =
		new UserMsgMessage("ServerManager", dstMgrs, msg, adminUsername, timestamp, serverAddress);
	broadcastMessage(commId, swtu);
}

// The port is left out when it is 8001.
private String getHostAndOptionalPort() {
	String serverAddress;
	
	// For example, host "h" with a non-default port 9000 gives "h:9000".
	if(prefs.getPref(PreferencesConstants.KEY_ServerPort).equals(Integer.toString(data.URL.DEFAULT_PORT))) 
		serverAddress = prefs.getPref(PreferencesConstants.KEY_Hostname);
	else
		serverAddress = prefs.getPref(PreferencesConstants.KEY_Hostname) + ":"
	+ prefs.getPref(PreferencesConstants.KEY_ServerPort);
	return serverAddress;
}

// Resumes backlogged and active sessions of this server and starts the sweeper threads.
private void checkAndRestorePreviousSessions() {
EntityRequest eReq = EntityRequest.create((byte) 2);
	InstanceDAO.gc(eReq);

	try {
		String homeServer;
		List<String> runningSessions;
		List<String> users;
		long startTime, partStart, duration;

		partStart = duration = 0;
		String Hostname = prefs.getPref(PreferencesConstants.KEY_Hostname);
		String Port = prefs.getPref(PreferencesConstants.KEY_ServerPort);
		// Sessions are looked up by "host:port", so a different hostname or port on this run finds
		// none of the earlier ones.
		homeServer = Hostname + ":" + Port;

		runningSessions = SessionDAO.getSessionIDs(homeServer, true);
	users = SessionDAO.getUsers_byHomeServer(homeServer, true);
		
	long ppStartTime = System.currentTimeMillis();
	System.out.print("    [ 5/6 ] Checking to resume backlogged sessions..........");
		// Backlogged workflows are submitted per user first; then each running session is resumed
		// and counted by its result.
		for(String u : users) {
		execManager.submitNextBackloggedWorkflows(u);
	}

System.out.println("DONE" + " [" + (System.currentTimeMillis() - ppStartTime) + "ms]");

System.out.print("    [ 6/6 ] Checking to resume active sessions..............");
	int numRunning, numPaused, numBacklogged, i, numFailed;
		numRunning = numPaused = numBacklogged = i = numFailed = 0;

	int resumeState;
	startTime = System.currentTimeMillis();
	if(!runningSessions.isEmpty()) {
		System.out.println( runningSessions.size() + " FOUND");
		for(String sessionId : runningSessions) {
			partStart = System.currentTimeMillis();
			System.out.print("            "+ ++i + ". Resuming session " + sessionId + "............");
			resumeState = execManager.resumeWorkflowExecution(sessionId, false);
			switch(resumeState) {
				case 0: // failed
					System.out.println("Failed" + 
						" [" + (System.currentTimeMillis() - partStart) + "ms]");
					numFailed++;
					break;
				case 1: // running
					System.out.println("Done" + 
						" [" + (System.currentTimeMillis() - partStart) + "ms]");
					numRunning++; break;
				case 2: // paused
					System.out.println("Done" + 
										 " [" + (System.currentTimeMillis() - partStart) + "ms]" + " (Paused)");
					numPaused++; break;
// A result outside 0 to 3 is not counted, though the numbering still advances.
case 3: // backlogged
	System.out.println("Done" +
										 " [" + (System.currentTimeMillis() - partStart) + "ms]" + " (Backlogged)");
					numBacklogged++;
				}
			}
	}

duration = System.currentTimeMillis() - startTime;
String plural = runningSessions.size() == 1 ? "" : "s";
	// The summary prints only when a session was tried and time elapsed. The breakdown appears
	// when some sessions were paused or backlogged, and failures are listed separately.
	if(i > 0 && duration  > 0) {
		System.out.println("            Resumed " + i + " session" +
						plural + " [" + duration + "ms]");
		if(numPaused + numBacklogged > 0) {
		plural = numRunning == 1 ? "" : "s";
			System.out.println("                     " + numRunning + " running session" + plural);
			plural = numPaused == 1 ? "" : "s";
	System.out.println("                     " + numPaused + " paused session" + plural);
plural = numBacklogged == 1 ? "" : "s";
	System.out.println("                     " + numBacklogged + " backlogged session" + plural);
		}
		if(numFailed > 0) {
			plural = numFailed == 1 ? "" : "s";
	System.out.println("                     " + numFailed + " session" + plural + " " + " failed to restore");
		}
	}
	else
		System.out.println("DONE" + " [" + duration + "ms]");

// The sweepers start only after sessions are restored. The database sweeper and crawler also need
// a non-blank log path, and any exception in this method skips them.
serverSweeperThread = new ServerSweeperThread(numDaysToPersistStatus, numDaysToClearTempFiles);
serverSweeperThread.start();

	if(databaseLogPath.trim().length()>0) {
			databaseSweeperThread =
			new DatabaseSweeperThread(databaseLogPath, numDaysToPersistStatus*2);
		databaseSweeperThread.start();

		// Enable the crawler thread. Otherwise, do not.
		if(crawlerEnabled) {
			crawlerThread = new CrawlerThread(this);
			crawlerThread.start();
		}
	}
	} catch (Exception ex) { ex.printStackTrace(); }
} // checkAndRestorePreviousSessions

// Checks that the destination is a writable directory, creating it if needed.
private static boolean isValidDirectory(String destination) {
	File destFile = new File(destination);
	// An existing file or an unwritable directory is rejected with a message on stderr. A missing
	// path is created along with its parents.
	if(destFile.exists()) {
		if(destFile.isFile()) {
			System.err.println("The destination " + destination + " is a file.\n"
				+ "Please specify a directory.");
			return false; 
		}

		else if(!destFile.canWrite()) {
			System.err.println("You don't have permissions to write to the directory.\n" + destination);
			return false;
		}
	} else if(!destFile.mkdirs()) {
		System.err.println("Unable to create directory " + destFile.getPath() + ".\n"
			+ "Check the path, permissions, disk usage and try again.");
		return false;
}
	return true;
}

public String getNFSValidationPaths() {
	return prefs.getPref(PreferencesConstants.KEY_NFSValidationPaths);
	}

public ServerTerminalMessageFactory getServerTerminalMessageFactory() 
	{ return serverTerminalMessageFactory; }
	public ExecutionMessageFactory getExecutionMessageFactory() { return executionMessageFactory; }

	public boolean isUsePrivilegeEscalation() { return usePrivilegeEscalation; }
	public RemoteFileServer getRemoteFileServer() { return remoteFileServer; }
	public boolean isGenerateThumbnail() { return generateThumbnail; }
	public void setCrawlerDBConnected(boolean crawlerDBConnected) { this.crawlerDBConnected = crawlerDBConnected; }

	@Override public void broadcastMessage(Message m){ super.broadcastMessage(m); }
	public String getDatabaseLogPath() { return databaseLogPath; } 

/**
 * Called when a renewer ends, so the next request for that user starts a fresh thread.
 */
public synchronized void removeIdaRenewerThread(String user) {
	idaRenewers.remove(user); }

public synchronized void removeXnatRenewerThread(CloudKeyRenewMessage msg) {
	xnatRenewers.remove(msg); }

	/**
	 * The only failure acted on is the server port failing to open, which ends the process with
	 * status 1. The other listener callbacks below ignore their input.
	 */
	public void netOpFailed(ProblemReply prob) {
		if(prob.getProblem().equals("unable to start server")) {
			logger.log(Level.SEVERE, "Unable to start server on port {0}",
			prefs.getPref(PreferencesConstants.KEY_ServerPort));
			System.err.println("Unable to start server on port " +
				prefs.getPref(PreferencesConstants.KEY_ServerPort) + "\nExiting");
			System.exit(1);
		}
}

 
	public void netFileCheckResponse(FileCheck fileCheck) { }
	public void netConnectionsList(List<CommunicatorInfo> connections) { }
	public void netFoundConnection(String commID, CommunicatorInfo commInfo) { } 
	public void netDirListing(DirListing dirListing) { }
	public void netConnectionStatus(ConnectionStatus status) { }
	public void netTransferProgress(FileTransferProgress transferProgress) { }
	public void netAdvancedCheckResponse(Map<Object, Object> response) { }
  
	/**
	 * Each fair single-permit semaphore guards one cached value while it is replaced or sent.
	 * preferencesSemaphore serializes admin preference edits.
	 */
	private Semaphore librarySemaphore = new Semaphore(1, true);
	private Semaphore packageSemaphore = new Semaphore(1, true);
	private Semaphore executableSemaphore = new Semaphore(1, true);
	private Semaphore scratchdirSemaphore = new Semaphore(1, true);
	private Semaphore utilitiesPathSemaphore = new Semaphore(1, true);
	private Semaphore gridVariableSemaphore = new Semaphore(1, true);
	private Semaphore executableNotFoundWarningSemaphore = new Semaphore(1, true);
	private Semaphore parameterFileNotFoundWarningSemaphore = new Semaphore(1, true);
	private Semaphore preferencesSemaphore = new Semaphore(1, true);

	private Preferences prefs; 

	/**
	 * Guarded by its own monitor and refilled in place on every reload.
	 */
	private final Set<String> serverAdmins;
	private String prefLastEditUser;
	/**
	 * Random word replaced on each accepted edit; edits carrying another value are rejected unless
	 * forced.
	 */
	private String prefVersionToken;
	private RandomWordGenerator randomGen;
	/**
	 * Passed to the directory restriction checks.
	 */
	private String mappedGuestUser;
	private long serverRequestTime;

	private CertificateManager certificateManager;
	private ExecutionMessageFactory executionMessageFactory;
	private ServerTerminalMessageFactory serverTerminalMessageFactory;
	/**
	 * Active downloads and parsers, keyed by request so cancel and finish calls can find them.
	 */
	private final Map<IDATransferRequest, IDAMetadataDownloader> idaRequests = 
		new HashMap<IDATransferRequest, IDAMetadataDownloader>();
	private final Map<XNATParsingRequest, XNATCatalogParser> xnatRequests =
		new HashMap<XNATParsingRequest, XNATCatalogParser>(); 

	/**
	 * Renewer threads, keyed by user and by renew message respectively.
	 */
	private final Map<String, ServerIDARenewThread> idaRenewers = new HashMap<String, ServerIDARenewThread>();
private final Map<CloudKeyRenewMessage, ServerXNATRenewThread> xnatRenewers = new HashMap<CloudKeyRenewMessage, ServerXNATRenewThread>();
private ServerSweeperThread serverSweeperThread;

private CrawlerThread crawlerThread;
	private boolean crawlerDBConnected = false;
	private boolean crawlerEnabled = false;
	private int numDaysToPersistStatus;
	private int numDaysToClearTempFiles;
	private DatabaseSweeperThread databaseSweeperThread;
	private String databaseLogPath;
	private TimeoutConnectionThread timeoutConnectionThread;
private ServerStatThread serverStatThread;

	private boolean generateThumbnail;
	/**
	 * -1 means unknown; otherwise it is set from the preference or by the stat thread.
	 */
	private int totalSlotsAvailable;
	private Map<String, Integer> totalSlotsMap;
	private double totalGridMemory, freeGridMemory, totalGridVirtualMemory, freeGridVirtualMemory;
	private boolean reportGridMemoryUsage;
	private final String plVersion =
		Constants.pipelineInterface() + " version " + Constants.completeVersion;
	private final String osVersion = Constants.OSName + " " + Constants.OSVersion;
	private ExecutionManager execManager;
	private GridManager gridManager;
	private UserManagement userManagement;
	/**
	 * Set by the constructor and returned by getServerManager.
	 */
	private static ServerManager serverManager;
	/**
	 * In-memory library edit actions by id, filled by performEditServerLibrary and
	 * changeUserHistory.
	 */
	private Map<Integer, UserAction> userActions;
} // end of class
