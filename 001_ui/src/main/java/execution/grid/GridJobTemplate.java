/*
 * Mutable holder that ties a grid job to its instance number, execution listener, executable node,
 * grid engine and plugin submit info. It is filled through setters and read back through the
 * matching getters; GridJobSyncThread passes it to GridJobResubmitter.resubmitJob when a job is
 * lost.
 */
package execution.grid;

import execution.event.ExecutionListener;
import execution.node.ExecutableNode;

import plgrid.GridJobSubmitInfo;

/**
 * Grid Job template to hold information relating to a particular job.
 */
public class GridJobTemplate {

    /**
     * Stays 0 until setInstance is called; the object fields stay null until they are set.
     */
    private int instance;
    private ExecutionListener executionListener;
    private ExecutableNode executableNode;
    private GridEngine gridEngine;
    private GridJobSubmitInfo gjsi;

    public GridJobTemplate() {
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public void setExecutionListener(ExecutionListener executionListener) {
        this.executionListener = executionListener;
    }

    public void setExecutableNode(ExecutableNode executableNode) {
        this.executableNode = executableNode;
    }

    public void setGridEngine(GridEngine gridEngine) {
        this.gridEngine = gridEngine;
    }

    public void setSubmitInfo(GridJobSubmitInfo gjsi) {
        this.gjsi = gjsi;
    }

    public int getInstance() {
        return instance;
    }

    public ExecutionListener getExecutionListener() {
        return executionListener;
    }

    public ExecutableNode getExecutableNode() {
        return executableNode;
    }

    public GridEngine getGridEngine() {
        return gridEngine;
    }

    public GridJobSubmitInfo getSubmitInfo() {
        return gjsi;
    }
}
