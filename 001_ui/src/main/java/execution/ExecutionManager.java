/*
 * Runs the workflows this server executes and answers the client requests about them, all of which
 * arrive through executeMessage. A submission is flattened into an ExecutionGraph, recorded
 * through SessionDAO by submitWorkflow, and then either held in the backlog or given an
 * ExecutionGraphController that newController records in the controllers map and startSession
 * starts. Pausing moves a controller to pausedControllers; stopping, resetting and the
 * controller's own workflowFinished call take it out. Freeing a slot lets
 * submitNextBackloggedWorkflows start waiting sessions. Status reaches subscribed clients as XML
 * that getStatusXML builds from the DAO records, and control requests from other users pass
 * through mayControl first.
 */
package execution;

import data.PreferencesConstants;
import data.URL;
import data.loaders.Loader;
import data.module.ModuleGroup;

import entity.EntityRequest;
import entity.dao.InstanceDAO;
import entity.dao.NodeDAO;
import entity.dao.SessionDAO;
import entity.dao.UserConfigDAO;
import entity.ram.ConcreteInstanceRAM;
import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;

import execution.controllers.ExecutionGraphController;
import execution.controllers.ExecutionNodeController;
import execution.controllers.RestartController;
import execution.event.ExecutionBackloggedEvent;
import execution.event.ExecutionCancelledEvent;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionErrorEvent;
import execution.event.ExecutionEvent;
import execution.event.ExecutionInitializingEvent;
import execution.event.ExecutionListener;
import execution.event.ExecutionPauseEvent;
import execution.event.ExecutionQueuedEvent;
import execution.event.ExecutionRunningEvent;
import execution.event.ExecutionSubmittingEvent;
import execution.event.ExecutionTransferEvent;
import execution.event.ExecutionTranslatedEvent;
import execution.message.ExecuteWorkflowMessage;
import execution.message.ExecutionRefusedMessage;
import execution.message.ExecutionSessionIdRequestMessage;
import execution.message.ExecutionSessionIdResponseMessage;
import execution.message.ExecutionStatusQueryMessage;
import execution.message.ExecutionStatusQueryResponseMessage;
import execution.message.ExecutionStatusUpdateMessage;
import execution.message.ExecutionStopWorkflowMessage;
import execution.message.GetReconnectWorkflowXMLMessage;
import execution.message.GetReconnectWorkflowXMLReplyMessage;
import execution.message.ListExecutionSessionHistoryMessage;
import execution.message.ListExecutionSessionsMessage;
import execution.message.ListExecutionSessionsReplyMessage;
import execution.message.OutputFilesQueryMessage;
import execution.message.OutputFilesQueryResultMessage;
import execution.message.OutputImageMessage;
import execution.message.OutputImageResultMessage;
import execution.message.PauseWorkflowMessage;
import execution.message.RegisterWorkflowForStatusUpdateMessage;
import execution.message.RemapExecutionMessage;
import execution.message.ResetWorkflowMessage;
import execution.message.RestartModuleMessage;
import execution.message.RestartModuleResponseMessage;
import execution.message.ResumeWorkflowMessage;
import execution.message.UnableToTranslateMessage;
import execution.status.ExecutionError;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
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

import network.NetworkAdapter;
import network.NetworkSourceStruct;

import nu.xom.Attribute;
import nu.xom.Element;

import pipeline.Constants;
import pipeline.Preferences;

import server.ServerManager;
import server.util.UserEmailConfig;
import server.util.WorkflowIOThread;

import translation.WorkflowFlattener;

import util.ImageMetadataHandler;

/**
 * Runs the workflows submitted to this server. Each session gets an ExecutionGraphController
 * with its own engines; the manager answers the execution requests of clients (submit, stop,
 * pause, resume, reset, restart, status, session lists), sends them status updates, keeps a
 * user's sessions beyond KEY_MaximumActiveWorkflowsPerUser backlogged, and resumes the sessions
 * left running when the server restarts.
 */
public class ExecutionManager extends AbstractManager {

    /**
     * Passed to the superclass and used as the sender of every reply and update message this
     * manager builds.
     */
    public static final String NAME = "ExecutionManager";

    /** resumeWorkflowExecution results */
    public static final int RESUME_FAILED = 0;
    /**
     * Also returned when the session already has a running controller; in that case nothing is
     * reloaded or started.
     */
    public static final int RESUME_RUNNING = 1;
    /**
     * Returned when the session is paused and the caller passed resumePaused false; no graph is
     * loaded.
     */
    public static final int RESUME_PAUSED = 2;
    /**
     * A backlogged session is not started by resume; only submitNextBackloggedWorkflows takes
     * sessions out of the backlog.
     */
    public static final int RESUME_BACKLOGGED = 3;

    /**
     * Shared by every instance method and by the mail thread of notifyWorkflowDone.
     */
    private static final Logger logger = Logger.getLogger(ExecutionManager.class.getName());

    /**
     * Created lazily by getExecutionManager and kept for the life of the program.
     */
    private static ExecutionManager executionManager;

    /**
     * Session id to the controller of a running session. newController adds the entry before the
     * controller starts; workflowFinished, stopWorkflow, pauseWorkflow and resetWorkflow remove
     * it. Whether an entry is present decides what resumeWorkflowExecution returns and where
     * sendExecutionEvent looks first.
     */
    private final Map<String, ExecutionGraphController> controllers = new ConcurrentHashMap<String, ExecutionGraphController>();
    /** controllers of the sessions paused since the server started, so a stop can still end them */
    private final Map<String, ExecutionGraphController> pausedControllers = new ConcurrentHashMap<String, ExecutionGraphController>();
    /**
     * Keyed by session id; in this class unregisterNodeController is the only code that touches
     * it.
     */
    private final Map<String, ExecutionNodeController> nodeControllers = new ConcurrentHashMap<String, ExecutionNodeController>();
    /** temporary key of a submission -> its session id */
    private final Map<String, String> tempKeys = new ConcurrentHashMap<String, String>();
    /** graphs of backlogged sessions submitted since the server started */
    private final Map<String, ExecutionGraph> backloggedGraphs = new ConcurrentHashMap<String, ExecutionGraph>();
    /**
     * A negative value means no limit. Preferences that are missing or not a number also give -1.
     */
    private volatile int maximumActiveWorkflowsPerUser = -1;
    /**
     * Replaced as a whole by updateServerAdmins and never changed in place, so a reader sees
     * either the old list or the new one.
     */
    private volatile List<String> serverAdmins = new LinkedList<String>();
    private volatile boolean shareWorkflowGuest;
    /**
     * Created on the first outputImage message inside a block synchronized on this manager, then
     * reused for every later image request.
     */
    private ImageMetadataHandler imageMetadataHandler;

