package execution.status;

import java.io.Serializable;

/**
 * An error of a node or instance: the message shown to the user and the stack trace (or the
 * error stream) behind it.
 */
public class ExecutionError implements Serializable {

    static final long serialVersionUID = 1L;

    private final String message;
    private final String stackTrace;

    /**
     * Null parts are kept as empty strings, so the error can always be written to the database
     * and to XML.
     */
    public ExecutionError(String message, String stackTrace) {
        this.message = (message == null) ? "" : message;
        this.stackTrace = (stackTrace == null) ? "" : stackTrace;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExecutionError)) {
            return false;
        }
        ExecutionError other = (ExecutionError) obj;
        return message.equals(other.message) && stackTrace.equals(other.stackTrace);
    }

    @Override
    public int hashCode() {
        return 31 * message.hashCode() + stackTrace.hashCode();
    }

    @Override
    public String toString() {
        return message;
    }
}
