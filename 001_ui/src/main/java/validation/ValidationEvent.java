package validation;

import java.util.LinkedList;
import java.util.List;

import validation.exceptions.ValidationException;

/**
 * Sent when a validation run completes.
 */
public class ValidationEvent {

    /** True when the workflow was validated on its own, not as the first step of an execution */
    public boolean standaloneVal;

    /** The problems that were found */
    public List<ValidationException> exceptions;

    public ValidationEvent(boolean standaloneVal, List<ValidationException> exceptions) {
        this.standaloneVal = standaloneVal;
        this.exceptions = new LinkedList<ValidationException>(exceptions);
    }
}
