package edu.ucla.loni.debabel.smart.line;

import java.net.URI;

/**
 * A FAILED response that keeps the engine's exception; its text starts with the exception's
 * message, followed by the source files.
 */
public class SmartResponseError extends SmartResponse {

    private Exception _exception;

    public SmartResponseError(Exception exception, URI[] uris) {
        super(SmartResponseMessage.FAILED, uris);
        _exception = exception;
    }

    @Override
    public String toString() {
        if (_exception == null || _exception.getMessage() == null)
            return super.toString();
        return _exception.getMessage() + "\n" + super.toString();
    }
}
