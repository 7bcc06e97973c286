package data;

/**
 * Thrown when a workflow variable is given a name that cannot be used in a {name} reference.
 */
public class InvalidVariableNameException extends Exception {

    public InvalidVariableNameException(String message) {
        super(message);
    }
}
