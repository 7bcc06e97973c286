package validation.exceptions;

/**
 * A required parameter of a module has no value, is not enabled or is not connected.
 */
public class RequiredParameterMissingException extends ValidationException {

    private static final long serialVersionUID = 1L;

    private Object parameterID;

    public RequiredParameterMissingException(String message, Object moduleID, Object parameterID) {
        super(message, moduleID, true);
        this.parameterID = parameterID;
    }

    public Object getParameterID() {
        return parameterID;
    }
}