    /**
     * The three preference-derived fields are read once here; later changes need the public update
     * methods.
     */
    private ExecutionManager() {
        super(NAME);
        loadMaximumActiveWorkflowsPreferences();
        updateServerAdmins();
        updateShareWorkflow();
    }

    /**
     * Synchronized on the class so that two threads asking at once cannot create two managers.
     */
    public static synchronized ExecutionManager getExecutionManager() {
        if (executionManager == null) {
            executionManager = new ExecutionManager();
        }
        return executionManager;
    }

    // ---------------------------------------------------------------- preferences

    private static Preferences prefs() {
        // The helpers below read their preference anew on each call, so changes to them apply at
        // once, unlike the three fields set by the update methods.
        return Preferences.getPreferences();
    }

    /**
     * Trimmed before parsing, so " 3 " gives 3. A missing preference throws on trim and a value
     * such as "x" throws on parse; both are caught and leave the limit at -1, meaning unlimited.
     */
    public void loadMaximumActiveWorkflowsPreferences() {
        try {
            maximumActiveWorkflowsPerUser = Integer.parseInt(prefs().getPref(PreferencesConstants.KEY_MaximumActiveWorkflowsPerUser).trim());
        } catch (Exception ex) {
            maximumActiveWorkflowsPerUser = -1;
        }
    }

