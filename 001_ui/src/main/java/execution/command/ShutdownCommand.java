package execution.command;

import execution.AbstractScheduler;
import execution.SchedulerCommand;

/**
 * This command contains a single statement that tells the scheduler to
 * "shutdown as soon as it is able to do so". This statement is in the form of
 * the scheduler's method initShutdown(). The command is included as a proper
 * way to allow commands which were onQueue prior to the initShutdown() method
 * call to execute. This logic is utilized in the scheduler and schedulerQueue.
 */
public class ShutdownCommand extends SchedulerCommand {

    private AbstractScheduler scheduler;

    public ShutdownCommand(AbstractScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void execute() {
        scheduler.initShutdown();
    }
}
