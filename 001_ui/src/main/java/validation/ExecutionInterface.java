package validation;

import java.util.Map;

import messaging.MessageKeys;

/**
 * An interface to let validation handle exceptions and messages that come down from the overall Execution class.
 */

public interface ExecutionInterface {

    /**
     * Called with a message type and its keyed data.
     */
    void handleValidationMessage(String type, Map<MessageKeys, Object> data);
}
