package execution.util;

import data.PreferencesConstants;

import entity.dao.SessionDAO;
import entity.ram.SessionRAM;

import execution.ExecutionManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import pipeline.Constants;
import pipeline.Preferences;

import server.util.WorkflowIOThread;

import util.NativeCalls;

/**
 * Remove session and associated information
 *
 */
public class SessionSweeperThread extends Thread {

    /**
     * Exactly one of sessionIds and singleSessionId is set, depending on which constructor was
     * used.
     */
    private Set<String> sessionIds;
    private String singleSessionId;
    private final boolean usePrivilegeEscalation;

    /**
     * Constructor accepting a set of sessionIds
     *
     * @param sessionIds
     * @param usePrivilegeEscalation
     */
    public SessionSweeperThread(Set<String> sessionIds, boolean usePrivilegeEscalation) {
        if (sessionIds == null) {
            throw new IllegalArgumentException("Session IDs can't be null");
        }

        this.sessionIds = sessionIds;
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        this.setName("SessionSweeper::" + sessionIds.size() + " sessions");
    }

    /**
     * Constructor accepting a single sessionId
     */
    public SessionSweeperThread(String sessionId, boolean usePrivilegeEscalation) {
        if (sessionId == null) {
            throw new IllegalArgumentException("Session id can't be null");
        }

        this.singleSessionId = sessionId;
        this.usePrivilegeEscalation = usePrivilegeEscalation;
        this.setName("SessionSweeper::" + sessionId);
    }

    /**
     * Does the work of sweeping the sessions
     */
    public void sweep() {
        // A single id is wrapped in a set so that both constructors share one loop.
        if (sessionIds == null) {
            sessionIds = new HashSet<String>();
            sessionIds.add(singleSessionId);
        }
        for (String sessionId : sessionIds) {
            SessionRAM session = SessionDAO.get(sessionId);
            // A missing session is reported and skipped, and the remaining ids are still swept.
            if (session == null) {
                System.err.println("SessionSweeper: Session " + sessionId + " was not found in db.");
                continue;
            }

            // A reset time of 0 counts as unset. It is stamped with the current time before the
            // session goes into history and the log.
            if (session.getTime_reset() == 0) {
                session.setTime_reset(System.currentTimeMillis());
            }

            String username = session.getUsername();
            String basePath = session.getBasepath();

            // remove session
            SessionDAO.remove(sessionId);
            SessionDAO.addToHistory(session);

            // write log to the database
            String databaseLogPath = Preferences.getPreferences().getPref(PreferencesConstants.KEY_HistoryLogPath);
            // An empty history log path turns the log write off.
            if (databaseLogPath.length() > 0) {
                WorkflowIOThread thread = new WorkflowIOThread(databaseLogPath, session.getTime_reset(), sessionId, session.getPipe_orig_xml());
                // The log is written on its own thread, and the sweep does not wait for it.
                thread.start();
            }

            // Without a base path, no files are deleted and no status update is sent.
            if (basePath == null || basePath.length() == 0) {
                // If basePath is empty, skip deletion of files
            } else {
                // Delete files
                if (usePrivilegeEscalation) {
                    username = Constants.getMappedUser(username);
                    NativeCalls.deleteFile(new File(basePath), username);
                } else {
                    NativeCalls.deleteFile(new File(basePath));
                }

                // Tell the ExecutionManager that things in the session are done & ready to
                // be purged if there is a directory watch on the directory(s)
                ExecutionManager.getExecutionManager().sendStatusUpdate(sessionId);
            }
        }
    }

    /**
     * Run the thread
     */
    @Override
    public void run() {
        sweep();
    }
}
