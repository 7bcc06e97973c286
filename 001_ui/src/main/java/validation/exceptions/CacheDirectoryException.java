package validation.exceptions;

/**
 * The cache (temporary) directory that a workflow writes its intermediate files to is missing or
 * cannot be written.
 */
public class CacheDirectoryException extends ValidationException {

    private static final long serialVersionUID = 1L;

    public CacheDirectoryException(String message) {
        super(message);
    }
}
