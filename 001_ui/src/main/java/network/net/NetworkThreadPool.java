/*
 * Single-thread executor over a caller-supplied queue that records which task is currently
 * running, so other threads can inspect the active task.
 */
package network.net;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkThreadPool extends ThreadPoolExecutor {

    /**
     * Volatile because the worker thread writes it and other threads read it.
     */
    private volatile Runnable currentRunnable = null;

    public NetworkThreadPool(BlockingQueue<Runnable> workQueue) {
        // Core and maximum size of 1 run tasks one at a time in queue order; the keep-alive only
        // affects threads beyond the core size.
        super(1, 1, 10, TimeUnit.SECONDS, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        currentRunnable = r;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // Cleared even when the task threw, since afterExecute runs in both cases.
        currentRunnable = null;
    }

    public Runnable getCurrentRunnable() {
        return currentRunnable;
    }

}
