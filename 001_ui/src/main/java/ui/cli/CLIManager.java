package ui.cli;

import data.URL;
import data.Variable;
import data.loaders.Loader;
import data.module.DataModule;
import data.module.ModuleGroup;
import data.parameter.Parameter;

import entity.EntityRequest;
import entity.ram.SessionRAM;

import execution.ExecutionManager;

import execution.message.ExecutionMessageFactory;
import execution.message.ExecutionSessionIdResponseMessage;
import execution.message.ExecutionStatusUpdateMessage;
import execution.message.ListExecutionSessionsReplyMessage;
import execution.message.UnableToTranslateMessage;

import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import messaging.AbstractManager;
import messaging.Message;

import network.ConnectionManager;
import network.PLConnection;

import nu.xom.Builder;
import nu.xom.Elements;

import server.message.UserMsgMessage;

import ui.cli.util.CLIWorkflowEntry;
import ui.cli.util.ValidateModuleGroupUtil;
import ui.cli.util.WorkflowSessionHandler;
import ui.util.ModuleUtilsUI;

import util.ModuleUtils;
import util.TransferProgressCalculator;

/**
 * The command-line client. Its arguments make a stack of workflow entries, each a .pipe file and
 * that workflow's own values (paramID=value for a parameter, or name=value for a workflow
 * variable). Each workflow in turn is loaded, validated (ValidateModuleGroupUtil), then run on
 * the server its modules name, or locally, and its status is printed until it ends. Instead of
 * workflows, it can list the active sessions of a server, or stop, pause or resume one of them
 * (WorkflowSessionHandler's actions).
 * <p>
 * The process ends when the last workflow has ended: status 0 when every workflow was valid and
 * completed without errors, 1 otherwise.
 */
public class CLIManager extends AbstractManager {

	public static final String NAME = "CLIManager";

	private static final String USAGE =
		"Usage: java ui.cli.Main [-ignorewarnings] [-validate] workflow.pipe [paramID=value ...]\n" +
		"                        [workflow2.pipe [paramID=value ...] ...]\n" +
		"       java ui.cli.Main -status server[:port]\n" +
		"       java ui.cli.Main -stop|-pause|-resume server[:port] sessionID\n" +
		"Runs each workflow on the server its modules name, or on this computer, and prints its\n" +
		"status until it ends. A value given as paramID=value (the paramID of the required\n" +
		"parameters listed by validation) or as name=value (a workflow variable) is set before\n" +
		"validation.\n" +
		"  -ignorewarnings   run a workflow whose validation found warnings but no errors\n" +
		"  -validate         only validate the workflows\n" +
		"  -status           list the active workflow sessions of the server\n" +
		"  -stop, -pause, -resume   stop, pause or resume a session on the server\n";

	/** Milliseconds between two status requests while a workflow runs */
	private static final long POLL_INTERVAL_MS = 2000;

	private static CLIManager cliManager;

	private final ExecutionMessageFactory executionMessageFactory;

	private final LinkedList<CLIWorkflowEntry> workflowStack = new LinkedList<CLIWorkflowEntry>();
	private boolean ignoreWarnings = false;
	private boolean validateOnly = false;

	private WorkflowSessionHandler.Action sessionAction;
	private String sessionServer;
	private int sessionPort = URL.DEFAULT_PORT;
	private String sessionArgument;

	/** Status of the whole run: 1 once any workflow failed validation or execution */
	private int exitStatus = 0;

	private CLIWorkflowEntry currentEntry;
	private ValidateModuleGroupUtil currentValidation;
	/** Connection to the server of the current workflow or action; null runs it locally */
	private volatile String currentCommID;
	private int pendingServerResponses = 0;
	/** Guards currentValidation against the server's settings arriving while it is being built */
	private final Object validationLock = new Object();
	/** The settings arrived before the validation they release was built */
	private boolean settingsReceived = false;
	private String currentTempKey;
	private volatile String currentSessionID;
	private String lastProgress;
	/** Instance counts of the running workflow from its latest status: total, completed,
	 * failed, running, queued, cancelled */
	private int[] instanceCounts = new int[6];
	/** The same counts for each node, as its latest status gave them */
	private Map<String, int[]> nodeCounts = new HashMap<String, int[]>();
	/** The transfers and errors of nodes printed; the workflow running, its viewer instances
	 * opened here, and whether a viewer could not be started */
	private final Set<String> printedNotes = new HashSet<String>();
	private ModuleGroup currentWorkflow;
	private final Set<String> openedViewers = new HashSet<String>();
	private boolean viewerFailed;

