/*
 * Adds the job id, exit code, resubmission count, four more lifecycle timestamps and an error list
 * to the common instance fields, and turns those timestamps into the state code that getStatus
 * reports. No setter changes any other field, so the reported state moves only as timestamps
 * become positive. getStatus checks them from the latest step back to the earliest, and earlier
 * timestamps may stay set.
 */
package entity.ram;

import execution.status.ExecutionError;

import java.util.LinkedList;
import java.util.List;

/**
 * Instance of an executable (or data) node: one process run locally or one grid job.
 */
public class ConcreteInstanceRAM extends InstanceRAM {

    static final long serialVersionUID = 1L;

    private String jobId;
    /**
     * Null until an exit code is stored; getStatus counts a completed instance with a null code as
     * failed (4), the same as any nonzero code.
     */
    private Integer exitCode;
    /**
     * A byte, so more than 127 resubmissions wrap to negative values.
     */
    private byte numResubmissions;
    /**
     * Each timestamp counts as reached only when it is positive; zero, the default, means the step
     * has not happened.
     */
    private long time_initialized;
    private long time_backlogged;
    private long time_submitted;
    private long time_queued;
    private List<ExecutionError> errors = new LinkedList<ExecutionError>();

    public ConcreteInstanceRAM() {
    }

    @Override
    public byte getNodeType() {
        return 2;
    }

    /**
     * Derived from the timestamps in the order the steps happen; the latest step reached wins.
     */
    @Override
    public int getStatus() {
        // Cancellation wins over every other step. For example, with started and completed both
        // set, cancelled unset and exit code 0, the result is 3; with cancelled also set, it is 8.
        if (time_cancelled > 0) {
            return 8;
        }
        if (time_completed > 0) {
            return (exitCode != null && exitCode == 0) ? 3 : 4;
        }
        if (time_started > 0) {
            return 2;
        }
        if (time_queued > 0) {
            return 1;
        }
        if (time_submitted > 0) {
            return 7;
        }
        if (time_backlogged > 0) {
            return 5;
        }
        if (time_initialized > 0) {
            return 6;
        }
        return 0;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public void setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
    }

    public byte getNumResubmissions() {
        return numResubmissions;
    }

    public void setNumResubmissions(byte numResubmissions) {
        this.numResubmissions = numResubmissions;
    }

    public long getTime_initialized() {
        return time_initialized;
    }

    public void setTime_initialized(long time_initialized) {
        this.time_initialized = time_initialized;
    }

    public long getTime_backlogged() {
        return time_backlogged;
    }

    public void setTime_backlogged(long time_backlogged) {
        this.time_backlogged = time_backlogged;
    }

    public long getTime_submitted() {
        return time_submitted;
    }

    public void setTime_submitted(long time_submitted) {
        this.time_submitted = time_submitted;
    }

    public long getTime_queued() {
        return time_queued;
    }

    public void setTime_queued(long time_queued) {
        this.time_queued = time_queued;
    }

    public List<ExecutionError> getErrors() {
        return errors;
    }

    /**
     * A null list is stored as an empty one, so callers can always ask for its size.
     */
    public void setErrors(List<ExecutionError> errors) {
        this.errors = (errors == null) ? new LinkedList<ExecutionError>() : errors;
    }
}
