package validation.exceptions;

/**
 * The workflow needs a newer client or server than the one in use.
 */
public class IncompatibleVersionsException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public IncompatibleVersionsException(String message) {
        super(message);
    }
}
