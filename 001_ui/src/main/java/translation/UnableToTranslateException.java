package translation;

/**
 * A workflow, or one of its nodes, could not be translated into command lines.
 */
public class UnableToTranslateException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnableToTranslateException() {
        super();
    }

    public UnableToTranslateException(String message) {
        super(message);
    }
}
