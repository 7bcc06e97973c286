package validation.exceptions;

import java.util.LinkedList;
import java.util.List;

/**
 * The connections of the workflow form a cycle. The path holds the IDs of the modules in the
 * cycle.
 */
public class WorkflowCycleException extends ValidationException {

    private static final long serialVersionUID = 1L;

    private List<String> path;

    public WorkflowCycleException(String message, List<String> path) {
        super(message);
        this.path = new LinkedList<String>(path);
    }

    public List<String> getPath() {
        return path;
    }
}
