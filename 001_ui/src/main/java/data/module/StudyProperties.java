package data.module;

/**
 * What makes a data source a study: its files come with metadata, and its output may hand on
 * whole groups of files at once instead of one file per run.
 */
public class StudyProperties {

    public StudyProperties(DataModule dataModule) {
        this.dataModule = dataModule;
        this.groupAsOutput = false;
    }

    /**
     * Whether the output hands on each study group as one list instead of file by file.
     */
    public boolean isGroupAsOutput() {
        return groupAsOutput;
    }

    public void setGroupAsOutput(boolean groupAsOutput) {
        this.groupAsOutput = groupAsOutput;
    }

    private DataModule dataModule;
    private boolean groupAsOutput;
}
