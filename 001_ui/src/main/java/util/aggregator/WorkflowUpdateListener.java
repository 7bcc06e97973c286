package util.aggregator;

import data.module.ModuleGroup;

import entity.ram.InstanceRAM;
import entity.ram.NodeRAM;
import entity.ram.SessionRAM;

/**
 * Receives the changes of a running workflow's status: of its session, its nodes, their instances
 * and the module groups that hold them.
 */
public interface WorkflowUpdateListener {

    /** An instance of a node changed state at the given server time. */
    public void instanceEvent(InstanceRAM instance, long timestamp);

    /**
     * A node changed state at the given server time.
     * @return the module group that holds the node's module, whose status may have changed too
     */
    public ModuleGroup nodeEvent(NodeRAM node, long timestamp);

    /** The status of a module group changed. */
    public void groupEvent(ModuleGroup mg);

    /** The workflow session changed state at the given server time. */
    public void sessionEvent(SessionRAM session, long timestamp);

    /** The workflow's execution status was reset. */
    public void resetEvent();
}
