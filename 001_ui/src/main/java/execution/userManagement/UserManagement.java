package execution.userManagement;

import data.PreferencesConstants;

import entity.dao.UserUsageDAO;

import execution.SubmitLock;
import execution.node.ExecutableNode;
import execution.status.ExecutionUsageStatus;

import java.util.LinkedList;
import java.util.List;

import pipeline.Preferences;

/**
 * Fair share of the server's job slots among users. When enabled, a user may hold at most
 * KEY_UserManagementLimitPercent of the slots (guests KEY_UserManagementGuestLimitPercent); the
 * slots in use are the rows of USER_USAGE.
 */
public class UserManagement {

    private static UserManagement userManagement;

    private volatile boolean enabled;
    private int limitPercent;
    private int guestLimitPercent;
    private final UserUsageDAO userUsageDAO = new UserUsageDAO();

    private UserManagement() {
        Preferences prefs = Preferences.getPreferences();
        enabled = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_EnableUserManagement));
        loadLimitPercent();
    }

    public static synchronized UserManagement getUserManagement() {
        if (userManagement == null) {
            userManagement = new UserManagement();
        }
        return userManagement;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() {
        loadLimitPercent();
        enabled = true;
    }

    /**
     * Usage rows are left in place; they are released as the jobs finish.
     */
    public void disable() {
        enabled = false;
    }

    /**
     * Reads the percentages again from the preferences. A value that is not a number keeps the
     * one read before.
     */
    public final void loadLimitPercent() {
        Preferences prefs = Preferences.getPreferences();
        limitPercent = parsePercent(prefs.getPref(PreferencesConstants.KEY_UserManagementLimitPercent), limitPercent == 0 ? 100 : limitPercent);
        guestLimitPercent = parsePercent(prefs.getPref(PreferencesConstants.KEY_UserManagementGuestLimitPercent), guestLimitPercent == 0 ? limitPercent : guestLimitPercent);
    }

    private static int parsePercent(String value, int fallback) {
        try {
            int p = Integer.parseInt(value.trim());
            return Math.max(0, Math.min(100, p));
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * The number of slots the user may hold: his share of the server's job limit, at least one.
     */
    public int getLimit(String username) {
        int total = SubmitLock.getSubmitLock().getJobLimit();
        int percent = pipeline.Constants.isGuestUsername(username) ? guestLimitPercent : limitPercent;
        return Math.max(1, total * percent / 100);
    }

    public List<UserUsageItem> getAllUsersUsage() {
        return userUsageDAO.getUserUsageItems();
    }

    /**
     * The usage of the user on the given queue, or on each queue he uses when queue is null.
     */
    public List<ExecutionUsageStatus> getUsage(String username, String queue) {
        List<ExecutionUsageStatus> ret = new LinkedList<ExecutionUsageStatus>();
        List<String> queues = new LinkedList<String>();
        if (queue != null) {
            queues.add(queue);
        } else {
            queues.addAll(userUsageDAO.getQueuesUsedByUser(username));
            if (queues.isEmpty()) {
                queues.add(null);
            }
        }
        int limit = getLimit(username);
        for (String q : queues) {
            UserUsageDAO.UserUsage usage = userUsageDAO.get(username, q);
            int used = (usage == null) ? 0 : usage.getUsed();
            ret.add(new ExecutionUsageStatus(q, used, limit));
        }
        return ret;
    }

    /**
     * Takes a slot for the instance of the node, waiting while the node's user holds all the
     * slots of his share on the node's queue. Returns false when interrupted while waiting.
     */
    public boolean acquireExecutionLock(ExecutableNode node, int instance) {
        String username = node.getUsername();
        synchronized (this) {
            while (enabled) {
                UserUsageDAO.UserUsage usage = userUsageDAO.get(username, node.getSubmissionQueue());
                if (usage == null || usage.getUsed() < getLimit(username)) {
                    break;
                }
                try {
                    // released slots wake the waiters; the timeout covers slots freed by sweeps
                    wait(5000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            userUsageDAO.insert(node, instance);
        }
        return true;
    }

    /**
     * Frees the slots of the given instances of the node: their jobs ended or will not run.
     */
    public void releaseExecutionLocks(ExecutableNode node, List<Integer> instances) {
        for (Integer instance : instances) {
            userUsageDAO.remove(node, instance);
        }
        synchronized (this) {
            notifyAll();
        }
    }
}
