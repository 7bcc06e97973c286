package ui.gui;

import data.URL;
import java.awt.event.InputEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.output.TeeOutputStream;

import data.PreferencesConstants;
import data.file.parser.ParseStudyResponse;
import data.loaders.Loader;
import data.module.ModuleGroup;
import execution.message.ExecutionRefusedMessage;
import execution.message.ExecutionSessionIdResponseMessage;
import execution.message.ExecutionStatusQueryResponseMessage;
import execution.message.ExecutionStatusUpdateMessage;
import execution.message.GetReconnectWorkflowXMLReplyMessage;
import execution.message.OutputFilesQueryResultMessage;
import execution.message.RegisterWorkflowForStatusUpdateMessage;
import execution.message.ServerStatMessage;
import execution.message.UnableToTranslateMessage;
import ui.gui.panels.EditStudyModulePanel;
import ui.gui.workflow.WorkflowArea;
import ui.gui.workflow.WorkflowGUI;

import entity.EntityRequest;
import execution.message.OutputFilesQueryMessage;
import execution.message.RemoteBrowserQueryMessage;
import messaging.AbstractManager;
import messaging.Message;
import messaging.MessageKeys;
import network.ConnectionManager;
import network.NetworkAdapter;
import network.NetworkListener;
import network.PLConnection;
import network.net.ConnectionStatus;
import pipeline.Constants;
import pipeline.Preferences;
import pipeline.Userdata;
import util.LoadWorkflowThread;

/**
 * The manager of the GUI client. The CommandManager makes it from the pipeline.interface
 * property; it keeps the open windows, opens the workflows named on the command line and passes
 * the client's requests (remote file listings, downloads, output queries) to the servers.
 */
public class GUIManager extends AbstractManager {

	/**
	 * The modifier of menu shortcuts: Command on OS X, Control elsewhere.
	 */
	public static final int MenuShortcutKeyMask = Constants.isOSX ? InputEvent.META_MASK : InputEvent.CTRL_MASK;

	private static GUIManager guiManager;

	private final List<PipelineFrame> plFrames;
	private final Set<String> reconnectSessions;
	/** the connection each workflow's session runs behind; "" for a run in this program */
	private final Map<WorkflowGUI, String> workflowServers;
	private RemoteFileBrowser remoteBrowserListener;
	private RemoteFileBrowser activeRemoteFileBrowser;
	private String[] startArguments;
	/** the study panel waiting for a server's reading of a study */
	private EditStudyModulePanel studyPanel;
	/** What the client writes to its output, error and log from its start, for a bug report. */
	private final ByteArrayOutputStream[] streams = { new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream() };
	private final StreamHandler logCopy = new StreamHandler(streams[2], new SimpleFormatter());

	public GUIManager(String[] args) {
		super("GUIManager");
		guiManager = this;
		System.setOut(new PrintStream(new TeeOutputStream(System.out, streams[0]), true));
		System.setErr(new PrintStream(new TeeOutputStream(System.err, streams[1]), true));
		Logger.getLogger("").addHandler(logCopy);
		plFrames = new LinkedList<PipelineFrame>();
		reconnectSessions = new HashSet<String>();
		workflowServers = new WeakHashMap<WorkflowGUI, String>();
		startArguments = args == null ? new String[0] : args;
		requestServerStats();
	}

