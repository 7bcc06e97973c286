package execution.status;

import java.io.Serializable;

/**
 * How many job slots of one queue a user uses, against the limit user management gives him.
 * A null queue stands for the default queue.
 */
public class ExecutionUsageStatus implements Serializable {

    static final long serialVersionUID = 1L;

    private final String queue;
    private final int used;
    private final int limit;

    public ExecutionUsageStatus(String queue, int used, int limit) {
        this.queue = queue;
        this.used = used;
        this.limit = limit;
    }

    public String getQueue() {
        return queue;
    }

    public int getUsed() {
        return used;
    }

    public int getLimit() {
        return limit;
    }
}
