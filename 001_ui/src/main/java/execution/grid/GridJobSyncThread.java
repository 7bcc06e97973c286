/*
 * Runs a background loop that keeps three views of grid jobs in step: the database (InstanceDAO,
 * KilledJobsDAO), the in-memory GridManager and the live cluster as reported by
 * PipelineGridPlugin. Each cycle sleeps, then checks database jobs against the plugin in batches,
 * drops GridManager jobs no longer active in the database, prunes the queued list, re-kills jobs
 * marked killed but still alive, and optionally terminates cluster jobs the database does not
 * know. Removals follow a two-read pattern: candidates are collected, the thread pauses, and only
 * those still absent on a second read are acted on. Settings are read once from Preferences in the
 * constructor.
 */
package execution.grid;

import data.PreferencesConstants;

import entity.dao.InstanceDAO;
import entity.dao.KilledJobsDAO;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pipeline.Preferences;

import plgrid.GridJobInfo;
import plgrid.PipelineGridPlugin;

/**
 * This thread syncs various datastructures.
 *
 */
public class GridJobSyncThread extends Thread {

    private GridManager gridManager;
    private static final Logger logger = Logger.getLogger(GridJobSyncThread.class.getName());
    private PipelineGridPlugin plugin;
    /**
     * When true, job ids keep their dotted task suffix and jobNeedsToBeDeleted treats array
     * members specially; when false, suffixes are cut before ids are compared.
     */
    private boolean useSGEArrayJobs;
    /**
     * Filter passed to plugin.getJobList; when no complex attributes are configured, the
     * constructor builds a single pair from the text of KEY_GridJobNamePrefix, an equals sign and
     * that preference's value.
     */
    private String complexVarString;
    private boolean continueToRun = true;
    private boolean enableMonitoredJobVerification;
    private Preferences prefs;
    /**
     * Batch size for plugin.getBulkJobInfo; for example, 120 ids go out as batches of 50, 50 and
     * 20.
     */
    final int MAX_NUM_BULK_JOBS = 50;