	public CLIManager(String[] args) {
		super(NAME);
		cliManager = this;
		executionMessageFactory = new ExecutionMessageFactory(getName());
		parseArgs(args);
	}

	/**
	 * Returns null until a CLIManager has been constructed.
	 */
	public static CLIManager getCLIManager() {
		return cliManager;
	}

	/**
	 * Options may come anywhere; a .pipe file starts a new entry, and the arguments after it,
	 * up to the next .pipe file, are its values.
	 */
	private void parseArgs(String[] args) {
		CLIWorkflowEntry entry = null;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("-ignorewarnings")) {
				ignoreWarnings = true;
			} else if (arg.equals("-validate")) {
				validateOnly = true;
			} else if (arg.equals("-status") || arg.equals("-stop") || arg.equals("-pause") || arg.equals("-resume")) {
				sessionAction = WorkflowSessionHandler.Action.valueOf(arg.substring(1).toUpperCase());
				if (i + 1 >= args.length) {
					usageError("Missing server after " + arg);
				}
				String[] hostPort = args[++i].split(":");
				sessionServer = hostPort[0];
				if (hostPort.length == 2) {
					try {
						sessionPort = Integer.parseInt(hostPort[1]);
					} catch (NumberFormatException e) {
						usageError("Invalid port: " + args[i]);
					}
				}
				if (sessionAction != WorkflowSessionHandler.Action.STATUS) {
					if (i + 1 >= args.length) {
						usageError("Missing session ID after " + arg + " " + args[i]);
					}
					sessionArgument = args[++i];
				}
			} else if (arg.toLowerCase().endsWith(".pipe")) {
				entry = new CLIWorkflowEntry(arg, new LinkedList<String>());
				workflowStack.add(entry);
			} else if (entry != null && !arg.startsWith("-")) {
				entry.arguments.add(arg);
			} else {
				usageError("Unrecognized argument: " + arg);
			}
		}
		if (workflowStack.isEmpty() && sessionAction == null) {
			usageError(null);
		}
	}

	private static void usageError(String problem) {
		if (problem != null) {
			System.err.println(problem);
		}
		System.err.print(USAGE);
		System.exit(1);
	}

	/**
	 * Starts the session action, or the first workflow, once the companion managers run.
	 */
	@Override
	protected void preRun() {
		if (sessionAction != null) {
			new WorkflowSessionHandler(sessionServer, sessionPort, sessionAction, this).handleSessionAction();
		} else {
			nextWorkflow();
		}
	}

	/**
	 * Loads and validates the next workflow of the stack; with none left the process ends.
	 */
	private synchronized void nextWorkflow() {
		synchronized (validationLock) {
			currentValidation = null;
			settingsReceived = false;
		}
		currentCommID = null;
		currentSessionID = null;
		currentTempKey = null;
		lastProgress = null;
		instanceCounts = new int[6];
		nodeCounts = new HashMap<String, int[]>();
		viewerFailed = false;
		printedNotes.clear();
		openedViewers.clear();
		pendingServerResponses = 0;
		if (workflowStack.isEmpty()) {
			System.exit(exitStatus);
		}
		currentEntry = workflowStack.removeFirst();
		File file = new File(currentEntry.path);
		if (!file.canRead()) {
			System.err.println("Cannot read the workflow " + currentEntry.path);
			exitStatus = 1;
			nextWorkflow();
			return;
		}
		ModuleGroup modGroup = Loader.loadWorkflow(file);
		if (modGroup == null) {
			System.err.println("Cannot load the workflow " + currentEntry.path + ": it is not a valid .pipe file.");
			exitStatus = 1;
			nextWorkflow();
			return;
		}
		String problem = applyArguments(modGroup, currentEntry.arguments);
		if (problem != null) {
			System.err.println(problem);
			exitStatus = 1;
			nextWorkflow();
			return;
		}
		System.out.println("Validating " + currentEntry.path + " ...");
		// Validation starts once the server of the workflow has sent its settings
		// (requestCombinedSettings); the CLI needs none of them, they tell that the server is ready.
		CLIWorkflowEntry entry = currentEntry;
		ValidateModuleGroupUtil validation = new ValidateModuleGroupUtil(modGroup, !validateOnly, entry, true, ignoreWarnings);
		boolean begin = false;
		synchronized (validationLock) {
			// A validation that already ended has moved on to the next entry.
			if (currentEntry == entry) {
				currentValidation = validation;
				begin = settingsReceived && pendingServerResponses <= 0;
			}
		}
		if (begin) {
			validation.beginValidation();
		}
	}

	/**
	 * Sets the values given for the workflow: paramID=value for a parameter (repeated for several
	 * values), name=value for a workflow variable.
	 *
	 * @return what is wrong with an argument, or null
	 */
	private static String applyArguments(ModuleGroup modGroup, List<String> arguments) {
		if (arguments == null || arguments.isEmpty()) {
			return null;
		}
		List<Parameter> params = ModuleUtils.getDeepModuleParameters(modGroup);
		List<Parameter> cleared = new LinkedList<Parameter>();
		for (String arg : arguments) {
			int eq = arg.indexOf('=');
			if (eq <= 0) {
				return "Invalid value " + arg + ": expected paramID=value";
			}
			String id = arg.substring(0, eq);
			String value = arg.substring(eq + 1);
			Parameter param = null;
			for (Parameter p : params) {
				if (id.equals(p.getID())) {
					param = p;
					break;
				}
			}
			if (param == null) {
				if (modGroup.getVariable(id) != null) {
					Variable var = modGroup.getVariable(id);
					var.setValue(value);
					continue;
				}
				return "No parameter or variable " + id + " in the workflow";
			}
			Variable var = new Variable(modGroup);
			var.setValue(value);
			if (param.getModule() instanceof DataModule) {
				DataModule dm = (DataModule) param.getModule();
				List<Variable> values = cleared.contains(param) ? new LinkedList<Variable>(dm.getValues()) : new LinkedList<Variable>();
				values.add(var);
				dm.setValues(values);
			} else {
				if (!cleared.contains(param)) {
					param.clearValues();
				}
				param.addValue(var);
			}
			if (!cleared.contains(param)) {
				cleared.add(param);
			}
		}
		return null;
	}

	public void setPendingServerResponses(int count) {
		pendingServerResponses = count;
	}

	/**
	 * Asks the server of the connection for its settings; validation begins when they arrive.
	 * The connection is also the one the workflow then runs on.
	 */
	public void requestCombinedSettings(String commID) {
		currentCommID = commID;
		Message m = createMessage("ServerManager", "combinedSettingsCLI");
		broadcastMessage(commID, m);
	}

	/**
	 * Validation found nothing that stops the workflow: it is sent to the server of the
	 * connection, or to this computer's execution manager.
	 */
	public void executeWorkflow(ModuleGroup modGroup, CLIWorkflowEntry entry) {
		if (currentCommID == null) {
			currentCommID = findConnection(modGroup);
		}
		String xml = currentCommID == null ? ModuleUtilsUI.fromModuleGroupToXML(modGroup) : ModuleUtilsUI.toServerXML(modGroup);
		currentWorkflow = modGroup;
		currentTempKey = UUID.randomUUID().toString();
		Message m = executionMessageFactory.generateExecuteWorkflowMessage(currentTempKey, xml,
				new File(entry.path).getName(), getName());
		System.out.println("Validation for " + entry.path + " passed. Starting the workflow "
				+ (currentCommID == null ? "locally" : "on the server") + " ...");
		if (currentCommID == null) {
			broadcastMessage(m);
		} else {
			broadcastMessage(currentCommID, m);
		}
	}

	/**
	 * The connection to the server the workflow's modules name, made during validation; null when
	 * they all run here.
	 */
	private static String findConnection(ModuleGroup modGroup) {
		for (PLConnection server : ModuleUtilsUI.getWorkflowServers(modGroup)) {
			if (server.isLocal()) {
				continue;
			}
			for (PLConnection c : ConnectionManager.getConnectionManager().getListOfConnections()) {
				if (c.port == server.port && c.fqdn != null && c.fqdn.equalsIgnoreCase(server.fqdn)) {
					return c.communicatorID;
				}
			}
		}
		return null;
	}

	/**
	 * The workflow was only validated, or validation found problems: the report is printed and
	 * the next workflow starts.
	 */
	public void validationDone(boolean isError, CLIWorkflowEntry entry, String text) {
		if (isError) {
			exitStatus = 1;
			System.out.println("Validation for " + entry.path + text);
		} else {
			System.out.println("Validation for " + entry.path + " found no problems.");
		}
		nextWorkflow();
	}

	/**
	 * Asks the server of the connection for its workflow sessions that have not finished.
	 */
	public void requestActiveSessions(String commID) {
		currentCommID = commID;
		Message m = executionMessageFactory.generateListExecutionSessionStatusMessage(getName(), commID, true, true, true);
		broadcastMessage(commID, m);
	}

	private void requestSessionStatus() {
		Message m = executionMessageFactory.generateListExecutionSessionStatusMessage(getName(), currentCommID, true, true, false);
		if (currentCommID == null) {
			broadcastMessage(m);
		} else {
			broadcastMessage(currentCommID, m);
		}
	}

	/**
	 * Asks for the state of the running workflow every POLL_INTERVAL_MS until it has ended.
	 */
	private void startStatusPolling(final String sessionID) {
		Thread poller = new Thread(new Runnable() {
			public void run() {
				while (sessionID.equals(currentSessionID)) {
					requestSessionStatus();
					try {
						Thread.sleep(POLL_INTERVAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "CLIStatusPoller");
		poller.setDaemon(true);
		poller.start();
	}

	@Override
	protected void executeMessage(Message m) {
		String msg = m.getMessage();

		if (msg.equals("combinedSettings")) {
			// The settings only tell that the server is ready; validation needs none of them.
			ValidateModuleGroupUtil begin = null;
			synchronized (validationLock) {
				pendingServerResponses--;
				if (pendingServerResponses <= 0) {
					if (currentValidation != null) {
						begin = currentValidation;
					} else {
						settingsReceived = true;
					}
				}
			}
			if (begin != null) {
				begin.beginValidation();
			}
		}
		else if (msg.equals("sessionIdResponse")) {
			ExecutionSessionIdResponseMessage r = (ExecutionSessionIdResponseMessage) m;
			if (currentTempKey != null && currentTempKey.equals(r.getTempKey()) && r.getSessionId() != null) {
				currentSessionID = r.getSessionId();
				System.out.println("Workflow " + currentEntry.path + " started, session " + currentSessionID);
				startStatusPolling(currentSessionID);
			}
		}
		else if (msg.equals("EXECUTION_EXECUTE_REFUSED")) {
			// The refusal of a submission that could not be read carries no session yet.
			if (currentEntry != null && currentTempKey != null) {
				workflowEnded("was refused by the execution manager");
			}
		}
		else if (msg.equals("unableToTranslate")) {
			UnableToTranslateMessage r = (UnableToTranslateMessage) m;
			if (r.getSessionID() != null && r.getSessionID().equals(currentSessionID)) {
				workflowEnded("could not be translated into jobs");
			}
		}
		else if (msg.equals("statusUpdate")) {
			ExecutionStatusUpdateMessage u = (ExecutionStatusUpdateMessage) m;
			if (u.getSessionId() != null && u.getSessionId().equals(currentSessionID)) {
				if (u.getWorkflowStatusXML() == null) {
					// a status without XML: the session was reset, its records cleared
					workflowEnded("was reset");
				} else {
					showProgress(u.getWorkflowStatusXML());
				}
			}
		}
		else if (msg.equals("listSessionsReply")) {
			List<SessionRAM> sessions = ((ListExecutionSessionsReplyMessage) m).getSessions();
			if (sessionAction != null) {
				handleSessionList(sessions);
			} else if (currentSessionID != null) {
				checkSessionEnd(sessions);
			}
		}
		else if (msg.equals("uiMessageUser")) {
			UserMsgMessage um = (UserMsgMessage) m;
			System.out.println("Message from " + um.getAdminUsername() + " at " + um.getServerAddress()
					+ ": " + um.getUserMessage());
		}
	}

	/**
	 * A server pushes the workflow's status to the connection that started it; a workflow run
	 * here is asked for its status on each poll.
	 */
	private void checkSessionEnd(List<SessionRAM> sessions) {
		if (sessions == null) {
			return;
		}
		if (currentCommID == null) {
			try {
				showProgress(ExecutionManager.getStatusXML(EntityRequest.create(currentSessionID)));
			} catch (Exception e) {
				// no status recorded yet
			}
		}
		for (SessionRAM s : sessions) {
			if (s.getId().equals(currentSessionID)) {
				if (s.getTime_completed() > 0) {
					workflowEnded(s.hasErrors() || instanceCounts[2] > 0 || viewerFailed ? "ended with errors"
							: instanceCounts[5] > 0 ? "was stopped" : null);
				} else if (s.isPaused() || s.isBacklogged()) {
					printProgress(s.isPaused() ? " (paused)" : " (backlogged)");
				}
				return;
			}
		}
	}

	/**
	 * Counts the instances of the status XML (workflowstatus/node/instance@status) by state, and
	 * prints the counts when they change. A status may cover some nodes only; the others keep
	 * their last counts.
	 */
	private void showProgress(String statusXML) {
		if (statusXML == null) {
			return;
		}
		try {
			Elements nodes = new Builder().build(new StringReader(statusXML)).getRootElement().getChildElements("node");
			for (int i = 0; i < nodes.size(); i++) {
				int[] counts = new int[6];
				nodeCounts.put(nodes.get(i).getAttributeValue("name"), counts);
				// the files copied between hosts for the node, its errors and those of its failed
				// instances, each printed once
				List<String> notes = new LinkedList<String>();
				if (nodes.get(i).getAttribute("transferTotal") != null) {
					notes.add("files transferred: " + TransferProgressCalculator.getTransferProgress(
							Long.parseLong(nodes.get(i).getAttributeValue("transferred")),
							Long.parseLong(nodes.get(i).getAttributeValue("transferTotal"))));
				}
				Elements errors = nodes.get(i).getChildElements("error");
				for (int j = 0; j < errors.size(); j++) {
					notes.add(errors.get(j).getAttributeValue("message"));
				}
				Elements instances = nodes.get(i).getChildElements("instance");
				for (int j = 0; j < instances.size(); j++) {
					if ("4".equals(instances.get(j).getAttributeValue("status"))) {
						errors = instances.get(j).getChildElements("error");
						for (int k = 0; k < errors.size(); k++) {
							notes.add(errors.get(k).getAttributeValue("message"));
						}
					}
				}
				String viewerError = currentCommID == null ? null
						: ModuleUtilsUI.openViewer(currentWorkflow, nodes.get(i), openedViewers);
				if (viewerError != null) {
					viewerFailed = true;
					notes.add(viewerError);
				}
				for (String note : notes) {
					if (printedNotes.add(nodes.get(i).getAttributeValue("name") + ": " + note)) {
						System.out.println(nodes.get(i).getAttributeValue("name") + ": " + note);
					}
				}
				for (int j = 0; j < instances.size(); j++) {
					counts[0]++;
					int status = Integer.parseInt(instances.get(j).getAttributeValue("status"));
					if (status == 3) {
						counts[1]++;
					} else if (status == 4) {
						counts[2]++;
					} else if (status == 2) {
						counts[3]++;
					} else if (status == 1 || status == 7) {
						counts[4]++;
					} else if (status == 8) {
						counts[5]++;
					}
				}
			}
		} catch (Exception e) {
			return;
		}
		int[] total = new int[6];
		for (int[] counts : nodeCounts.values()) {
			for (int k = 0; k < total.length; k++) {
				total[k] += counts[k];
			}
		}
		instanceCounts = total;
		printProgress("");
	}

	private void printProgress(String state) {
		int[] c = instanceCounts;
		if (c[0] == 0 && state.length() == 0) {
			return;
		}
		String progress = c[1] + " of " + c[0] + " instances completed, " + c[3] + " running, " + c[4] + " queued"
				+ (c[2] > 0 ? ", " + c[2] + " failed" : "") + (c[5] > 0 ? ", " + c[5] + " cancelled" : "") + state;
		if (!progress.equals(lastProgress)) {
			lastProgress = progress;
			System.out.println(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date()) + "  "
					+ currentEntry.path + ": " + progress);
		}
	}

	/**
	 * @param failure how the workflow failed, or null when it completed successfully
	 */
	private void workflowEnded(String failure) {
		if (currentEntry == null) {
			return;
		}
		if (failure == null) {
			System.out.println("Workflow " + currentEntry.path + " completed successfully.");
		} else {
			exitStatus = 1;
			System.err.println("Workflow " + currentEntry.path + " " + failure + ".");
		}
		currentSessionID = null;
		currentTempKey = null;
		currentEntry = null;
		nextWorkflow();
	}

	/**
	 * Prints the server's active sessions, or sends the stop, pause or resume of the session
	 * given, then ends the process.
	 */
	private void handleSessionList(List<SessionRAM> sessions) {
		if (sessions == null) {
			sessions = new LinkedList<SessionRAM>();
		}
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
		if (sessionAction == WorkflowSessionHandler.Action.STATUS) {
			System.out.println("Active sessions on " + sessionServer + ":" + sessionPort + ": " + sessions.size());
			System.out.println("ID\tUser\tWorkflow\tStarted\tState\tInstances completed");
			for (SessionRAM s : sessions) {
				String state = s.isPaused() ? "Paused" : s.isBacklogged() ? "Backlogged" : "Running";
				System.out.println(s.getId() + "\t" + s.getUsername() + "\t" + s.getFilename() + "\t"
						+ (s.getTime_started() > 0 ? df.format(new Date(s.getTime_started())) : "-") + "\t" + state
						+ "\t" + s.getNumCompletedInstances() + "/" + s.getNumInstances());
			}
			System.exit(0);
		}
		SessionRAM session = null;
		for (SessionRAM s : sessions) {
			if (s.getId().equals(sessionArgument)) {
				session = s;
			}
		}
		if (session == null) {
			System.err.println("No active session " + sessionArgument + " on " + sessionServer + ":" + sessionPort);
			System.exit(1);
		}
		Message m;
		String done;
		if (sessionAction == WorkflowSessionHandler.Action.STOP) {
			m = executionMessageFactory.generateExecutionStopWorkflowMessage(sessionArgument);
			done = "Stop";
		} else if (sessionAction == WorkflowSessionHandler.Action.PAUSE) {
			m = executionMessageFactory.generatePauseWorkflowMessage(sessionArgument);
			done = "Pause";
		} else {
			m = executionMessageFactory.generateResumeWorkflowMessage(sessionArgument);
			done = "Resume";
		}
		broadcastMessage(currentCommID, m);
		System.out.println(done + " request sent for session " + sessionArgument + " (" + session.getFilename() + ")");
		// Leaves the network a moment to deliver the request before the process ends.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			// ending anyway
		}
		System.exit(0);
	}
}
