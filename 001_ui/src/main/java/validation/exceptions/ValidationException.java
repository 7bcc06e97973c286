package validation.exceptions;

/**
 * A problem found while validating a workflow. Errors stop a workflow from being run, while
 * warnings may be ignored by the user.
 */
public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    /** ID of the module the problem belongs to, or null when it concerns the whole workflow */
    private Object moduleID;

    private boolean isError;

    public ValidationException(String message) {
        this(message, null, true);
    }

    public ValidationException(String message, Object moduleID) {
        this(message, moduleID, true);
    }

    public ValidationException(String message, Object moduleID, boolean isError) {
        super(message);
        this.moduleID = moduleID;
        this.isError = isError;
    }

    public Object getModuleID() {
        return moduleID;
    }

    public boolean isError() {
        return isError;
    }
}
