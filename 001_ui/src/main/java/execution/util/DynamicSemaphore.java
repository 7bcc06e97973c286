package execution.util;

import java.util.concurrent.Semaphore;

/**
 * Extends Semaphore and allows dynamically setting the limit of
 * permits
 */
public class DynamicSemaphore extends Semaphore {

    static final long serialVersionUID = 1L;

    // used to track the currently set limit
    private int limit;

    /**
     * Creates a DynamicSemaphore with given permits and fairness. Sets
     * limit to given permits
     * @param permits
     * @param fair
     */
    public DynamicSemaphore(int permits, boolean fair) {
        super(permits, fair);
        limit = permits;
    }

    /**
     * Overrides reducePermits from Semaphore so it can be used by setLimit
     */
    @Override
    protected void reducePermits(int reduction) {
        super.reducePermits(reduction);
    }

    /**
     * Modifies the limit of permits.  Will release/reduce the
     * appropriate number of permits to syncronize limit
     * @param newLimit
     */
    public void setLimit(int newLimit) {
        // Example: going from a limit of 5 to 3 gives a delta of -2, so two permits are removed.
        // Going from 3 to 5 releases two. A delta of zero reduces by zero and changes nothing.
        int delta = newLimit - limit;
        if (delta > 0) {
            release(delta);
        } else {
            // reducePermits does not block, so while permits are held the available count can drop
            // below zero until they are released.
            reducePermits(Math.abs(delta));
        }
        limit = newLimit;
    }

    /**
     * Returns the currently set limit of permits; does not represent
     * the number of currently available permits if any have been acquired
     * @return limit
     */
    public int getLimit() {
        return this.limit;
    }


}
