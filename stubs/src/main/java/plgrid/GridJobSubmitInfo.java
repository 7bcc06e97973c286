// Stand-in for the job submission record of the outside grid plug-in API (plgrid).
package plgrid;

import java.util.HashMap;
import java.util.Map;

/**
 * What to run on the grid: the command line, where its output and error streams go, the
 * account, queue and native options. This stand-in makes single submissions only (one task).
 */
public class GridJobSubmitInfo {

    public static final int SUBMISSION_SINGLE = 0;
    public static final int SUBMISSION_ARRAY = 1;

    private final int submissionType = SUBMISSION_SINGLE;
    private final int numJobs = 1;
    private String command;
    private String outputStream;
    private String errorStream;
    private String workingDirectory;
    private String jobName;
    private String queue;
    private String nativeSpecification = "";
    private boolean privilegeEscalation;
    private String username;
    private Map<String, String> environment = new HashMap<String, String>();

    public GridJobSubmitInfo() {
    }

    public int getSubmissionType() {
        return submissionType;
    }

    public int getNumJobs() {
        return numJobs;
    }

    /**
     * The command line, run by a shell on the host the grid picks.
     */
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(String outputStream) {
        this.outputStream = outputStream;
    }

    public String getErrorStream() {
        return errorStream;
    }

    public void setErrorStream(String errorStream) {
        this.errorStream = errorStream;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getNativeSpecification() {
        return nativeSpecification;
    }

    public void setNativeSpecification(String nativeSpecification) {
        this.nativeSpecification = nativeSpecification;
    }

    public boolean getPrivilegeEscalation() {
        return privilegeEscalation;
    }

    public void setPrivilegeEscalation(boolean privilegeEscalation) {
        this.privilegeEscalation = privilegeEscalation;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = (environment == null) ? new HashMap<String, String>() : environment;
    }
}