	/**
	 * Asks each server for its figures (slots, queues, usage, memory) when the connection to it is
	 * made, and every ServerStatIntervalSec seconds while it stays; a server answers with a
	 * ServerStatMessage. When the connection goes, the server's figures leave the windows.
	 */
	private void requestServerStats() {
		ConnectionManager.getConnectionManager().addNetworkListener(new NetworkAdapter() {
			@Override
			public void netConnectionStatus(final ConnectionStatus status) {
				if ("Connected".equals(status.getCurrentStatus())) {
					sendToServer(status.getCommunicatorID(), "serverStat", null);
				} else if ("Not Connected".equals(status.getCurrentStatus())) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							for (PipelineFrame frame : getPLFrames()) {
								frame.getControlBar().removeServerStatus(status.getCommunicatorID());
								frame.getControlBar().updateServerStatus();
							}
						}
					});
				}
			}
		});
		long interval = 1000L * Integer.parseInt(Preferences.getPreferences().getPref(PreferencesConstants.KEY_ServerStatIntervalSec));
		new Timer("ServerStat", true).schedule(new TimerTask() {
			public void run() {
				for (PLConnection c : ConnectionManager.getConnectionManager().getListOfConnections()) {
					sendToServer(c.communicatorID, "serverStat", null);
				}
			}
		}, interval, interval);
	}

	public GUIManager() {
		this(new String[0]);
	}

	public static GUIManager getGUIManager() {
		if (guiManager == null) {
			// The splash window normally makes the manager through the CommandManager; made here
			// when a window is needed before that.
			new GUIManager();
		}
		return guiManager;
	}

	public String[] getStartArguments() {
		return startArguments;
	}

	/**
	 * The output, error and log streams of the client so far, as Help > Report a Bug sends them.
	 */
	public String[] getStreams() {
		logCopy.flush();
		return new String[] { streams[0].toString(), streams[1].toString(), streams[2].toString() };
	}

	// ---------------------------------------------------------------- windows

	/**
	 * Shows a window and makes it the active one.
	 */
	public void openPLFrame(PipelineFrame frame) {
		synchronized (plFrames) {
			if (!plFrames.contains(frame)) {
				plFrames.add(frame);
			}
		}
		PipelineFrame.setActiveFrame(frame);
		frame.setVisible(true);
	}

	public void closePLFrame(PipelineFrame frame) {
		synchronized (plFrames) {
			plFrames.remove(frame);
			if (!plFrames.isEmpty() && PipelineFrame.getPipelineFrame() == frame) {
				PipelineFrame.setActiveFrame(plFrames.get(plFrames.size() - 1));
			}
		}
	}

	public List<PipelineFrame> getPLFrames() {
		synchronized (plFrames) {
			return new LinkedList<PipelineFrame>(plFrames);
		}
	}

	public void setActivePLFrame(PipelineFrame frame) {
		PipelineFrame.setActiveFrame(frame);
	}

	/**
	 * Opens the workflow files named in the arguments. Options (starting with "-") are skipped.
	 */
	public void parseArguments(String[] args) {
		if (args == null) {
			return;
		}
		for (String arg : args) {
			if (arg == null) {
				continue;
			}
			arg = arg.trim();
			if (arg.length() == 0 || arg.startsWith("-")) {
				continue;
			}
			final File f = new File(arg);
			if (!f.exists()) {
				logger.log(Level.WARNING, "Cannot open " + arg + ": no such file");
				continue;
			}
			new LoadWorkflowThread(f).start();
			Userdata.getUserdata().usedFile(f.getPath());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					PipelineFrame frame = PipelineFrame.getPipelineFrame();
					if (frame != null && frame.getMenus() != null) {
						frame.getMenus().refreshRecent();
					}
				}
			});
		}
	}

	// ---------------------------------------------------------------- sessions

	public void addReconnectSession(String sessionId) {
		synchronized (reconnectSessions) {
			reconnectSessions.add(sessionId);
		}
	}

	public void removeReconnectSession(String sessionId) {
		synchronized (reconnectSessions) {
			reconnectSessions.remove(sessionId);
		}
	}

	public Set<String> getReconnectSessions() {
		synchronized (reconnectSessions) {
			return new HashSet<String>(reconnectSessions);
		}
	}

	// ---------------------------------------------------------------- remote files

	public void setRemoteBrowserListener(RemoteFileBrowser browser) {
		remoteBrowserListener = browser;
	}

	public RemoteFileBrowser getRemoteBrowserListener() {
		return remoteBrowserListener;
	}

	public void setActiveRemoteFileBrowser(RemoteFileBrowser browser) {
		activeRemoteFileBrowser = browser;
	}

	public RemoteFileBrowser getActiveRemoteFileBrowser() {
		return activeRemoteFileBrowser;
	}

	/**
	 * Asks the server behind the connection for a directory listing; the reply comes back to the
	 * remote browser listener.
	 */
	public void queryRemoteBrowser(String communicatorID, String command, List<Object> arguments) {
		Message m = new RemoteBrowserQueryMessage(getName(), "ServerManager", command, arguments);
		broadcastMessage(communicatorID, m);
	}

	/**
	 * Asks the server for the output files of a parameter of a running or finished workflow (the
	 * current one, whose canvas shows the parameter).
	 */
	public void queryParameterFiles(EntityRequest request, String parameterId, int requester) {
		Message m = new OutputFilesQueryMessage(getName(), "ExecutionManager", request, parameterId, getName(), requester);
		sendTo(workflowServers.get(PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow()), m);
	}

	/**
	 * Downloads a file from the server behind the connection into destPath; progress and the end
	 * of the transfer go to the listener.
	 */
	public void getRemoteFile(String communicatorID, String srcPath, String destPath, Object listener) {
		Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
		attachment.put(MessageKeys.CommunicatorID, communicatorID);
		List<String> paths = new LinkedList<String>();
		paths.add(srcPath);
		paths.add(destPath);
		attachment.put(MessageKeys.Path, paths);
		if (listener instanceof NetworkListener) {
			attachment.put(MessageKeys.NetworkListener, listener);
		}
		broadcastMessage(createMessage("NetworkManager", "getFile", attachment));
	}

	public void stopFileDownload(String communicatorID, String path) {
		Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
		attachment.put(MessageKeys.CommunicatorID, communicatorID);
		attachment.put(MessageKeys.Path, path);
		broadcastMessage(createMessage("NetworkManager", "stopFileTransfer", attachment));
	}

	/**
	 * Sends a request to the execution managers: a reconnect to the server it names, any other
	 * (a session list) to this program's and to each connected server's.
	 */
	public void sendWorkflowMessage(Message message) {
		if (message instanceof execution.message.GetReconnectWorkflowXMLMessage) {
			sendTo(((execution.message.GetReconnectWorkflowXMLMessage) message).getCommunicatorID(), message);
			return;
		}
		broadcastMessage(message);
		for (PLConnection c : ConnectionManager.getConnectionManager().getListOfConnections()) {
			if (c.communicatorID != null && c.communicatorID.length() > 1) {
				broadcastMessage(c.communicatorID, message);
			}
		}
	}

	/**
	 * Sends a pause, resume, reset or restart of the workflow's session to the execution manager
	 * that runs it.
	 */
	public void sendWorkflowMessage(WorkflowGUI workflow, Message message) {
		sendTo(workflowServers.get(workflow), message);
	}

	/**
	 * Sends the message over the connection, or within this program for none ("" or null).
	 */
	private void sendTo(String communicatorID, Message message) {
		if (communicatorID == null || communicatorID.isEmpty()) {
			broadcastMessage(message);
		} else {
			broadcastMessage(communicatorID, message);
		}
	}

	/**
	 * The connection a message came through; "" for a manager of this program.
	 */
	private static String serverOf(String from) {
		String communicatorID = new network.NetworkSourceStruct(from).communicatorID;
		return communicatorID == null ? "" : communicatorID;
	}

	/**
	 * Sends a request (an IDA download or an XNAT catalog, for example) to the server behind the
	 * connection; the command names the request and the object carries it.
	 */
	public void sendToServer(String communicatorID, String command, Object object) {
		broadcastMessage(communicatorID, createMessage("ServerManager", command, object));
	}

	/**
	 * Asks the server to read a study ("parseCsvStudyRqst" or "parseMetaStudyRqst"); its answer
	 * goes to the panel.
	 */
	public void parseStudy(String communicatorID, String command, Serializable request, EditStudyModulePanel panel) {
		studyPanel = panel;
		sendToServer(communicatorID, command, request);
	}

	/**
	 * Asks the execution manager that sent the reply (over its connection, or in this program)
	 * for the status updates of the session; it answers with the session's current status.
	 */
	private void registerForStatus(String from, String sessionId) {
		sendTo(serverOf(from), new RegisterWorkflowForStatusUpdateMessage(getName(), "ExecutionManager", sessionId, getName()));
	}

	// ---------------------------------------------------------------- messages

	/**
	 * The open workflow with the given session id (or temporary key), in any window, whose
	 * session runs behind the connection the message came from. Servers number their sessions
	 * each on their own. A null from matches behind any connection (a temporary key).
	 */
	private WorkflowGUI findWorkflow(String sessionId, String from) {
		if (sessionId == null) {
			return null;
		}
		for (PipelineFrame frame : getPLFrames()) {
			WorkflowArea area = frame.getWorkflowArea();
			for (int i = 0; i < area.getTabCount(); i++) {
				WorkflowGUI w = area.getWorkflowAt(i);
				if (w != null && sessionId.equals(w.getSessionId())
						&& (from == null || !workflowServers.containsKey(w) || workflowServers.get(w).equals(serverOf(from)))) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Replies for the GUI: remote directory listings go to the browser waiting for them, server
	 * statistics to the control bar. Anything else is logged.
	 */
	@Override
	public void executeMessage(final Message message) {
		final String msg = message.getMessage();
		if (message instanceof RemoteBrowserQueryMessage) {
			// A directory listing answered by the server goes to the browser that asked for it.
			final RemoteBrowserQueryMessage reply = (RemoteBrowserQueryMessage) message;
			final RemoteFileBrowser browser = activeRemoteFileBrowser != null ? activeRemoteFileBrowser : remoteBrowserListener;
			if (browser != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						browser.handleResponse(reply.getCommand(), reply.getArguments());
					}
				});
			}
		} else if (message instanceof execution.message.ListExecutionSessionsReplyMessage) {
			// A server's sessions for the active sessions window.
			final execution.message.ListExecutionSessionsReplyMessage reply = (execution.message.ListExecutionSessionsReplyMessage) message;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ui.gui.dialogs.ActiveSessionsDialog.getActiveSessionsDialog().sessionsReceived(
							new network.NetworkSourceStruct(reply.getFrom()).communicatorID, reply.getSessions());
				}
			});
		} else if (msg.equals("listLibraryDefs")) {
			// A server's library (asked for by UpdateLibraryAction) replaces its rows of the
			// server library, under the server's address as the connections window shows it.
			String communicatorID = new network.NetworkSourceStruct(message.getFrom()).communicatorID;
			String server = null;
			for (PLConnection c : ConnectionManager.getConnectionManager().getListOfConnections()) {
				if (c.communicatorID != null && c.communicatorID.equals(communicatorID)) {
					server = c.port == URL.DEFAULT_PORT ? c.fqdn : c.fqdn + ":" + c.port;
				}
			}
			if (server != null && message.getObject() instanceof List) {
				@SuppressWarnings("unchecked")
				List<data.module.ModuleInfo> infos = (List<data.module.ModuleInfo>) message.getObject();
				data.Datastore.updateServerLibraryDB(server, infos);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (PipelineFrame frame : getPLFrames()) {
							frame.getServerLibraryAnimator().stateChanged(new javax.swing.event.ChangeEvent(GUIManager.this));
						}
					}
				});
			}
		} else if (msg.equals("idaStatusUpdate") || msg.equals("xnatStatusUpdate")) {
			// Progress of an IDA download or an XNAT catalog for the database dialog.
			final Object event = message.getObject();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (PipelineFrame frame : getPLFrames()) {
						if (frame.databaseDialog == null) continue;
						if (event instanceof util.ida.IDAErrorEvent) frame.databaseDialog.idaError((util.ida.IDAErrorEvent) event);
						else if (event instanceof util.ida.IDAFileCompletedEvent) frame.databaseDialog.idaFileCompleted((util.ida.IDAFileCompletedEvent) event);
						else if (event instanceof data.file.parser.ParseXNATCatalogResponse) frame.databaseDialog.xnatEvent((data.file.parser.ParseXNATCatalogResponse) event);
					}
				}
			});
		} else if (message instanceof execution.message.ServerStatMessage) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (PipelineFrame frame : getPLFrames()) {
						frame.getControlBar().setServerStatus((ServerStatMessage) message);
						frame.getControlBar().updateServerStatus();
					}
				}
			});
		} else if (message instanceof ExecutionSessionIdResponseMessage) {
			// The server accepted a run: the workflow sent under the temporary key gets its session.
			final ExecutionSessionIdResponseMessage reply = (ExecutionSessionIdResponseMessage) message;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					WorkflowGUI w = findWorkflow(reply.getTempKey(), null);
					if (w != null) {
						workflowServers.put(w, serverOf(reply.getFrom()));
						w.setSessionId(reply.getSessionId());
						w.setSessionKeyTemp(false);
						addReconnectSession(reply.getSessionId());
						w.updateControlBar();
						// the updates sent before the workflow knew its session come again
						registerForStatus(reply.getFrom(), reply.getSessionId());
					}
				}
			});
		} else if (message instanceof ExecutionStatusUpdateMessage || message instanceof ExecutionStatusQueryResponseMessage) {
			// The state of a running workflow: its modules, the control bar and the execution log
			// show it.
			final String sessionId = message instanceof ExecutionStatusUpdateMessage ? ((ExecutionStatusUpdateMessage) message).getSessionId()
					: ((ExecutionStatusQueryResponseMessage) message).getEntityRequest().sessionId;
			final String xml = message instanceof ExecutionStatusUpdateMessage ? ((ExecutionStatusUpdateMessage) message).getWorkflowStatusXML()
					: ((ExecutionStatusQueryResponseMessage) message).getExecStatusXML();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					WorkflowGUI w = findWorkflow(sessionId, message.getFrom());
					if (w != null && (xml == null || xml.isEmpty())) {
						// the session was reset: its status is cleared
						w.getWorkflowAnimator().stop();
						w.getWorkflowAnimator().resetEvent();
					} else if (w != null) {
						try {
							w.statusReceived(xml);
						} catch (Exception e) {
							logger.log(Level.WARNING, "Unreadable status of session " + sessionId, e);
						}
					}
				}
			});
		} else if (message instanceof ExecutionRefusedMessage || message instanceof UnableToTranslateMessage) {
			final String sessionId = message instanceof ExecutionRefusedMessage
					? ((ExecutionRefusedMessage) message).getSessionId() : ((UnableToTranslateMessage) message).getSessionID();
			final String reason = message instanceof ExecutionRefusedMessage
					? "The server refused to run the workflow." : "The server could not translate the workflow.";
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					WorkflowGUI w = findWorkflow(sessionId, message.getFrom());
					if (w != null) {
						w.getWorkflowAnimator().stop();
						w.executionStopped();
						JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(), reason, w.getTitle(), JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		} else if (message instanceof OutputFilesQueryResultMessage) {
			// Output files of a parameter, asked for by the hover popup of a canvas.
			final OutputFilesQueryResultMessage reply = (OutputFilesQueryResultMessage) message;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					WorkflowGUI w = findWorkflow(reply.getEntityRequest().sessionId, message.getFrom());
					if (w != null && w.getCurrentModuleGroupPainter().getPopupManager() != null) {
						w.getCurrentModuleGroupPainter().getPopupManager().setOutputFiles(reply.getEntityRequest().nodeName,
								reply.getParameterId(), reply.getOutputFiles(), reply.getMetadataFiles());
					}
				}
			});
		} else if (message instanceof GetReconnectWorkflowXMLReplyMessage) {
			// A session chosen in the active sessions window: its workflow opens in a new tab.
			final GetReconnectWorkflowXMLReplyMessage reply = (GetReconnectWorkflowXMLReplyMessage) message;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ModuleGroup mg = Loader.loadWorkflow(reply.getWorkflowXML());
					if (mg == null) {
						JOptionPane.showMessageDialog(PipelineFrame.getPipelineFrame(), "The workflow of the session could not be read.",
								"Reconnect", JOptionPane.ERROR_MESSAGE);
						return;
					}
					PipelineFrame.getPipelineFrame().getWorkflowArea().openWorkflow(mg, null, reply.getSessionID());
					WorkflowGUI w = PipelineFrame.getPipelineFrame().getWorkflowArea().getCurrentWorkflow();
					w.setTitle(reply.getFileName());
					w.setEditable(reply.getRequestor() == null || reply.getRequestor().equals(getName()));
					addReconnectSession(reply.getSessionID());
					workflowServers.put(w, serverOf(reply.getFrom()));
					// shown as running until the session's status, asked for here, tells otherwise
					w.executionStarted();
					w.getWorkflowAnimator().start();
					registerForStatus(reply.getFrom(), reply.getSessionID());
				}
			});
		} else if (msg.equals("parseStudyRspn")) {
			// A study read by a server, for the study panel that asked for it.
			final EditStudyModulePanel panel = studyPanel;
			if (panel != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						panel.studyParsed((ParseStudyResponse) message.getObject());
					}
				});
			}
		} else {
			logger.fine("GUIManager ignored message " + msg + " from " + message.getFrom());
		}
	}
}
