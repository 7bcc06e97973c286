package execution.postAction;

import data.parameter.Parameter;

import entity.ram.SessionRAM;

import execution.event.ExecutionCompleteEvent;
import execution.node.ExecutableNode;

import java.util.List;

/**
 * Base for actions run after an instance finishes. Subclasses read the session, event, node and
 * parameters set here.
 */
public abstract class PostAction {

    protected SessionRAM session;
    protected ExecutionCompleteEvent evt;
    protected ExecutableNode execNode;
    protected List<Parameter> allParameters;

    /** Executes the correct postaction given the instance
     * @param session
     * @param evt
     * @param execNode
     */
    public void execute(SessionRAM session, ExecutionCompleteEvent evt, ExecutableNode execNode){
        //Make sure the preconditions for running this postaction are met
        int instance = evt.getInstance();
        // Instances are 1-based. An event with an instance below 1 skips the action and leaves the
        // fields unchanged.
        if (instance < 1){
            return;
        }
        // These fields are set before execute(instance) because subclasses read them there.
        this.evt = evt;
        this.execNode = execNode;
        this.session = session;
        allParameters = execNode.getParameters();
        execute(instance);
    }

    /** Executes the correct postaction given the instance
     * Does not need to check the arguments passed to this object
     * @param instance
     */
    protected abstract void execute(int instance);
}
