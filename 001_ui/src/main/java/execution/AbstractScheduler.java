package execution;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that runs SchedulerCommands one after another in the order they were put. It runs
 * preRun first and postRun last; it ends after initShutdown (normally through a ShutdownCommand,
 * so the commands queued before it still run) or at once after shutdownScheduler.
 */
public abstract class AbstractScheduler extends Thread {

    private static final Logger logger = Logger.getLogger(AbstractScheduler.class.getName());

    /**
     * Cleared when the scheduler is told to stop; engines read it to stop work in progress.
     */
    protected volatile boolean keepRunning = true;

    private final LinkedBlockingQueue<SchedulerCommand> commandQueue = new LinkedBlockingQueue<SchedulerCommand>();

    public AbstractScheduler() {
        setDaemon(true);
    }

    /**
     * Queues the command; it runs after the commands queued before it.
     */
    public void putCommand(SchedulerCommand command) throws InterruptedException {
        if (command == null) {
            throw new IllegalArgumentException("Command can't be null");
        }
        commandQueue.put(command);
    }

    @Override
    public void run() {
        preRun();
        try {
            while (keepRunning) {
                SchedulerCommand command = commandQueue.poll(250, TimeUnit.MILLISECONDS);
                if (command == null || !keepRunning) {
                    if (command != null) {
                        command.stop();
                    }
                    continue;
                }
                try {
                    command.execute();
                } catch (RuntimeException ex) {
                    logger.log(Level.SEVERE, getName() + ": command " + command.getClass().getName() + " failed", ex);
                }
            }
        } catch (InterruptedException ex) {
            keepRunning = false;
        }
        stopQueuedCommands();
        postRun();
    }

    /**
     * Hook run on the scheduler's thread before the first command.
     */
    protected void preRun() {
        logger.log(Level.FINE, "{0} started", getName());
    }

    /**
     * Hook run on the scheduler's thread after the last command.
     */
    protected void postRun() {
        logger.log(Level.FINE, "{0} stopped", getName());
    }

    /**
     * Ends the loop after the command being run; the commands still queued are stopped.
     */
    public void initShutdown() {
        keepRunning = false;
    }

    /**
     * Stops the scheduler now: no further command runs and the queued ones are stopped.
     */
    public void shutdownScheduler() {
        keepRunning = false;
        stopQueuedCommands();
    }

    public boolean isRunning() {
        return keepRunning;
    }

    private void stopQueuedCommands() {
        List<SchedulerCommand> left = new LinkedList<SchedulerCommand>();
        commandQueue.drainTo(left);
        for (SchedulerCommand command : left) {
            command.stop();
        }
    }
}
