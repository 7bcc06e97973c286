package execution.runtime;

import execution.SubmitLock;
import execution.event.ExecutionCompleteEvent;
import execution.event.ExecutionListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Waits for a local process to end, frees its slot and reports its exit code. Nothing is reported
 * for a process killed because its session was stopped.
 */
public class RuntimeJobObserver extends Thread {

    private final RuntimeJob job;
    private final ExecutionListener executionListener;
    private final RuntimeEngine engine;
    private final SubmitLock submitLock;

    public RuntimeJobObserver(RuntimeJob job, ExecutionListener executionListener, RuntimeEngine engine, SubmitLock submitLock) {
        this.job = job;
        this.executionListener = executionListener;
        this.engine = engine;
        this.submitLock = submitLock;
        setName("RuntimeJobObserver " + job);
        setDaemon(true);
    }

    @Override
    public void run() {
        int exitCode;
        try {
            exitCode = job.getProcess().waitFor();
            // The stream files must be complete before the next module reads them.
            job.awaitStreams(30000);
        } catch (InterruptedException ex) {
            job.kill();
            exitCode = -1;
        } finally {
            engine.removeActiveJob(job);
            submitLock.releaseExecutionLock();
        }
        if (!engine.isRunning()) {
            return;
        }
        Logger.getLogger(RuntimeJobObserver.class.getName()).log(Level.FINE, "{0} exited with {1}", new Object[]{job, exitCode});
        ExecutionCompleteEvent evt = new ExecutionCompleteEvent(job.getNode().getName(), job.getNode().getNodeType(),
                job.getNode().getSessionId(), job.getInstance(), exitCode);
        evt.setCustomStartTime(job.getStartTime());
        evt.setCompletionTime(System.currentTimeMillis());
        evt.setAborted(job.isKilled());
        // A shell reports death by a signal as 128 + the signal number.
        evt.setExitedNormally(!job.isKilled() && exitCode >= 0 && exitCode < 128);
        executionListener.executionComplete(evt);
    }
}
