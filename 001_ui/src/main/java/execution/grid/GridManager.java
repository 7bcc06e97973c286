package execution.grid;

import data.PreferencesConstants;

import entity.dao.InstanceDAO;
import entity.dao.KilledJobsDAO;

import execution.SubmitLock;
import execution.event.ExecutionCompleteEvent;
import execution.node.ExecutableNode;
import execution.userManagement.UserManagement;

import java.io.File;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Constants;
import pipeline.Preferences;

import plgrid.PipelineGridPlugin;

/**
 * The server's link to the grid plug-in named by the preferences (KEY_GridPluginClass, loaded
 * from the JAR files of KEY_GridPluginJARFiles). It submits jobs with a bounded number of
 * submission threads, keeps the jobs on the grid by job id, turns the plug-in's events into
 * execution events (through GridJobEventListener) and keeps its books in step with the grid
 * (GridJobSyncThread).
 */
public class GridManager {

    private static final Logger logger = Logger.getLogger(GridManager.class.getName());

    private static GridManager manager;

    private final PipelineGridPlugin plugin;
    private final GridJobEventListener eventListener;
    private final GridJobSyncThread gridJobSyncThread;
    /** job id (with ".task" for array tasks) -> job */
    private final Map<String, GridJob> jobs = new ConcurrentHashMap<String, GridJob>();
    private final Set<String> queuedJobIds = ConcurrentHashMap.newKeySet();
    /**
     * Ends reported for job ids not known yet: a job may end before its submission thread has
     * recorded it. job id -> {exit status, start time, finish time}
     */
    private final Map<String, long[]> earlyFinished = new ConcurrentHashMap<String, long[]>();
    private final Set<String> terminatedJobIds = ConcurrentHashMap.newKeySet();
    private final List<GridJobSubmit> pendingSubmits = new LinkedList<GridJobSubmit>();
    private final Set<GridJobSubmit> activeSubmits = new HashSet<GridJobSubmit>();
    private int maxSubmitThreads;
    private volatile boolean userIsAdmin;

