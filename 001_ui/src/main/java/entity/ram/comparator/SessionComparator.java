/*
 * Shared Comparator instances that order SessionRAM records for sorting, each by one primary key
 * followed by a fixed chain of tie-breakers. Every comparator first returns zero when both
 * arguments are the same reference or equals() reports them equal; otherwise it walks its chain
 * and returns the first non-zero result. All chains consult username and ID, and all but
 * BY_TIME_BACKLOGGED also consult start time. The comparators keep no state of their own, so one
 * instance can be reused across any number of sorts.
 */
package entity.ram.comparator;

import entity.ram.SessionRAM;

import java.util.Comparator;

/**
 * Comparators for SessionRAM objects.
 * Each comparator sorts in ascending order, falling back to further fields on ties.
 */
public class SessionComparator {
    /**
     * Serves both as the zero result and as the "not decided yet" test after each step. Any
     * non-zero result is passed back unchanged, so callers must read only its sign, not its size.
     */
    private static final int EQUAL = 0;
    private static final int DESCENDING = -1;

    /**
     * Orders by backlog time, then username, then ID, with no start-time step. Example: both
     * sessions backlogged at 100 with usernames "a" and "b" gives a negative result, so the "a"
     * session sorts first.
     */
    public static Comparator<SessionRAM> BY_TIME_BACKLOGGED = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            // Returning zero for equals-equal sessions means a TreeSet or TreeMap using this
            // comparator treats them as one entry even if their sorted fields differ. Two null
            // arguments also return zero here because they are the same reference, while a null s1
            // with a non-null s2 throws NullPointerException from the equals call.
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            // The first value is boxed so Long.compareTo can be used, and the second is autoboxed.
            // This yields -1, 0 or 1 by numeric order.
            Long thisLong = new Long(s1.getTime_backlogged());
            int comparison = thisLong.compareTo(s2.getTime_backlogged());
            if (comparison != EQUAL) return comparison;

