package validation;

import java.util.List;

import validation.exceptions.ValidationException;

/**
 * Receives the progress and the results of a Validation run.
 */
public interface ValidationListener {

    /** Validation has begun. */
    public void validationStarted();

    /** The module with the given ID is being validated. */
    public void validationModule(String moduleId);

    /** A line describing the current step. */
    public void validationStatusMessage(String message);

    /** A second line describing the current step, such as a file count. */
    public void validationStatusMessage2(String message);

    /** Every problem found; called before validationComplete. */
    public void validationExceptions(List<ValidationException> valExceptions);

    /** Validation has finished. */
    public void validationComplete(ValidationEvent event);

    /** Validation was stopped before it finished. */
    public void validationCancel();
}
