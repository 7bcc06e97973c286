package messaging;

import java.util.List;

/**
 * Base of the typed messages: the data travels in the fields of the subclass, so the object of
 * the message stays null.
 */
public abstract class AbstractMessage extends Message {

    static final long serialVersionUID = 1L;

    protected AbstractMessage(String source, String sink, String message) {
        super(source, sink, message, null);
    }

    protected AbstractMessage(String source, List<String> sinks, String message) {
        super(source, sinks, message, null);
    }
}
