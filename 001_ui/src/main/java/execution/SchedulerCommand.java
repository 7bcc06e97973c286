package execution;

/**
 * A unit of work for a scheduler (AbstractScheduler): the scheduler thread takes the commands
 * from its queue in order and calls execute on each.
 */
public abstract class SchedulerCommand {

    private volatile boolean stopped;

    public SchedulerCommand() {
    }

    /**
     * Does the work; called on the scheduler's thread.
     */
    public abstract void execute();

    /**
     * Asks the command to stop. Called by the scheduler for commands still queued when it shuts
     * down; subclasses that run work of their own also end it here.
     */
    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