    private GridManager(PipelineGridPlugin plugin) {
        this.plugin = plugin;
        Preferences prefs = Preferences.getPreferences();
        try {
            maxSubmitThreads = Math.max(1, Integer.parseInt(prefs.getPref(PreferencesConstants.KEY_GridMaxSubmitThreads).trim()));
        } catch (Exception ex) {
            maxSubmitThreads = 50;
        }
        userIsAdmin = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GridUserIsAdmin));
        eventListener = new GridJobEventListener();
        eventListener.setDaemon(true);
        gridJobSyncThread = new GridJobSyncThread(this, plugin);
        gridJobSyncThread.setDaemon(true);
    }

    /**
     * The manager of the configured grid plug-in, made on first use; null when no plug-in is
     * configured or it can't be loaded.
     */
    public static synchronized GridManager getManager() {
        if (manager == null) {
            PipelineGridPlugin plugin = loadPlugin();
            if (plugin == null) {
                return null;
            }
            manager = new GridManager(plugin);
            // Started here rather than on the first event, which two plug-in threads may deliver at once.
            manager.eventListener.start();
            plugin.setGridEventListener(manager.eventListener);
            manager.gridJobSyncThread.start();
            Runtime.getRuntime().addShutdownHook(new GridShutdownHook());
        }
        return manager;
    }

    /**
     * Loads the first class of KEY_GridPluginClass from the JAR files (or class directories) of
     * KEY_GridPluginJARFiles.
     */
    private static PipelineGridPlugin loadPlugin() {
        Preferences prefs = Preferences.getPreferences();
        String classNames = prefs.getPref(PreferencesConstants.KEY_GridPluginClass).trim();
        if (classNames.isEmpty()) {
            return null;
        }
        String className = classNames.split(",")[0].trim();
        List<java.net.URL> urls = new LinkedList<java.net.URL>();
        for (String jar : prefs.getPref(PreferencesConstants.KEY_GridPluginJARFiles).split(",")) {
            if (jar.trim().length() > 0) {
                try {
                    urls.add(new File(jar.trim()).toURI().toURL());
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Ignoring grid plug-in file " + jar, ex);
                }
            }
        }
        try {
            ClassLoader loader = new URLClassLoader(urls.toArray(new java.net.URL[0]), GridManager.class.getClassLoader());
            Class<?> pluginClass = Class.forName(className, true, loader);
            return (PipelineGridPlugin) pluginClass.getDeclaredConstructor().newInstance();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to load the grid plug-in " + className, ex);
            return null;
        }
    }

    public GridJobSyncThread getGridJobSyncThread() {
        return gridJobSyncThread;
    }

    public SubmitLock getSubmitLock() {
        return SubmitLock.getSubmitLock();
    }

    public void setUserIsAdmin(boolean userIsAdmin) {
        this.userIsAdmin = userIsAdmin;
    }

    public synchronized void setMaxSubmitThreads(int maxSubmitThreads) {
        this.maxSubmitThreads = Math.max(1, maxSubmitThreads);
        startPendingSubmits();
    }

    // ---------------------------------------------------------------- submission

    /**
     * Submits the job described by the template on a submission thread, at most
     * KEY_GridMaxSubmitThreads at a time.
     */
    public synchronized void submitJob(GridJobTemplate gjt) {
        pendingSubmits.add(new GridJobSubmit(this, plugin, gjt));
        startPendingSubmits();
    }

    private void startPendingSubmits() {
        while (!pendingSubmits.isEmpty() && activeSubmits.size() < maxSubmitThreads) {
            GridJobSubmit gjs = pendingSubmits.remove(0);
            activeSubmits.add(gjs);
            gjs.start();
        }
    }

    /**
     * Called by a submission thread when it is done; the next waiting submission starts.
     */
    public synchronized void jobSubmitComplete(GridJobSubmit gjs, String jobId) {
        activeSubmits.remove(gjs);
        startPendingSubmits();
    }

    // ---------------------------------------------------------------- jobs

    public void addJob(GridJob job) {
        jobs.put(job.getJobID(), job);
        GridEngine engine = job.getGridJobTemplate().getGridEngine();
        if (engine != null) {
            engine.addActiveJob(job);
        }
        long[] end = earlyFinished.remove(job.getJobID());
        if (end != null) {
            jobFinished(job.getJobID(), (int) end[0], end[1], end[2], true);
        }
    }

    /**
     * Takes up a job submitted before the server restarted; it holds a job slot again.
     */
    public void restoreJob(String jobId, GridJobTemplate gjt) {
        if (jobs.containsKey(jobId)) {
            return;
        }
        getSubmitLock().acquireExecutionLock();
        addJob(new GridJob(jobId, gjt));
        addQueuedJob(jobId);
    }

    public void removeJob(String jobId) {
        GridJob job = jobs.remove(jobId);
        queuedJobIds.remove(jobId);
        if (job != null && job.getGridJobTemplate().getGridEngine() != null) {
            job.getGridJobTemplate().getGridEngine().removeActiveJob(jobId);
        }
    }

    /**
     * The job with this id, or every task of the array job with this id.
     */
    public Set<GridJob> getJobs(String jobId) {
        Set<GridJob> ret = new HashSet<GridJob>();
        GridJob job = jobs.get(jobId);
        if (job != null) {
            ret.add(job);
        } else if (!jobId.contains(".")) {
            for (Map.Entry<String, GridJob> e : jobs.entrySet()) {
                if (e.getKey().startsWith(jobId + ".")) {
                    ret.add(e.getValue());
                }
            }
        }
        return ret;
    }

    public List<GridJob> getActiveJobs() {
        return new LinkedList<GridJob>(jobs.values());
    }

    /**
     * Ids of the jobs on the grid; only those running (not queued) when runningJobsOnly.
     */
    public List<String> getActiveJobIds(boolean runningJobsOnly) {
        List<String> ret = new LinkedList<String>();
        for (String jobId : jobs.keySet()) {
            if (!runningJobsOnly || !queuedJobIds.contains(jobId)) {
                ret.add(jobId);
            }
        }
        return ret;
    }

    public int getNumActiveJobs() {
        return jobs.size();
    }

    public void addQueuedJob(String jobId) {
        queuedJobIds.add(jobId);
    }

    public void removeQueuedJob(String jobId) {
        queuedJobIds.remove(jobId);
    }

    public List<GridJob> getQueuedJobs() {
        List<GridJob> ret = new LinkedList<GridJob>();
        for (String jobId : queuedJobIds) {
            GridJob job = jobs.get(jobId);
            if (job != null) {
                ret.add(job);
            }
        }
        return ret;
    }

    public int getNumQueuedJobs() {
        return queuedJobIds.size();
    }

    /**
     * The job ended on the grid: its slot is freed and its end is reported to the workflow that
     * runs it, or written to the database when that workflow is not running here.
     *
     * @param fromEvent true when the plug-in sent the event, false when the sync thread found it
     */
    public void jobFinished(String jobId, int exitStatus, long startTime, long finishTime, boolean fromEvent) {
        Set<GridJob> finished = getJobs(jobId);
        if (finished.isEmpty()) {
            logger.log(Level.FINE, "Finished job {0} is not monitored (yet)", jobId);
            boolean terminated = terminatedJobIds.remove(jobId);
            if (fromEvent && !terminated) {
                earlyFinished.put(jobId, new long[]{exitStatus, startTime, finishTime});
            }
            return;
        }
        for (GridJob job : finished) {
            if (jobs.remove(job.getJobID()) == null) {
                continue;
            }
            queuedJobIds.remove(job.getJobID());
            getSubmitLock().releaseExecutionLock();
            GridJobTemplate gjt = job.getGridJobTemplate();
            ExecutableNode node = gjt.getExecutableNode();
            if (UserManagement.getUserManagement().isEnabled()) {
                UserManagement.getUserManagement().releaseExecutionLocks(node, java.util.Collections.singletonList(gjt.getInstance()));
            }
            GridEngine engine = gjt.getGridEngine();
            long completed = (finishTime > 0) ? finishTime : System.currentTimeMillis();
            if (engine != null) {
                engine.removeActiveJob(job.getJobID());
            }
            if (engine != null && engine.isRunning()) {
                ExecutionCompleteEvent evt = new ExecutionCompleteEvent(node.getName(), node.getNodeType(),
                        node.getSessionId(), gjt.getInstance(), exitStatus);
                if (startTime > 0) {
                    evt.setCustomStartTime(startTime);
                }
                evt.setCompletionTime(completed);
                evt.setExitedNormally(exitStatus >= 0 && exitStatus < 128);
                gjt.getExecutionListener().executionComplete(evt);
            } else {
                InstanceDAO.setComplete(job.getJobID(), exitStatus, completed);
            }
        }
    }

    /**
     * Kills the job on the grid (and remembers it until the grid confirms); its slot is freed.
     */
    public void terminateJob(String jobId) {
        Set<GridJob> killed = getJobs(jobId);
        String username = Constants.UserName;
        if (!killed.isEmpty() && !userIsAdmin) {
            String owner = killed.iterator().next().getGridJobTemplate().getExecutableNode().getUsername();
            if (owner != null) {
                username = Constants.getMappedUser(owner);
            }
        }
        terminatedJobIds.add(jobId);
        try {
            plugin.killJob(jobId, username, false);
            KilledJobsDAO.add(jobId, username);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unable to kill grid job " + jobId, ex);
        }
        for (GridJob job : killed) {
            if (jobs.remove(job.getJobID()) != null) {
                queuedJobIds.remove(job.getJobID());
                GridEngine engine = job.getGridJobTemplate().getGridEngine();
                if (engine != null) {
                    engine.removeActiveJob(job.getJobID());
                }
                getSubmitLock().releaseExecutionLock();
                if (UserManagement.getUserManagement().isEnabled()) {
                    UserManagement.getUserManagement().releaseExecutionLocks(job.getGridJobTemplate().getExecutableNode(),
                            java.util.Collections.singletonList(job.getGridJobTemplate().getInstance()));
                }
            }
        }
    }

    /**
     * Stops following the grid; the jobs go on and are taken up when the server starts again.
     */
    public void shutdown() {
        gridJobSyncThread.interrupt();
        plugin.setGridEventListener(null);
    }
}