    public GridJobSyncThread(GridManager gridManager, PipelineGridPlugin plugin) {
        setName("GridJobSyncThread");
        this.gridManager = gridManager;
        this.plugin = plugin;


        prefs = Preferences.getPreferences();
        complexVarString = prefs.getPref(PreferencesConstants.KEY_GridComplexResourceAttributes);
        if (complexVarString.length() == 0) {
            complexVarString = PreferencesConstants.KEY_GridJobNamePrefix + "="
                    + Preferences.getPreferences().getPref(PreferencesConstants.KEY_GridJobNamePrefix);
        }
        // Both flags are parsed with Boolean.parseBoolean, so any value other than "true",
        // ignoring case, turns them off.
        enableMonitoredJobVerification = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GridEnableMonitoredJobVerification));
        useSGEArrayJobs = Boolean.parseBoolean(prefs.getPref(PreferencesConstants.KEY_GridUseArrayJobs));
    }

    @Override
    public void run() {

        // The first wait is 30 s and grows by 10 s after each cycle.
        long sleepTime = 30000;

        // If the startup verification cannot get the plugin's job list (result -1), the thread
        // ends before any periodic sync runs.
        if (enableMonitoredJobVerification) {
            if (verifyMonitoredJobs() != 0) {
                logger.log(Level.INFO, "Stopping Job Sync Thread.");
                return;
            }
        }

        while (continueToRun) {

            long startTime = System.currentTimeMillis();

            logger.log(Level.INFO, "Job Sync will start around at {0}", new Date(System.currentTimeMillis() + sleepTime));


            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
                ex.printStackTrace();
            }



            logger.log(Level.INFO, "Sync started");

            // The steps run one after another on this thread, so a slow plugin call delays every
            // later step and the next cycle.
            syncDBWithPlugin();

            syncGridManagerJobsWithDB();

            syncQueuedJobs();

            syncKilledJobs();

            if (enableMonitoredJobVerification) {
                verifyMonitoredJobs();
            }

            logger.log(Level.INFO, "Sync complete [{0}ms]", System.currentTimeMillis() - startTime);
            // Trace: 30000, 40000, and so on up to 110000, then 120000. At 120000 the test fails,
            // so 120 s stays the interval for all later cycles.
            if (sleepTime < 120000l) {
                sleepTime += 10000;
            }
        }

        logger.log(Level.WARNING, "Job Sync Thread finished.");

    }

    /**
     *
     * Verifies the set of active jobs that have been submitted by a pattern to
     * the grid. If there are any jobs that are present in the cluster, but not
     * in the database for longer than a certain double check time frame, they
     * will be terminated.
     *
     * @return 0, or -1 if the job list could not be retrieved from the plugin
     */
    public int verifyMonitoredJobs() {

        // An empty filter skips verification and returns 0, so run() carries on normally.
        if (complexVarString == null || complexVarString.length() == 0) {
            logger.log(Level.INFO, "Job Sync didn't start to verify monitored jobs because there are no complex variables specified ( harmless )");
            return 0;
        }

        logger.log(Level.INFO, "Job Sync started to verify monitored jobs");

        int count = 0;

        try {

            List<GridJobInfo> pluginJobs = plugin.getJobList(complexVarString);
            Set<String> dbJobIds = InstanceDAO.getActiveJobIDs(false);


            // -1 is returned only when the plugin gives null; exceptions further down are caught
            // and still yield 0.
            if (pluginJobs == null) {
                logger.log(Level.INFO, "Job Sync wasn't able to retrieve list of jobs from plugin.");
                return -1;
            }

            List<String> toBeDeleted = new LinkedList<>();

            for (GridJobInfo j : pluginJobs) {

                // Jobs in states 3 and 4 are ignored; every other state counts as present on the
                // cluster.
                int state = j.getState();
                if (state == 4 || state == 3) {
                    continue;
                }
                String jobId = j.getJobId();
                // Without array jobs the task suffix is cut, so "4711.3" is compared as "4711".
                if (!useSGEArrayJobs) {
                    if (jobId.contains(".")) {
                        jobId = jobId.substring(0, jobId.indexOf("."));
                    }
                }
                // The first pass only collects candidates; nothing is terminated yet.
                if (jobNeedsToBeDeleted(jobId, dbJobIds)) {
                    toBeDeleted.add(jobId);
                }
            }


            // A job is terminated only when it is missing from both database reads, taken 5 s
            // apart, so a job whose record appears in between is kept.
            if(!toBeDeleted.isEmpty()){
                //wait before re-reading the active jobs from the DB
                Thread.sleep(5000);
                dbJobIds = InstanceDAO.getActiveJobIDs(false);

                for (String jobId : toBeDeleted) {
                    if(jobNeedsToBeDeleted(jobId, dbJobIds)){
                        logger.log(Level.INFO, "Pipeline job {0} was terminated because it was not monitored by Pipeline", jobId);
                        gridManager.terminateJob(jobId);
                            count++;
                    }
                }
            }

        } catch (Exception ex) {
            // Any failure, including an interrupted sleep, ends verification early with the
            // terminations made so far counted, and the method still returns 0.
            ex.printStackTrace();
        }

        logger.log(Level.INFO, "Job Sync finished monitored job verification. Jobs terminated: {0}", count);

        return 0;
    }

    /*
     * Checks the plugin state of all active jobs in the database, in bulks. Exited jobs are reported
     * as finished; jobs not found are retried and resubmitted if still not found after three rounds.
     */
    private void syncDBWithPlugin() {

        logger.log(Level.INFO, "\"DB with plugin\" sync started.");

        long funcStartTime = System.currentTimeMillis();

        List<String> dbJobIds = new LinkedList<>();
        // Ids are copied into a list that is consumed from its head batch by batch and refilled
        // with retries; addAll leaves the DAO's set itself unchanged.
        dbJobIds.addAll(InstanceDAO.getActiveJobIDs(false, true));
        int totalJobs = dbJobIds.size();

        logger.log(Level.INFO, "\"DB with plugin\" found {0} jobs in database.", totalJobs);

        Set<String> notFoundJobs = new HashSet<>();
        if (!dbJobIds.isEmpty()) {

            // Counts completed passes. A state-4 job is parked while this is below 3, so it must
            // be missing on four checks, with 3 s pauses between passes, before it is resubmitted.
            int notFoundJobCheckRetries = 0;

            int i = 0;

            do {

                List<String> bulkJobs = new LinkedList<>();
                // The outer loop runs only on a non-empty list, so the first remove always has an
                // element; the batch stops at 50 ids or when the list is exhausted.
                do {
                    bulkJobs.add(dbJobIds.remove(0));
                } while (!dbJobIds.isEmpty() && bulkJobs.size() < MAX_NUM_BULK_JOBS);

                // For 120 jobs the logged ranges are 0-50, 50-100 and 100-120; i keeps counting
                // through retry passes.
                logger.log(Level.INFO, "\"DB with plugin\" is trying to sync job indexes {0}-{1} out of {2}", new Object[]{i * MAX_NUM_BULK_JOBS, i * MAX_NUM_BULK_JOBS + bulkJobs.size(), totalJobs});


                try {

                    List<GridJobInfo> pluginJobs = plugin.getBulkJobInfo(bulkJobs);

                    for (GridJobInfo jobInfo : pluginJobs) {

                        String jobId = jobInfo.getJobId();
                        int state = jobInfo.getState();

                        // For state 3, GridManager is told the job finished, with the plugin's
                        // exit status and start and finish times.
                        if (state == 3) {
                            gridManager.jobFinished(jobId, jobInfo.getExitStatus(), jobInfo.getStartTime(), jobInfo.getFinishTime(), false);
                        } else if (state == 4) {
                            // Before the fourth check, a state-4 job is parked for the next pass
                            // instead of being acted on at once.
                            if (notFoundJobCheckRetries < 3) {
                                notFoundJobs.add(jobId);
                            } else {
                                //only treated as lost after it was not found for a couple of rounds
                                Set<GridJob> gridJobs = gridManager.getJobs(jobId);
                                // getJobs returns a set, and only entries whose id equals jobId
                                // exactly have their template passed to the resubmitter.
                                for (GridJob gj : gridJobs) {
                                    if (gj.getJobID().equals(jobId)) {
                                        GridJobTemplate gjt = gj.getGridJobTemplate();
                                        if (GridJobResubmitter.resubmitJob(jobId, gjt)) {
                                            logger.log(Level.INFO, "Job {0} was not found live. Scheduled for resubmission.", jobId);
                                        } else {
                                            logger.log(Level.INFO, "Job {0} was not found live but it is already scheduled for resubmission.", jobId);
                                        }
                                    }
                                }
                            }
                        }


                    }
                } catch (Exception ex) {
                    // After a failed batch the loop moves on; ids in that batch not yet processed
                    // are neither parked nor retried.
                    ex.printStackTrace();
                }

                i++;

                // End of a pass: after 3 s the parked ids become the next pass. When none were
                // parked, the list stays empty and the loop ends. Jobs still missing after the
                // third retry are not parked again, which bounds the loop.
                if (dbJobIds.isEmpty()) {
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                    }
                    ++notFoundJobCheckRetries;
                    dbJobIds.addAll(notFoundJobs);
                    notFoundJobs.clear();
                }

            } while (!dbJobIds.isEmpty());

        }

        logger.log(Level.INFO, "\"DB with plugin\" sync complete [{0}ms]", System.currentTimeMillis() - funcStartTime);

    }

    /**
     * Returns true if the job is not among the given active jobs. With SGE
     * array jobs, the job id with task id .1 and the jobs known to the
     * GridManager are checked too.
     */
    private boolean jobNeedsToBeDeleted(String jobId, Set<String> jobs) {

        // Arrays off: any absent id gives true. Arrays on: for an absent "4711", a hit on "4711.1"
        // in the set or in GridManager gives false. For an absent "4711.5", the result is false
        // only if GridManager knows "4711.5".
        if (!jobs.contains(jobId)) {
            if (useSGEArrayJobs) {
                if (jobId.contains(".")) {
                    if (!gridManager.getJobs(jobId).isEmpty()) {
                        //we can assume that the ultimate job in this job array is alive if gridManager has it
                        return false;
                    }
                } else {
                    // A bare id is checked as its first task, so "4711" is looked up as "4711.1".
                    String jobIdWithTaskId = jobId + "." + 1;
                    if (jobs.contains(jobIdWithTaskId)) {
                        return false;
                    } else if (!gridManager.getJobs(jobIdWithTaskId).isEmpty()) {
                        //we can assume that the ultimate job in this job array is alive if gridManager has it
                        return false;
                    } else {
                        return true;
                    }
                }
            }

            // Reached for dotted ids that GridManager does not know, and for every absent id when
            // array jobs are off.
            return true;

        } else {
            return false;
        }
    }

    private void syncKilledJobs() {

        logger.log(Level.INFO, "\"Killed jobs\" sync started");

        long startTime = System.currentTimeMillis();

        // Only kill records older than 180000 ms before this sync are checked; younger records
        // wait for a later cycle.
        Map<String, String> killedJobIdUsernameMap = KilledJobsDAO.getIDs(startTime - 180000); //jobs killed more than three minutes ago

        List<String> forceKillJobs = new LinkedList<>();

        // Keys are copied and consumed in batches of up to 50, while the map keeps the usernames
        // and shrinks as jobs are confirmed gone.
        LinkedList<String> killedJobIds = new LinkedList<>();
        killedJobIds.addAll(killedJobIdUsernameMap.keySet());

        int i = 0;
        int totalJobs = killedJobIds.size();

        logger.log(Level.INFO, "\"Killed jobs\" found {0} killed jobs in database.", totalJobs);

        if (!(killedJobIds.isEmpty())) {
            do {

                List<String> bulkJobs = new LinkedList<>();
                do {
                    bulkJobs.add(killedJobIds.remove(0));
                } while (!killedJobIds.isEmpty() && bulkJobs.size() < MAX_NUM_BULK_JOBS);

                logger.log(Level.INFO, "\"Killed jobs\" is trying to sync job indexes {0}-{1} out of {2}", new Object[]{i * MAX_NUM_BULK_JOBS, i * MAX_NUM_BULK_JOBS + bulkJobs.size(), totalJobs});

                List<GridJobInfo> gjiList = plugin.getBulkJobInfo(bulkJobs);

                for (GridJobInfo gji : gjiList) {
                    String jobId = gji.getJobId();
                    int state = gji.getState();
                    // States 3 and 4 close the kill record in the database and the map, so the
                    // loop below skips those jobs.
                    if (state == 3 || state == 4) {
                        KilledJobsDAO.delete(jobId);
                        //no longer needed, so remove
                        killedJobIdUsernameMap.remove(jobId);
                    }
                }

                // Every remaining id in the batch, including ids the plugin did not report, is
                // force-killed with its recorded username; its record is updated, not deleted.
                for (String jobId : bulkJobs) {
                    if (!killedJobIdUsernameMap.containsKey(jobId)) {
                        continue;
                    }
                    String username = killedJobIdUsernameMap.get(jobId);
                    plugin.killJob(jobId, username, true);
                    KilledJobsDAO.update(jobId);
                    forceKillJobs.add(jobId);
                }

                i++;

            } while (!killedJobIds.isEmpty());


            // The forced ids are logged only after all batches are done.
            for (String jobId : forceKillJobs) {
                logger.log(Level.WARNING, "Job Sync: Forced the deletion of job {0}", jobId);
            }

        }

        logger.log(Level.INFO, "\"Killed jobs\" sync complete [{0}ms]", System.currentTimeMillis() - startTime);
    }

    /**
     * Checks the plugin state of the jobs in the queue list. Jobs that have
     * left state 1 or are not reported by the plugin get removed.
     */
    private void syncQueuedJobs() {

        logger.log(Level.INFO, "\"Queued jobs\" sync started");

        long startTime = System.currentTimeMillis();

        List<GridJob> gridManagerQueuedJobs = gridManager.getQueuedJobs();
        List<String> toBeDeleted = new LinkedList<>();

        // The plugin is queried one job at a time; a queued job becomes a candidate when its state
        // is not 1 or when the plugin returns null for it.
        for (GridJob gj : gridManagerQueuedJobs) {
            String jobId = gj.getJobID();
            GridJobInfo gji = plugin.getJobInfo(jobId);

            if (gji != null) {
                if (gji.getState() != 1) {
                    toBeDeleted.add(jobId);
                }
            } else {
                //job not reported by the plugin
                toBeDeleted.add(jobId);
            }
        }

        int count = 0;
        // After a 10 s pause the queue list is read again, and only candidates still queued are
        // removed. List.remove returns true once per candidate, so a duplicate in the new list is
        // removed only once.
        if (!toBeDeleted.isEmpty()) {
            //wait before re-checking the queue list
            try {
                Thread.sleep(10000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            gridManagerQueuedJobs = gridManager.getQueuedJobs();

            for (GridJob gj : gridManagerQueuedJobs) {
                String jobId = gj.getJobID();
                if (toBeDeleted.remove(jobId)) {
                    gridManager.removeQueuedJob(jobId);
                    count++;
                    logger.log(Level.INFO, "Job sync removed job {0} from queue list", jobId);
                }

            }
        }

        if (count > 0) {
            logger.log(Level.INFO, "Job Sync removed {0} job(s) from GridManager", count);
        }
        logger.log(Level.INFO, "\"Queued jobs\" sync complete [{0}ms]", System.currentTimeMillis() - startTime);

    }

    /**
     * Checks to see if the job being managed by GridManager is still active in
     * the database. If it's not then it gets removed.
     */
    private void syncGridManagerJobsWithDB() {

        logger.log(Level.INFO, "\"Grid Manager with DB\" sync started");

        long startTime = System.currentTimeMillis();

        // Only jobs GridManager reports as active are checked against the database.
        List<GridJob> gridManagerJobs = gridManager.getActiveJobs();

        Set<String> databaseJobs = InstanceDAO.getActiveJobIDs(false);

        List<String> toBeDeleted = new LinkedList<>();

        for (GridJob gj : gridManagerJobs) {
            String jobId = gj.getJobID();

            if (!databaseJobs.contains(jobId)) { //  Grid Manager job not in active database jobs
                toBeDeleted.add(jobId);
            }

        }

        int count = 0;

        // A job is removed only if it is absent from both database reads, taken 10 s apart, and
        // GridManager still holds it; jobs already gone from GridManager are not counted.
        if (!toBeDeleted.isEmpty()) {
            //wait before re-reading the active jobs from the DB
            try {
                Thread.sleep(10000);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            databaseJobs = InstanceDAO.getActiveJobIDs(false);

            for (String jobId : toBeDeleted) {
                if (!databaseJobs.contains(jobId)) {
                    if (!gridManager.getJobs(jobId).isEmpty()) {
                        gridManager.removeJob(jobId);
                        logger.log(Level.INFO, "Job Sync removed job {0} from GridManager", jobId);
                        count++;
                    }
                }
            }
        }

        if (count > 0) {
            logger.log(Level.INFO, "Job Sync removed {0} jobs from GridManager", count);
        }

        logger.log(Level.INFO, "\"Grid Manager with DB\" sync complete [{0}ms]", System.currentTimeMillis() - startTime);
    }

    /**
     *
     * @param runningJobsOnly if true, only jobs in state 2 are returned,
     * otherwise all jobs not in state 3 or 4
     * @return list of ids of jobs that Pipeline is seeing as active through the
     * plugin
     */
    public List<String> getPluginJobIds(boolean runningJobsOnly) {
        // Uses the same filter as verifyMonitoredJobs, but ids are returned exactly as the plugin
        // reports them, without cutting task suffixes; a null list gives an empty result.
        List<GridJobInfo> pluginJobs = plugin.getJobList(complexVarString);
        List<String> pluginJobIds = new LinkedList<>();
        if (pluginJobs == null) {
            return pluginJobIds;
        }
        for (GridJobInfo gji : pluginJobs) {

            int state = gji.getState();

            boolean okToAdd = false;

            // runningJobsOnly narrows the result to state 2; otherwise states 3 and 4 are
            // excluded.
            if (runningJobsOnly) {
                if (state == 2) {
                    okToAdd = true;
                }
            } else {
                if (state != 4 && state != 3) {
                    okToAdd = true;
                }
            }

            if (okToAdd) {
                pluginJobIds.add(gji.getJobId());
            }
        }

        return pluginJobIds;
    }
}
