// Stand-in for a real grid engine plug-in (SGE, PBS, ...): runs each job as a local process.
package plgrid;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import plgrid.event.EventFinished;
import plgrid.event.EventQueued;
import plgrid.event.EventRunning;
import plgrid.event.GridEvent;

/**
 * A grid of one host: every submitted job is started at once as "/bin/sh -c command" with its
 * streams sent to the files the submission names, and its state is reported through the grid
 * events (queued, running, finished).
 */
public class LocalProcessGridPlugin extends PipelineGridPlugin {

    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<String, LocalJob> jobs = new ConcurrentHashMap<String, LocalJob>();

    private static class LocalJob {
        final String id;
        final Process process;
        volatile int state = GridJobInfo.STATE_RUNNING;
        volatile int exitStatus;
        final long startTime = System.currentTimeMillis();
        volatile long finishTime;

        LocalJob(String id, Process process) {
            this.id = id;
            this.process = process;
        }

        GridJobInfo info() {
            return new GridJobInfo(id, state, exitStatus, startTime, finishTime);
        }
    }

    public LocalProcessGridPlugin() {
    }

    @Override
    public String submitJob(GridJobSubmitInfo submitInfo) {
        ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", submitInfo.getCommand());
        pb.environment().putAll(submitInfo.getEnvironment());
        if (submitInfo.getWorkingDirectory() != null) {
            pb.directory(new File(submitInfo.getWorkingDirectory()));
        }
        pb.redirectOutput(submitInfo.getOutputStream() != null
                ? ProcessBuilder.Redirect.to(new File(submitInfo.getOutputStream())) : ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(submitInfo.getErrorStream() != null
                ? ProcessBuilder.Redirect.to(new File(submitInfo.getErrorStream())) : ProcessBuilder.Redirect.DISCARD);
        final LocalJob job;
        try {
            String id = String.valueOf(nextId.getAndIncrement());
            job = new LocalJob(id, pb.start());
            jobs.put(id, job);
        } catch (IOException ex) {
            return "ERROR: " + ex.getMessage();
        }
        Thread waiter = new Thread("LocalProcessGridPlugin job " + job.id) {
            @Override
            public void run() {
                List<GridEvent> started = new LinkedList<GridEvent>();
                started.add(new EventQueued(job.id, null, null));
                started.add(new EventRunning(job.id, null));
                fireEvents(started);
                int exit;
                try {
                    exit = job.process.waitFor();
                } catch (InterruptedException ex) {
                    job.process.destroyForcibly();
                    exit = 143;
                }
                job.exitStatus = exit;
                job.finishTime = System.currentTimeMillis();
                job.state = GridJobInfo.STATE_FINISHED;
                fireEvents(Collections.<GridEvent>singletonList(
                        new EventFinished(job.id, null, exit, job.startTime, job.finishTime)));
            }
        };
        waiter.setDaemon(true);
        waiter.start();
        return job.id;
    }

    @Override
    public GridJobInfo getJobInfo(String jobId) {
        LocalJob job = jobs.get(jobId);
        return (job == null) ? new GridJobInfo(jobId, GridJobInfo.STATE_NOT_FOUND, 0, 0, 0) : job.info();
    }

    /**
     * Every job this plug-in started, whatever the attributes; one host has no other submitter.
     */
    @Override
    public List<GridJobInfo> getJobList(String complexResourceAttributes) {
        List<GridJobInfo> ret = new LinkedList<GridJobInfo>();
        for (LocalJob job : jobs.values()) {
            ret.add(job.info());
        }
        return ret;
    }

    /**
     * Kills the job's process and the processes it started.
     */
    @Override
    public void killJob(String jobId, String username, boolean force) {
        LocalJob job = jobs.get(jobId);
        if (job == null) {
            return;
        }
        job.process.descendants().forEach(ProcessHandle::destroyForcibly);
        if (force) {
            job.process.destroyForcibly();
        } else {
            job.process.destroy();
        }
    }
}
