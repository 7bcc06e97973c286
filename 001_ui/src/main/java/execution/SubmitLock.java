package execution;

import data.PreferencesConstants;

import execution.util.DynamicSemaphore;

import pipeline.Preferences;

/**
 * The server-wide count of job slots: a job (local process or grid job) holds one permit from
 * the moment it is started until it ends. The limit is KEY_MaximumThreadPoolSize.
 */
public class SubmitLock {

    private static SubmitLock submitLock;

    private final DynamicSemaphore semaphore;

    private SubmitLock() {
        semaphore = new DynamicSemaphore(readJobLimit(), true);
    }

    public static synchronized SubmitLock getSubmitLock() {
        if (submitLock == null) {
            submitLock = new SubmitLock();
        }
        return submitLock;
    }

    private static int readJobLimit() {
        try {
            int limit = Integer.parseInt(Preferences.getPreferences().getPref(PreferencesConstants.KEY_MaximumThreadPoolSize).trim());
            return Math.max(1, limit);
        } catch (Exception ex) {
            return Math.max(1, Runtime.getRuntime().availableProcessors());
        }
    }

    /**
     * Reads the limit again from the preferences; permits held keep counting against it.
     */
    public void loadJobLimit() {
        semaphore.setLimit(readJobLimit());
    }

    public int getJobLimit() {
        return semaphore.getLimit();
    }

    /**
     * Blocks until a slot is free and takes it.
     */
    public void acquireExecutionLock() {
        semaphore.acquireUninterruptibly();
    }

    public void releaseExecutionLock() {
        semaphore.release();
    }

    public void releaseExecutionLocks(int numLocks) {
        if (numLocks > 0) {
            semaphore.release(numLocks);
        }
    }

    public int getAvailablePermits() {
        return semaphore.availablePermits();
    }
}
