package validation.exceptions;

/**
 * The workflow references more than one remote server.
 */
public class MultipleServerException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public MultipleServerException(String message) {
        super(message);
    }
}
