/*
 * Immutable record of one killed grid job: its id, the username it was killed for, the kill time
 * and a force-kill count, all fixed at construction.
 */
package execution.grid;

/**
 * Holds the information about a killed grid job.
 *
 */
public class GridKilledJob {

    private final String jobId;
    private final String username;
    private final long killTime;
    /**
     * Stored as a byte, so the count ranges from -128 to 127.
     */
    private final byte numForceKills;

    public GridKilledJob(String jobId, String username, long killTime, byte numForceKills) {
        this.jobId = jobId;
        this.username = username;
        this.killTime = killTime;
        this.numForceKills = numForceKills;
    }

    public String getJobId() {
        return jobId;
    }

    public long getKillTime() {
        return killTime;
    }

    public String getUsername() {
        return username;
    }

    public byte getNumForceKills() {
        return numForceKills;
    }
}
