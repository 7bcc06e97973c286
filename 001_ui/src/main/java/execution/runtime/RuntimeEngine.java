package execution.runtime;

import execution.node.ExecutableNode;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the local processes started for one workflow session, so they can be killed when a node
 * is restarted or the session is stopped.
 */
public class RuntimeEngine {

    private final List<RuntimeJob> activeJobs = new LinkedList<RuntimeJob>();
    private volatile boolean running = true;

    public RuntimeEngine() {
    }

    public void addActiveJob(RuntimeJob job) {
        synchronized (activeJobs) {
            activeJobs.add(job);
        }
        // A session stopped while the process was being started must not leave it running.
        if (!running) {
            job.kill();
        }
    }

    public void removeActiveJob(RuntimeJob job) {
        synchronized (activeJobs) {
            activeJobs.remove(job);
        }
    }

    public List<RuntimeJob> getActiveJobs() {
        synchronized (activeJobs) {
            return new LinkedList<RuntimeJob>(activeJobs);
        }
    }

    /**
     * True when no new job of the node may start: the engine was stopped, or the node was
     * cancelled.
     */
    public boolean notAllowedToRunJob(ExecutableNode node) {
        return !running || node.isCancelled();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Kills the running instances of the node.
     */
    public void stopNode(String nodeName) {
        for (RuntimeJob job : getActiveJobs()) {
            if (job.getNode().getName().equals(nodeName)) {
                job.kill();
            }
        }
    }

    /**
     * Kills the instance whose job id ("node#instance" for local processes) is given.
     */
    public void stopJob(String jobId) {
        for (RuntimeJob job : getActiveJobs()) {
            if (job.toString().equals(jobId)) {
                job.kill();
            }
        }
    }

    /**
     * Stops the engine and kills every process it runs; no new process starts after this.
     */
    public void stop() {
        running = false;
        for (RuntimeJob job : getActiveJobs()) {
            job.kill();
        }
    }
}
