package execution.runtime;

import execution.node.ExecutableNode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One instance of a node running as a local process.
 */
public class RuntimeJob {

    private final ExecutableNode node;
    private final Process process;
    private final int instance;
    private final long startTime;
    private volatile boolean killed;
    /**
     * Counted down by the two stream readers when their stream has been written out.
     */
    private final CountDownLatch streamsDone = new CountDownLatch(2);

    public RuntimeJob(ExecutableNode node, Process process, int instance) {
        if (node == null || process == null) {
            throw new IllegalArgumentException("Node and process can't be null");
        }
        this.node = node;
        this.process = process;
        this.instance = instance;
        this.startTime = System.currentTimeMillis();
    }

    public ExecutableNode getNode() {
        return node;
    }

    public Process getProcess() {
        return process;
    }

    public int getInstance() {
        return instance;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Kills the process and every process it started (a shell runs the command).
     */
    public void kill() {
        killed = true;
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    public boolean isKilled() {
        return killed;
    }

    void streamDone() {
        streamsDone.countDown();
    }

    /**
     * Waits until both streams are written out, at most the given time.
     */
    boolean awaitStreams(long millis) throws InterruptedException {
        return streamsDone.await(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        return node.getName() + "#" + instance;
    }
}
