package data;

/**
 * Thrown when a string cannot be read as a URL.
 */
public class InvalidURLException extends Exception {

    public InvalidURLException() {
        super();
    }

    public InvalidURLException(String message) {
        super(message);
    }
}