            // Username only decides when backlog times are equal, and it uses the natural
            // compareTo order of whatever getUsername returns.
            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            // ID is the last tie-breaker, so distinct sessions compare equal only when backlog
            // time, username and ID all match.
            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            // Reached only when equals said the sessions differ but every consulted field ties. A
            // sorted set using this comparator would then keep just one of them.
            return EQUAL;
        }
    };

    /**
     * Earliest start first; username and then ID settle sessions that started at the same instant.
     */
    public static Comparator<SessionRAM> BY_TIME_STARTED = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            Long thisLong = new Long(s1.getTime_started());
            int comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * ID is the primary key, so the start-time and username steps only matter when two sessions
     * that are not equal report the same ID.
     */
    public static Comparator<SessionRAM> BY_SESSION_ID = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            int comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            // Ties on ID fall to start time before username, the reverse of the order used by
            // BY_USERNAME.
            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Groups each user's sessions together, earliest started first within a user, with ID as the
     * final tie-breaker.
     */
    public static Comparator<SessionRAM> BY_USERNAME = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            int comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Completion time leads; start time, idle time, username and ID follow.
     */
    public static Comparator<SessionRAM> BY_TIME_COMPLETED = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            // First, compare on time completed. If equal, then compare on time started.
            // If equal, compare on time idle. If equal, compare on username. If equal, compare on ID.
            // If all of those are equal, then just return EQUAL.
            Long thisLong = new Long(s1.getTime_completed());
            int comparison = thisLong.compareTo(s2.getTime_completed());
            if (comparison != EQUAL)
                return comparison;

            thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            // Idle time is consulted only by this comparator and BY_DURATION. It separates
            // sessions that completed and started at the same instants before falling back to
            // username.
            thisLong = new Long(s1.getTime_idle());
            comparison = thisLong.compareTo(s2.getTime_idle());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Orders by reset time, then start time, username and ID. Example: two sessions reset at 500
     * that started at 100 and 200 sort with the 100 start first.
     */
    public static Comparator<SessionRAM> BY_TIME_RESET = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            // Reset time is compared as a long, so only the numeric value matters here.
            Long thisLong = new Long(s1.getTime_reset());
            int comparison = thisLong.compareTo(s2.getTime_reset());
            if (comparison != EQUAL)
                return comparison;

            thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Duration is not read from a field. It is derived as completion time minus start time for
     * each session on every call.
     */
    public static Comparator<SessionRAM> BY_DURATION = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            // First, compare on duration. If equal, then compare on time started.
            // If equal, compare on time completed. If equal, compare on time idle.
            // If equal, compare on username. If equal, compare on ID.
            // If all of those are equal, then just return EQUAL.
            Long thisLong = new Long(s1.getTime_completed() - s1.getTime_started());
            // Example: s1 started at 10 and completed at 50, giving 40; s2 started at 20 and
            // completed at 55, giving 35. compareTo returns a positive value, so s2 sorts ahead of
            // s1.
            int comparison = thisLong.compareTo(s2.getTime_completed() - s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            // Equal durations fall back to the earlier start, then completion time, idle time,
            // username and ID.
            thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            thisLong = new Long(s1.getTime_completed());
            comparison = thisLong.compareTo(s2.getTime_completed());
            if (comparison != EQUAL)
                return comparison;

            thisLong = new Long(s1.getTime_idle());
            comparison = thisLong.compareTo(s2.getTime_idle());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Orders by node count, then start time, username and ID. The same fallback chain is used by
     * every count-based comparator below.
     */
    public static Comparator<SessionRAM> BY_NUM_NODES = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            // The count difference itself is returned, so its sign gives the order. Example: 3
            // nodes against 5 yields -2, so the session with fewer nodes comes first.
            int comparison = s1.getNumNodes() - s2.getNumNodes();
            if (comparison != EQUAL)
                return comparison;

            // With equal counts, the session that started earlier comes first.
            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Orders by total instance count, smallest first, with the shared start-time, username and ID
     * fallback.
     */
    public static Comparator<SessionRAM> BY_NUM_INSTANCES = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            // Example: 7 instances against 4 gives 3, so the session with 4 instances sorts first.
            int comparison = s1.getNumInstances() - s2.getNumInstances();
            if (comparison != EQUAL)
                return comparison;

            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Orders by the number of submitting instances, then start time, username and ID.
     */
    public static Comparator<SessionRAM> BY_NUM_SUBMITTING_INSTANCES = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            int comparison = s1.getNumSubmittingInstances() - s2.getNumSubmittingInstances();
            if (comparison != EQUAL)
                return comparison;

            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Orders by the number of backlogged instances, fewest first, then start time, username and
     * ID.
     */
    public static Comparator<SessionRAM> BY_NUM_BACKLOGGED_INSTANCES = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            int comparison = s1.getNumBackloggedInstances() - s2.getNumBackloggedInstances();
            if (comparison != EQUAL)
                return comparison;

            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Orders by the number of queued instances; ties go to the earlier start, then username and
     * ID.
     */
    public static Comparator<SessionRAM> BY_NUM_QUEUED_INSTANCES = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            int comparison = s1.getNumQueuedInstances() - s2.getNumQueuedInstances();
            if (comparison != EQUAL)
                return comparison;

            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };
    /**
     * Orders by the number of running instances, fewest first, with the same start-time, username
     * and ID chain.
     */
    public static Comparator<SessionRAM> BY_NUM_RUNNING_INSTANCES = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            // Example: 0 running against 2 running gives -2, so the idle session sorts first.
            int comparison = s1.getNumRunningInstances() - s2.getNumRunningInstances();
            if (comparison != EQUAL)
                return comparison;

            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Orders by the number of completed instances, then start time, username and ID.
     */
    public static Comparator<SessionRAM> BY_NUM_COMPLETED_INSTANCES = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            int comparison = s1.getNumCompletedInstances() - s2.getNumCompletedInstances();
            if (comparison != EQUAL)
                return comparison;

            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            return EQUAL;
        }
    };

    /**
     * Orders by the number of cancelled instances, fewest first, then start time, username and ID,
     * like the other count-based comparators.
     */
    public static Comparator<SessionRAM> BY_NUM_CANCELLED_INSTANCES = new Comparator<SessionRAM>() {
        @Override
        public int compare(SessionRAM s1, SessionRAM s2) {
            if (s1 == s2 || s1.equals(s2))
                return EQUAL;

            int comparison = s1.getNumCancelledInstances() - s2.getNumCancelledInstances();
            if (comparison != EQUAL)
                return comparison;

            Long thisLong = new Long(s1.getTime_started());
            comparison = thisLong.compareTo(s2.getTime_started());
            if (comparison != EQUAL)
                return comparison;

            comparison = s1.getUsername().compareTo(s2.getUsername());
            if (comparison != EQUAL) return comparison;

            comparison = s1.getId().compareTo(s2.getId());
            if (comparison != EQUAL) return comparison;

            // Reached only when equals said the sessions differ yet count, start time, username
            // and ID all tie.
            return EQUAL;
        }
    };
}