    /**
     * Blank pieces are dropped, so "adm1, ,adm2" gives the two names adm1 and adm2, and an empty
     * preference gives an empty list.
     */
    public void updateServerAdmins() {
        List<String> admins = new LinkedList<String>();
        for (String a : prefs().getPref(PreferencesConstants.KEY_ServerAdmins).split(",")) {
            if (a.trim().length() > 0) {
                admins.add(a.trim());
            }
        }
        serverAdmins = admins;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null and every other
     * value give false.
     */
    public void updateShareWorkflow() {
        shareWorkflowGuest = Boolean.parseBoolean(prefs().getPref(PreferencesConstants.KEY_EnableShareWorkflowGuest));
    }

    /**
     * True when the session directories go to the secure temporary location, which only the
     * server account may list.
     */
    public boolean isSecureCacheDir() {
        // A null value or one that is only whitespace counts as not set.
        String secure = prefs().getPref(PreferencesConstants.KEY_SecureTempFileLocation);
        return secure != null && secure.trim().length() > 0;
    }

    /**
     * Adds a trailing separator when it is missing, so on Unix "/tmp/p" becomes "/tmp/p/" and file
     * names can be appended directly.
     */
    private String getCacheDir() {
        String dir = isSecureCacheDir() ? prefs().getPref(PreferencesConstants.KEY_SecureTempFileLocation)
                : prefs().getPref(PreferencesConstants.KEY_TempFileLocation);
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /**
     * True only on a server that is not running on Windows and whose preference parses as true.
     */
    private boolean usePrivilegeEscalation() {
        return Constants.isServer() && !Constants.isWindows
                && Boolean.parseBoolean(prefs().getPref(PreferencesConstants.KEY_UsePrivilegeEscalation));
    }

    /**
     * The grid is used when a grid plug-in is configured.
     */
    private boolean useGrid() {
        // Both the plug-in class and its JAR list must be non-empty after trimming; the result
        // becomes the first argument of each ExecutionBridge.
        return prefs().getPref(PreferencesConstants.KEY_GridPluginClass).trim().length() > 0
                && prefs().getPref(PreferencesConstants.KEY_GridPluginJARFiles).trim().length() > 0;
    }

    /**
     * With host "srv" and port 8001 this gives "srv:8001"; it is stored as the session's home
     * server, shown in the end-of-workflow mail, and used to select the sessions for listSessions.
     */
    private String getHomeServer() {
        return prefs().getPref(PreferencesConstants.KEY_Hostname) + ":" + prefs().getPref(PreferencesConstants.KEY_ServerPort);
    }

    // ---------------------------------------------------------------- sessions

    /**
     * Records a new session for the graph and runs it, or backlogs it when the user already runs
     * the most workflows allowed.
     *
     * @return the session id
     */
    public String submitWorkflow(ExecutionGraph graph, String username, String filename, String pipeXML) {
        // When no session can be created, the exception leaves the graph unchanged and no
        // controller is made.
        String sessionId = SessionDAO.createNew();
        if (sessionId == null) {
            throw new IllegalStateException("Unable to create a session in the database");
        }
        // The graph gets its id and user before either branch, so a backlogged graph carries them
        // as well as a started one.
        graph.setSessionID(sessionId);
        graph.setUsername(username);
        SessionRAM session = new SessionRAM(sessionId);
        session.setUsername(username);
        session.setFilename(filename);
        session.setHomeserver(getHomeServer());
        session.setPipe_xml(pipeXML);
        // The current and original XML start out equal; loadGraph later rebuilds the graph from
        // pipe_xml.
        session.setPipe_orig_xml(pipeXML);

        // A nonzero backlog time marks the session as waiting. Its graph is kept in memory so
        // submitNextBackloggedWorkflows need not parse it again; after a server restart that map
        // is empty and the graph is rebuilt from the XML.
        if (isOverActiveLimit(username)) {
            session.setTime_backlogged(System.currentTimeMillis());
            SessionDAO.update(session);
            backloggedGraphs.put(sessionId, graph);
            logger.log(Level.INFO, "Session {0} of {1} backlogged", new Object[]{sessionId, username});
            return sessionId;
        }
        startSession(session, graph, null);
        return sessionId;
    }

    private boolean isOverActiveLimit(String username) {
        // With a limit of 2, a user with 2 active sessions is backlogged and one with 1 starts. A
        // limit of 0 backlogs every submission, since any count is at least 0.
        if (maximumActiveWorkflowsPerUser < 0) {
            return false;
        }
        // the sessions recorded as started and not completed, also those not resumed yet after a restart
        return SessionDAO.getNumSessions_active_forUser(username) >= maximumActiveWorkflowsPerUser;
    }

    /**
     * Starts a controller for the session. A resumed session keeps its base path.
     */
    private ExecutionGraphController startSession(SessionRAM session, ExecutionGraph graph, String basePath) {
        // newController records the controller before start is called, so an event sent back
        // through sendExecutionEvent while it starts can already find it.
        ExecutionGraphController controller = newController(session, graph, basePath);
        controller.start();
        return controller;
    }

    /**
     * A controller for the session, recorded as its running one but not started yet.
     */
    private ExecutionGraphController newController(SessionRAM session, ExecutionGraph graph, String basePath) {
        // A new bridge is built for each session from the preferences current at that moment.
        ExecutionBridge bridge = new ExecutionBridge(useGrid(), usePrivilegeEscalation(),
                prefs().getPref(PreferencesConstants.KEY_GridEngineNativeSpecification));
        ExecutionGraphController controller = new ExecutionGraphController(this, bridge, session, graph,
                getCacheDir(), usePrivilegeEscalation());
        // A recorded path is handed to the controller before generateBasePath runs, and
        // generateBasePath's result is written back to the session.
        if (basePath != null) {
            controller.addBasePath(basePath);
        }
        session.setBasepath(controller.generateBasePath());
        // A start time of 0 means never started, so a resumed or restarted session keeps its first
        // start time, while a session leaving the backlog gets the time it really starts.
        if (session.getTime_started() == 0) {
            session.setTime_started(System.currentTimeMillis());
        }
        // The session record is updated before the controller becomes visible in the map.
        SessionDAO.update(session);
        controllers.put(session.getId(), controller);
        return controller;
    }

    /**
     * The controller of a running session, or null.
     */
    public ExecutionGraphController getController(String sessionId) {
        return controllers.get(sessionId);
    }

    /**
     * Called by a controller when its workflow has ended; the user's next backlogged workflow may
     * start.
     */
    public void workflowFinished(String sessionId) {
        // Because the entry is removed, a second call for the same session finds nothing, and no
        // second mail is sent and no second backlog pass is made.
        ExecutionGraphController c = controllers.remove(sessionId);
        if (c != null) {
            notifyWorkflowDone(c.getSession());
            submitNextBackloggedWorkflows(c.getSession().getUsername());
        }
    }

    /**
     * Mails the user that his workflow has ended, when he asked for it (USER_CONFIG) and the
     * server has a mail host (KEY_EmailerSMTPHost).
     */
    private void notifyWorkflowDone(final SessionRAM session) {
        // Nothing is sent on a non-server run, without a mail host, or for a session with no user.
        final String smtpHost = prefs().getPref(PreferencesConstants.KEY_EmailerSMTPHost);
        if (!Constants.isServer() || smtpHost == null || smtpHost.trim().isEmpty() || session.getUsername() == null) {
            return;
        }
        final UserEmailConfig config = UserConfigDAO.getUserEmailConfig(session.getUsername());
        if (config == null || !config.isNotifySessionDone() || config.getEmail() == null || config.getEmail().isEmpty()) {
            return;
        }
        // For each node of the session, the instances matching state 4 are counted, and a null
        // list counts as 0. With two nodes matching 3 and 0 instances, numFailed is 3 and the mail
        // reads "3 instance(s) failed."
        int failed = 0;
        for (Map.Entry<String, Byte> node : NodeDAO.getNodeMap(session.getId()).entrySet()) {
            EntityRequest eReq = EntityRequest.create(session.getId(), node.getKey(), node.getValue());
            eReq.state = 4;
            List<InstanceRAM> failedInstances = InstanceDAO.getInstances(eReq, false);
            failed += (failedInstances == null) ? 0 : failedInstances.size();
        }
        // The anonymous thread class can only capture effectively final locals, and failed is
        // changed in the loop, so its final value is copied here.
        final int numFailed = failed;
        // sent off the engine's thread: the mail host may be slow
        new Thread("WorkflowDoneMail:" + session.getId()) {
            @Override
            public void run() {
                // Only the SMTP host is set on this per-mail JavaMail session.
                Properties props = new Properties();
                props.put("mail.smtp.host", smtpHost.trim());
                try {
                    javax.mail.Message msg = new MimeMessage(Session.getInstance(props));
                    // The sender preference is read when the thread runs, not when the workflow
                    // ended.
                    msg.setFrom(new InternetAddress(prefs().getPref(PreferencesConstants.KEY_EmailerSender)));
                    msg.setRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(config.getEmail()));
                    msg.setSubject("Workflow " + session.getFilename() + " finished");
                    msg.setSentDate(new Date());
                    StringBuilder text = new StringBuilder();
                    text.append("Your workflow ").append(session.getFilename()).append(" (session ").append(session.getId());
                    text.append(") finished on server ").append(getHomeServer()).append(".\n");
                    text.append(numFailed == 0 ? "All instances completed successfully."
                            : numFailed + " instance(s) failed.");
                    msg.setText(text.toString());
                    // A failure, including a malformed address (AddressException is a
                    // MessagingException), is logged and the mail is not retried.
                    Transport.send(msg);
                } catch (MessagingException ex) {
                    logger.log(Level.WARNING, "Unable to mail the end of session " + session.getId() + " to " + config.getEmail(), ex);
                }
            }
        }.start();
    }

    /**
     * Starts the user's backlogged sessions, oldest first, while he is under his limit.
     */
    public void submitNextBackloggedWorkflows(String username) {
        // Sessions without a user have no backlog to drain.
        if (username == null) {
            return;
        }
        // The limit is checked again before each start. Each started session counts as active, so
        // with a limit of 2, one session running and three waiting, the first waiting one starts
        // and the loop then returns.
        for (SessionRAM session : SessionDAO.getSessionsByUser_backlogged(username)) {
            if (isOverActiveLimit(username)) {
                return;
            }
            // The in-memory graph is removed before the record is read, so a session dropped from
            // the database also loses its cached graph.
            ExecutionGraph graph = backloggedGraphs.remove(session.getId());
            SessionRAM full = SessionDAO.get(session.getId());
            if (full == null) {
                continue;
            }
            // There is no cached graph for a session backlogged before the server restarted, so
            // the graph is rebuilt from its recorded XML.
            if (graph == null) {
                graph = loadGraph(full);
            }
            // A workflow that can no longer be loaded is recorded completed and skipped, and the
            // loop goes on with the next session.
            if (graph == null) {
                SessionDAO.event_completed(full.getId());
                continue;
            }
            // Clears the backlog mark; the SessionDAO.update in newController stores it together
            // with the new base path.
            full.setTime_backlogged(0);
            startSession(full, graph, null);
        }
    }

    /**
     * Returns null when the session has no XML or the XML cannot be loaded; otherwise the graph is
     * flattened with the same flag that executeWorkflow uses.
     */
    private ExecutionGraph loadGraph(SessionRAM session) {
        String xml = session.getPipe_xml();
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        ModuleGroup workflow = Loader.loadWorkflow(xml);
        if (workflow == null) {
            return null;
        }
        ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(workflow, false);
        graph.setSessionID(session.getId());
        graph.setUsername(session.getUsername());
        return graph;
    }

    /**
     * Runs a session again after a server restart (or a pause) from its recorded workflow; the
     * instances already finished are not run again.
     *
     * @param resumePaused true to resume a paused session, false to leave it paused
     * @return RESUME_FAILED, RESUME_RUNNING, RESUME_PAUSED or RESUME_BACKLOGGED
     */
    public int resumeWorkflowExecution(String sessionId, boolean resumePaused) {
        // A session already running is left untouched.
        if (controllers.containsKey(sessionId)) {
            return RESUME_RUNNING;
        }
        try {
            SessionRAM session = SessionDAO.get(sessionId);
            if (session == null) {
                return RESUME_FAILED;
            }
            // The backlog is checked before the pause, so a session that is both waits for the
            // backlog.
            if (session.isBacklogged()) {
                return RESUME_BACKLOGGED;
            }
            if (session.isPaused() && !resumePaused) {
                return RESUME_PAUSED;
            }
            ExecutionGraph graph = loadGraph(session);
            if (graph == null) {
                return RESUME_FAILED;
            }
            // The record is resumed first and the old paused controller is dropped, since the new
            // one replaces it. The record is then read again so the new controller sees the
            // updated fields and the recorded base path.
            SessionDAO.resume(sessionId);
            pausedControllers.remove(sessionId);
            session = SessionDAO.get(sessionId);
            startSession(session, graph, session.getBasepath());
            return RESUME_RUNNING;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to resume session " + sessionId, ex);
            return RESUME_FAILED;
        }
    }

    public void stopWorkflow(String sessionId) {
        // A running controller is looked up first; failing that, one paused since the server
        // started.
        ExecutionGraphController c = controllers.remove(sessionId);
        if (c == null) {
            c = pausedControllers.remove(sessionId);
        }
        if (c != null) {
            c.stopWorkflow();
            // Stopping frees one of the user's slots, so the backlog is drained afterwards.
            submitNextBackloggedWorkflows(c.getSession().getUsername());
        } else if (backloggedGraphs.remove(sessionId) != null || SessionDAO.isBacklogged(sessionId) || SessionDAO.isPaused(sessionId)) {
            long now = System.currentTimeMillis();
            // paused before a restart: no controller, so its unfinished instances are cancelled here
            for (Map.Entry<String, Byte> node : NodeDAO.getNodeMap(sessionId).entrySet()) {
                EntityRequest eReq = EntityRequest.create(sessionId, node.getKey(), node.getValue());
                // Each node's request is narrowed to state 51 and given the same cancel time now,
                // before the session is recorded completed.
                eReq.state = 51;
                InstanceDAO.setTime_cancelled(eReq, now);
            }
            SessionDAO.event_completed(sessionId);
        }
        // Subscribers get the new state in every case, including when nothing was found to stop.
        sendStatusUpdate(sessionId);
    }

    public void pauseWorkflow(String sessionId) {
        // The paused controller leaves the controllers map, so a later resume loads the graph
        // again and starts a new controller in its place, while events still reach it through
        // pausedControllers.
        ExecutionGraphController c = controllers.remove(sessionId);
        if (c != null) {
            c.pauseWorkflow();
            pausedControllers.put(sessionId, c);
        }
    }

    /**
     * The controller is dropped without being added to any other map, and the backlog is not
     * drained here.
     */
    public void resetWorkflow(String sessionId) {
        ExecutionGraphController c = controllers.remove(sessionId);
        if (c != null) {
            c.resetWorkflow();
        }
        // a status without XML tells the clients that the session's status is cleared
        for (StatusSubscriberManager.StatusSubscriber s : StatusSubscriberManager.getStatusSubscriberManager().getSubscribers(sessionId)) {
            sendToCommunicator(s.communicatorId, new ExecutionStatusUpdateMessage(NAME, s.requestor, sessionId, null));
        }
    }

    /**
     * Marks the given instances of the node cancelled (their inputs were cancelled).
     */
    public void cancelInstances(String sessionId, String nodeName, List<Integer> instances) {
        // The node type is looked up before the update, and the status update that follows covers
        // only this node.
        EntityRequest eReq = EntityRequest.create(sessionId, nodeName);
        eReq.nodeType = NodeDAO.getType(eReq);
        InstanceDAO.setCancelled(eReq, instances, System.currentTimeMillis());
        sendStatusUpdate(eReq);
    }

    public void unregisterNodeController(String sessionId) {
        nodeControllers.remove(sessionId);
    }

    // ---------------------------------------------------------------- events

    /**
     * Delivers an event of a node run by an ExecutionNodeController to the controller of its
     * session on this server.
     */
    public void sendExecutionEvent(String homeServerName, int homeServerPort, ExecutionEvent evt) {
        // Events of a paused session's jobs still reach its controller through the second lookup.
        ExecutionListener listener = controllers.get(evt.getSessionId());
        if (listener == null) {
            listener = pausedControllers.get(evt.getSessionId());
        }
        if (listener == null) {
            // An event for a session with no controller on this server is logged and dropped.
            logger.log(Level.WARNING, "No workflow of session {0} on this server for event {1} (home server {2}:{3})",
                    new Object[]{evt.getSessionId(), evt, homeServerName, homeServerPort});
            return;
        }
        // Dispatches by the event's class; an event of any other class is ignored without a log
        // entry.
        if (evt instanceof ExecutionCompleteEvent) {
            listener.executionComplete((ExecutionCompleteEvent) evt);
        } else if (evt instanceof ExecutionErrorEvent) {
            listener.executionError((ExecutionErrorEvent) evt);
        } else if (evt instanceof ExecutionQueuedEvent) {
            listener.executionQueued((ExecutionQueuedEvent) evt);
        } else if (evt instanceof ExecutionRunningEvent) {
            listener.executionRunning((ExecutionRunningEvent) evt);
        } else if (evt instanceof ExecutionSubmittingEvent) {
            listener.executionSubmitting((ExecutionSubmittingEvent) evt);
        } else if (evt instanceof ExecutionInitializingEvent) {
            listener.executionInitializing((ExecutionInitializingEvent) evt);
        } else if (evt instanceof ExecutionBackloggedEvent) {
            listener.executionBacklogged((ExecutionBackloggedEvent) evt);
        } else if (evt instanceof ExecutionCancelledEvent) {
            listener.executionCancelled((ExecutionCancelledEvent) evt);
        } else if (evt instanceof ExecutionPauseEvent) {
            listener.executionPause((ExecutionPauseEvent) evt);
        } else if (evt instanceof ExecutionTranslatedEvent) {
            listener.executionTranslated((ExecutionTranslatedEvent) evt);
        } else if (evt instanceof ExecutionTransferEvent) {
            listener.executionTransfer((ExecutionTransferEvent) evt);
        }
    }

    // ---------------------------------------------------------------- status

    /**
     * The state of the session's nodes and instances as XML:
     * &lt;workflowstatus sessionId=".."&gt;&lt;node name type cardinality cancelled&gt;&lt;instance
     * number status started completed command jobId exitCode&gt;&lt;error message&gt;...
     */
    public static String getStatusXML(EntityRequest eReq) {
        // Built with XOM; the time attribute holds the moment the XML was made, in milliseconds.
        Element root = new Element("workflowstatus");
        root.addAttribute(new Attribute("sessionId", eReq.sessionId));
        root.addAttribute(new Attribute("time", String.valueOf(System.currentTimeMillis())));
        // Session-wide attributes are added only when the request covers the whole session (no
        // node name).
        SessionRAM session = eReq.nodeName == null ? SessionDAO.get(eReq.sessionId) : null;
        if (session != null) {
            // the session's times, from which a client shows the elapsed time and the end
            root.addAttribute(new Attribute("started", String.valueOf(session.getTime_started())));
            root.addAttribute(new Attribute("completed", String.valueOf(session.getTime_completed())));
            root.addAttribute(new Attribute("paused", String.valueOf(session.getTime_paused())));
            root.addAttribute(new Attribute("backlogged", String.valueOf(session.getTime_backlogged())));
            root.addAttribute(new Attribute("idle", String.valueOf(session.getTime_idle())));
            root.addAttribute(new Attribute("basepath", session.getBasepath() == null ? "" : session.getBasepath()));
            root.addAttribute(new Attribute("host", session.getHomeserver() == null ? "" : session.getHomeserver()));
        }
        // A node request yields that one node, taking its type from the request or else from the
        // database; a session request yields every node recorded for the session.
        Map<String, Byte> nodes = new HashMap<String, Byte>();
        if (eReq.nodeName != null) {
            nodes.put(eReq.nodeName, eReq.nodeType != null ? eReq.nodeType : NodeDAO.getType(eReq));
        } else {
            nodes.putAll(NodeDAO.getNodeMap(eReq.sessionId));
        }
        for (Map.Entry<String, Byte> e : nodes.entrySet()) {
            EntityRequest nodeReq = EntityRequest.create(eReq.sessionId, e.getKey(), e.getValue());
            NodeRAM node = NodeDAO.get(nodeReq, true);
            Element nodeElement = new Element("node");
            nodeElement.addAttribute(new Attribute("name", e.getKey()));
            nodeElement.addAttribute(new Attribute("type", String.valueOf(e.getValue())));
            nodeElement.addAttribute(new Attribute("cardinality", String.valueOf(node.getCardinality())));
            nodeElement.addAttribute(new Attribute("cancelled", String.valueOf(node.isCancelled())));
            // The transfer attributes appear only when some transfer size is known, so a node
            // without transfers has neither.
            if (node.getTransfer_total_size() > 0) {
                // the files copied between hosts for the node (uploads of a data source, outputs to a sink)
                nodeElement.addAttribute(new Attribute("transferred", String.valueOf(node.getTransferred_size())));
                nodeElement.addAttribute(new Attribute("transferTotal", String.valueOf(node.getTransfer_total_size())));
            }
            // A null error list is treated as empty.
            for (ExecutionError error : node.getErrors() == null ? new LinkedList<ExecutionError>() : node.getErrors()) {
                Element ee = new Element("error");
                ee.addAttribute(new Attribute("message", String.valueOf(error.getMessage())));
                nodeElement.appendChild(ee);
            }
            // When the request names one instance, only that instance is read.
            if (eReq.instance != null) {
                nodeReq.instance = eReq.instance;
            }
            // A null result leaves the node element without instance children.
            List<InstanceRAM> instances = InstanceDAO.getInstances(nodeReq, true);
            if (instances != null) {
                for (InstanceRAM instance : instances) {
                    Element ie = new Element("instance");
                    ie.addAttribute(new Attribute("number", String.valueOf(instance.getNumber())));
                    ie.addAttribute(new Attribute("status", String.valueOf(instance.getStatus())));
                    ie.addAttribute(new Attribute("started", String.valueOf(instance.getTime_started())));
                    ie.addAttribute(new Attribute("completed", String.valueOf(instance.getTime_completed())));
                    ie.addAttribute(new Attribute("command", instance.getCommand() == null ? "" : instance.getCommand()));
                    if (instance instanceof ConcreteInstanceRAM) {
                        // what the server recorded of the job: its ID, exit code and errors (with the error stream)
                        ConcreteInstanceRAM ci = (ConcreteInstanceRAM) instance;
                        ie.addAttribute(new Attribute("jobId", ci.getJobId() == null ? "" : ci.getJobId()));
                        // The exit code is written only when recorded, so an absent attribute
                        // differs from an exit code of 0.
                        if (ci.getExitCode() != null) {
                            ie.addAttribute(new Attribute("exitCode", String.valueOf(ci.getExitCode())));
                        }
                        for (ExecutionError error : ci.getErrors()) {
                            Element ee = new Element("error");
                            ee.addAttribute(new Attribute("message", String.valueOf(error.getMessage())));
                            // The stack trace becomes the text of the error element, empty when
                            // none was recorded.
                            ee.appendChild(error.getStackTrace() == null ? "" : error.getStackTrace());
                            ie.appendChild(ee);
                        }
                    }
                    nodeElement.appendChild(ie);
                }
            }
            root.appendChild(nodeElement);
        }
        return root.toXML();
    }

    /**
     * Sends the whole-session status, as built for a request with no node name.
     */
    public void sendStatusUpdate(String sessionId) {
        sendStatusUpdate(EntityRequest.create(sessionId));
    }

    /**
     * Sends the state of what the request names to every client registered for the session.
     */
    public void sendStatusUpdate(EntityRequest eReq) {
        List<StatusSubscriberManager.StatusSubscriber> subscribers =
                StatusSubscriberManager.getStatusSubscriberManager().getSubscribers(eReq.sessionId);
        // Without subscribers the XML is not built, which saves its database reads.
        if (subscribers.isEmpty()) {
            return;
        }
        String xml;
        // When the status cannot be read, the failure is logged and nothing is sent.
        try {
            xml = getStatusXML(eReq);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to read the status of " + eReq, ex);
            return;
        }
        for (StatusSubscriberManager.StatusSubscriber s : subscribers) {
            // Every subscriber gets the same XML, addressed to its own requestor.
            sendToCommunicator(s.communicatorId, new ExecutionStatusUpdateMessage(NAME, s.requestor, eReq.sessionId, xml));
        }
    }

    /**
     * Tells each subscriber of the session which nodes a restart covered.
     */
    public void sendRestartResponseUpdate(String sessionId, List<String> nodeNames) {
        for (StatusSubscriberManager.StatusSubscriber s : StatusSubscriberManager.getStatusSubscriberManager().getSubscribers(sessionId)) {
            sendToCommunicator(s.communicatorId, new RestartModuleResponseMessage(NAME, s.requestor, sessionId, nodeNames));
        }
    }

    /**
     * Same as sendRestartResponseUpdate, with instance numbers for each module.
     */
    public void sendRestartInstanceResponseUpdate(String sessionId, Map<String, List<Integer>> moduleInstances) {
        for (StatusSubscriberManager.StatusSubscriber s : StatusSubscriberManager.getStatusSubscriberManager().getSubscribers(sessionId)) {
            sendToCommunicator(s.communicatorId, new RestartModuleResponseMessage(NAME, s.requestor, sessionId, moduleInstances));
        }
    }

    /**
     * Tells each subscriber that the session's workflow could not be translated.
     */
    public void sendUnableToTranslate(String sessionId) {
        for (StatusSubscriberManager.StatusSubscriber s : StatusSubscriberManager.getStatusSubscriberManager().getSubscribers(sessionId)) {
            sendToCommunicator(s.communicatorId, new UnableToTranslateMessage(NAME, s.requestor, sessionId));
        }
    }

    /**
     * Sends the workflow XML read by WorkflowIOThread to the connection that asked for it.
     */
    public void sendReconnectWorkflowXML(GetReconnectWorkflowXMLReplyMessage reply, String from) {
        // Called from the WorkflowIOThread started for reconnectXML as well as directly from
        // executeMessage.
        replyTo(from, reply);
    }

    /**
     * Sends the reply to the connection the request came from, or within the server when it came
     * from a manager here.
     */
    public void smartBroadcast(OutputImageResultMessage reply, String from) {
        // Called by the image handler with the answer to an outputImage request.
        replyTo(from, reply);
    }

    /**
     * When the sender address cannot be parsed or names no connection, the reply is broadcast
     * within the program instead.
     */
    private void replyTo(String from, Message reply) {
        String communicatorId = null;
        try {
            communicatorId = new NetworkSourceStruct(from).communicatorID;
        } catch (Exception ex) {
            communicatorId = null;
        }
        if (communicatorId != null && communicatorId.length() > 0) {
            sendToCommunicator(communicatorId, reply);
        } else {
            broadcastMessage(reply);
        }
    }

    /**
     * An empty id means the subscriber is in this program, so the message is broadcast locally
     * rather than sent to a connection.
     */
    private void sendToCommunicator(String communicatorId, Message message) {
        if (communicatorId.isEmpty()) {
            // a client manager of this program (a local run)
            broadcastMessage(message);
        } else {
            broadcastMessage(communicatorId, message);
        }
    }

    // ---------------------------------------------------------------- remote files

    private Map<MessageKeys, Object> fileAttachment(String communicatorId, NetworkAdapter listener, String... paths) {
        // Every file request to the NetworkManager carries the connection id, the listener to
        // answer, and the paths in order.
        Map<MessageKeys, Object> attachment = new HashMap<MessageKeys, Object>();
        attachment.put(MessageKeys.CommunicatorID, communicatorId);
        attachment.put(MessageKeys.NetworkListener, listener);
        // Copied into a LinkedList, so the list in the attachment is not the fixed-size one from
        // Arrays.asList.
        attachment.put(MessageKeys.Path, new LinkedList<String>(Arrays.asList(paths)));
        return attachment;
    }

    /**
     * Asks the connection for the size of the file; the answer comes to the listener
     * (netFileCheckResponse).
     */
    public void getRemoteFileSize(URL fileURL, String communicatorId, NetworkAdapter listener) {
        // Only the path of the URL is sent; the host is identified by the connection id.
        broadcastMessage(createMessage("NetworkManager", "fileCheck", fileAttachment(communicatorId, listener, fileURL.getPath())));
    }

    /**
     * Fetches the remote source file into the local destination over the connection.
     */
    public void getRemoteFile(URL srcURL, URL dstURL, String communicatorId, boolean preservePermissions, NetworkAdapter listener) {
        // The source path comes before the destination path; the Force key carries
        // preservePermissions.
        Map<MessageKeys, Object> attachment = fileAttachment(communicatorId, listener, srcURL.getPath(), dstURL.getPath());
        attachment.put(MessageKeys.Force, preservePermissions);
        broadcastMessage(createMessage("NetworkManager", "getFile", attachment));
    }

    /**
     * Sends the local source file to the remote destination over the connection, owned there by
     * the given user.
     */
    public void sendRemoteFile(URL srcURL, URL dstURL, String owner, String communicatorId, boolean preservePermissions, NetworkAdapter listener) {
        Map<MessageKeys, Object> attachment = fileAttachment(communicatorId, listener, srcURL.getPath(), dstURL.getPath());
        // The Username key holds the owner the remote file is given.
        attachment.put(MessageKeys.Username, owner);
        attachment.put(MessageKeys.Force, preservePermissions);
        broadcastMessage(createMessage("NetworkManager", "sendFile", attachment));
    }

    public void stopFileDownload(String communicatorId, String path) {
        // No listener is attached, so no answer is delivered for a stop.
        broadcastMessage(createMessage("NetworkManager", "stopFileTransfer", fileAttachment(communicatorId, null, path)));
    }

    // ---------------------------------------------------------------- messages

    private boolean mayControl(String username, String sessionId) {
        // Allowed when the request has no user (a manager of this program), the user is a server
        // admin, or this is not a server run. Otherwise the session's owner must equal the user,
        // and a session with no recorded owner is open to all, so user "u1" may stop only sessions
        // owned by "u1" or by nobody.
        if (username == null || serverAdmins.contains(username) || !Constants.isServer()) {
            return true;
        }
        String owner = SessionDAO.getUsername(sessionId);
        return owner == null || owner.equals(username);
    }

    @Override
    public void executeMessage(Message message) {
        String msg = message.getMessage();
        String from = message.getFrom();
        try {
            // Each message is matched by name and cast to its concrete class, so a message whose
            // class does not fit throws and is logged by the catch at the end.
            if (msg.equals("executeWorkflow")) {
                ExecuteWorkflowMessage m = (ExecuteWorkflowMessage) message;
                // A request from a manager of this program (CLI or GUI running locally) runs as this account.
                String username = message.getUsername() != null ? message.getUsername() : Constants.UserName;
                // A workflow that cannot be loaded is refused with an empty third argument, and no
                // session is created.
                ModuleGroup workflow = Loader.loadWorkflow(m.getWorkflowXML());
                if (workflow == null) {
                    replyTo(from, new ExecutionRefusedMessage(NAME, m.getRequestor(), ""));
                    return;
                }
                ExecutionGraph graph = WorkflowFlattener.flattenWorkflow(workflow, false);
                String sessionId = submitWorkflow(graph, username, m.getFileName(), m.getWorkflowXML());
                // The temporary key lets a later sessionIdRequest learn the session id the client
                // could not yet know.
                tempKeys.put(m.getTempKey(), sessionId);
                // A sender address that cannot be parsed gives null and no subscription, while a
                // local manager gets the empty id and its updates within the program.
                String communicatorId = communicatorOf(from);
                if (communicatorId != null) {
                    StatusSubscriberManager.getStatusSubscriberManager().addSubscriber(communicatorId, sessionId, m.getRequestor());
                }
                replyTo(from, new ExecutionSessionIdResponseMessage(NAME, m.getRequestor(), m.getTempKey(), sessionId));
            } else if (msg.equals("sessionIdRequest")) {
                ExecutionSessionIdRequestMessage m = (ExecutionSessionIdRequestMessage) message;
                // An unknown key is answered with a null session id.
                replyTo(from, new ExecutionSessionIdResponseMessage(NAME, m.getRequestor(), m.getTempKey(), tempKeys.get(m.getTempKey())));
            } else if (msg.equals("stopExecutingWorkflow")) {
                String sessionId = ((ExecutionStopWorkflowMessage) message).getSessionId();
                // A request from a user who may not control the session is ignored without a
                // reply; the same holds for the three requests below.
                if (mayControl(message.getUsername(), sessionId)) {
                    stopWorkflow(sessionId);
                }
            } else if (msg.equals("pauseWorkflow")) {
                String sessionId = ((PauseWorkflowMessage) message).getSessionID();
                if (mayControl(message.getUsername(), sessionId)) {
                    pauseWorkflow(sessionId);
                }
            } else if (msg.equals("resumeWorkflow")) {
                String sessionId = ((ResumeWorkflowMessage) message).getSessionID();
                if (mayControl(message.getUsername(), sessionId)) {
                    resumeWorkflowExecution(sessionId, true);
                }
            } else if (msg.equals("resetWorkflow")) {
                String sessionId = ((ResetWorkflowMessage) message).getSessionId();
                if (mayControl(message.getUsername(), sessionId)) {
                    resetWorkflow(sessionId);
                }
            } else if (msg.equals("registerWorkflowForStatusUpdates")) {
                RegisterWorkflowForStatusUpdateMessage m = (RegisterWorkflowForStatusUpdateMessage) message;
                String communicatorId = communicatorOf(from);
                if (communicatorId != null) {
                    StatusSubscriberManager.getStatusSubscriberManager().addSubscriber(communicatorId, m.getSessionId(), m.getRequestor());
                }
                sendStatusUpdate(m.getSessionId());
            } else if (msg.equals("remapExecution")) {
                RemapExecutionMessage m = (RemapExecutionMessage) message;
                // Here the message itself names the connection, and the sender's address serves as
                // the requestor.
                StatusSubscriberManager.getStatusSubscriberManager().addSubscriber(m.getCommunicatorID(), m.getSessionId(), from);
                sendStatusUpdate(m.getSessionId());
            } else if (msg.equals("execStatusQuery")) {
                ExecutionStatusQueryMessage m = (ExecutionStatusQueryMessage) message;
                // The status is built for exactly the entity the query names, which may be a node
                // or an instance.
                replyTo(from, new ExecutionStatusQueryResponseMessage(NAME, m.getRequestor(), m.getEntityRequest(),
                        m.getRequestor(), getStatusXML(m.getEntityRequest())));
            } else if (msg.equals("listSessions")) {
                ListExecutionSessionsMessage m = (ListExecutionSessionsMessage) message;
                // The requestor names the asking manager; the user is the one of the connection,
                // or this account for a manager of this program.
                String username = message.getUsername() != null ? message.getUsername() : Constants.UserName;
                // All users' sessions are listed only when asked for and the request is local or
                // comes from a server admin; otherwise only the user's own.
                boolean allUsers = m.isListAllUsers() && (message.getUsername() == null || serverAdmins.contains(username));
                List<SessionRAM> sessions = new LinkedList<SessionRAM>();
                for (SessionRAM s : SessionDAO.getSessionsByHomeServer(getHomeServer(), m.isNotFinishedOnly(),
                        m.isIncludeInstanceStateCounts())) {
                    if (allUsers || username.equals(s.getUsername())) {
                        sessions.add(s);
                    }
                }
                replyTo(from, new ListExecutionSessionsReplyMessage(NAME, m.getRequestor(), sessions));
            } else if (msg.equals("listSessionHistory")) {
                ListExecutionSessionHistoryMessage m = (ListExecutionSessionHistoryMessage) message;
                String username = message.getUsername() != null ? message.getUsername() : Constants.UserName;
                // The history has no all-users flag: local requests and admins see every session,
                // other users only their own.
                boolean allUsers = message.getUsername() == null || serverAdmins.contains(username);
                List<SessionRAM> sessions = new LinkedList<SessionRAM>();
                for (SessionRAM s : SessionDAO.getSessionsFromHistory()) {
                    if ((allUsers || username.equals(s.getUsername()))
                            && (!m.isNotFinishedOnly() || s.getTime_completed() == 0)) {
                        sessions.add(s);
                    }
                }
                replyTo(from, new ListExecutionSessionsReplyMessage(NAME, m.getRequestor(), sessions));
            } else if (msg.equals("reconnectXML")) {
                GetReconnectWorkflowXMLMessage m = (GetReconnectWorkflowXMLMessage) message;
                GetReconnectWorkflowXMLReplyMessage reply = new GetReconnectWorkflowXMLReplyMessage(NAME, m.getRequestor(),
                        m.getSessionID(), m.getCommunicatorID(), m.getRequestor(), m.getFileName(), SessionDAO.getPipeXML(m.getSessionID()));
                // The XML recorded for the session is tried first, and the history log is read on
                // its own thread only when that is null and a log path is set.
                String historyPath = prefs().getPref(PreferencesConstants.KEY_HistoryLogPath);
                if (reply.getWorkflowXML() == null && historyPath != null && historyPath.trim().length() > 0) {
                    // a finished session's workflow is kept only in the history log
                    new WorkflowIOThread(historyPath, m.getSessionID(), reply, from).start();
                } else {
                    sendReconnectWorkflowXML(reply, from);
                }
            } else if (msg.equals("outputFilesQuery")) {
                OutputFilesQueryMessage m = (OutputFilesQueryMessage) message;
                EntityRequest eReq = m.getEntityRequest();
                // Null results become empty lists, so the reply always holds a list.
                List<URL> files = InstanceDAO.getOutputURLs(eReq, m.getParameterId());
                OutputFilesQueryResultMessage reply = new OutputFilesQueryResultMessage(NAME, m.getRequestingManager(), eReq,
                        m.getParameterId(), files == null ? new LinkedList<URL>() : files, m.getRequester());
                if (m.getMetadataParameterId() != null) {
                    List<URL> metadata = InstanceDAO.getOutputURLs(eReq, m.getMetadataParameterId());
                    reply.setMetadataParameterId(m.getMetadataParameterId());
                    reply.setMetadataFiles(metadata == null ? new LinkedList<URL>() : metadata);
                }
                replyTo(from, reply);
            } else if (msg.equals("outputImage")) {
                // Synchronized so that two simultaneous image requests cannot start two handler
                // threads; as a daemon the handler does not keep the program alive.
                synchronized (this) {
                    if (imageMetadataHandler == null) {
                        imageMetadataHandler = new ImageMetadataHandler(this);
                        imageMetadataHandler.setDaemon(true);
                        imageMetadataHandler.start();
                    }
                }
                imageMetadataHandler.addImageRequest((OutputImageMessage) message);
            } else if (msg.equals("fileTransferProgress") || msg.equals("fileCheck") || msg.equals("dirListing")
                    || msg.equals("networkOperationFailed")) {
                // the network manager's replies to the file requests of the transfers run here
                ServerManager.getServerManager().handleNetworkMessage(message);
            } else if (msg.equals("restartModule")) {
                // A running session uses its controller, and graph stays null for it. A finished
                // session (completion time above 0) whose workflow still loads gets its record
                // resumed and a new controller that is recorded but not started, with the loaded
                // graph passed on to the restart.
                RestartModuleMessage m = (RestartModuleMessage) message;
                ExecutionGraphController c = controllers.get(m.getSessionID());
                ExecutionGraph graph = null;
                SessionRAM session = c == null ? SessionDAO.get(m.getSessionID()) : null;
                if (session != null && session.getTime_completed() > 0 && (graph = loadGraph(session)) != null
                        && mayControl(message.getUsername(), m.getSessionID())) {
                    // a finished session: a controller of its recorded workflow, which the restart
                    // starts once the module is reset (the instances done are kept, as on a resume)
                    SessionDAO.resume(session.getId());
                    c = newController(SessionDAO.get(session.getId()), loadGraph(session), session.getBasepath());
                }
                // Permission is checked again here for a running session, and the restart runs on
                // its own thread named after the session.
                if (c != null && mayControl(message.getUsername(), m.getSessionID())) {
                    new Thread(new RestartController(c, graph, m.getModuleID(), m.getInstances(), m.isFailedOnly()),
                            "RestartController:" + m.getSessionID()).start();
                }
            }
        } catch (Exception ex) {
            // Any exception from a handler is logged with the message name and sender, and the
            // message is dropped.
            logger.log(Level.SEVERE, "Unable to handle message " + msg + " from " + from, ex);
        }
    }

    /**
     * The connection a request came through; "" for a manager of this program, which gets its
     * status updates within the program.
     */
    private static String communicatorOf(String from) {
        // Unlike replyTo, a parsed address without an id gives "" (a manager of this program),
        // while an address that fails to parse gives null, which callers treat as no subscriber.
        try {
            String id = new NetworkSourceStruct(from).communicatorID;
            return (id == null) ? "" : id;
        } catch (Exception ex) {
            return null;
        }
    }
}
