package data.module;

import data.MetadataAction;

import java.util.LinkedList;
import java.util.List;

/**
 * A module that runs a program: the executable's location (a pipeline:// URL), the environment
 * and grid settings of its jobs, its MPI settings, and the metadata actions run after it.
 */
public class ConcreteModule extends Module {

    public ConcreteModule(ModuleGroup parentModule) {
        super(parentModule);
        this.execLocation = "";
        this.executableVersion = "";
        this.environmentVariables = "";
        this.gridVariables = "";
        this.mpiNumSlots = "";
        this.mpiParallelEnv = "";
        this.metadataActions = new LinkedList<MetadataAction>();
    }

    @Override
    public byte getType() {
        return TYPE_EXECUTABLE;
    }

    public String getExecLocation() {
        return execLocation;
    }

    public void setExecLocation(String execLocation) {
        this.execLocation = execLocation == null ? "" : execLocation;
    }

    public String getExecutableVersion() {
        return executableVersion;
    }

    public void setExecutableVersion(String executableVersion) {
        this.executableVersion = executableVersion == null ? "" : executableVersion;
    }

    /**
     * Environment variables of the jobs, as "NAME=value" entries separated by ";" or new lines.
     */
    public String getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables(String environmentVariables) {
        this.environmentVariables = environmentVariables == null ? "" : environmentVariables;
    }

    /**
     * Grid engine resource requests of the jobs, as "name=value" entries.
     */
    public String getGridVariables() {
        return gridVariables;
    }

    public void setGridVariables(String gridVariables) {
        this.gridVariables = gridVariables == null ? "" : gridVariables;
    }

    public boolean isMPIEnabled() {
        return mpiEnabled;
    }

    public void setMPIEnabled(boolean mpiEnabled) {
        this.mpiEnabled = mpiEnabled;
    }

    public String getMPINumSlots() {
        return mpiNumSlots;
    }

    public void setMPINumSlots(String mpiNumSlots) {
        this.mpiNumSlots = mpiNumSlots == null ? "" : mpiNumSlots;
    }

    public String getMPIParallelEnv() {
        return mpiParallelEnv;
    }

    public void setMPIParallelEnv(String mpiParallelEnv) {
        this.mpiParallelEnv = mpiParallelEnv == null ? "" : mpiParallelEnv;
    }

    /**
     * Whether output file names keep the name of the input file they derive from.
     */
    public boolean isPreserveInputFilename() {
        return preserveInputFilename;
    }

    public void setPreserveInputFilename(boolean preserveInputFilename) {
        this.preserveInputFilename = preserveInputFilename;
    }

    /**
     * Whether the jobs need network access (they then go to the grid's network queue).
     */
    public boolean isRequireNetAccess() {
        return requireNetAccess;
    }

    public void setRequireNetAccess(boolean requireNetAccess) {
        this.requireNetAccess = requireNetAccess;
    }

    /**
     * Whether each instance of the module writes into a directory of its own.
     */
    public boolean isSeparateInstanceDir() {
        return separateInstanceDir;
    }

    public void setSeparateInstanceDir(boolean separateInstanceDir) {
        this.separateInstanceDir = separateInstanceDir;
    }

    public List<MetadataAction> getMetadataActions() {
        return new LinkedList<MetadataAction>(metadataActions);
    }

    public void setMetadataActions(List<MetadataAction> actions) {
        metadataActions.clear();
        metadataActions.addAll(actions);
    }

    @Override
    public boolean isSameAs(Module m) {
        return super.isSameAs(m) && ((ConcreteModule) m).getExecLocation().equals(execLocation);
    }

    private String execLocation;
    private String executableVersion;
    private String environmentVariables;
    private String gridVariables;
    private boolean mpiEnabled;
    private String mpiNumSlots;
    private String mpiParallelEnv;
    private boolean preserveInputFilename;
    private boolean requireNetAccess;
    private boolean separateInstanceDir;
    private List<MetadataAction> metadataActions;
}
