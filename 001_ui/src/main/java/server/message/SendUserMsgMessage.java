/*
 * Carries a request to the server to deliver a non-null text message to a list of recipients,
 * addressed from a source to a sink and tagged with a fixed server message type.
 */
package server.message;

import java.util.ArrayList;
import java.util.List;

import messaging.AbstractMessage;

public class SendUserMsgMessage extends AbstractMessage {

    final private List<String> recipients;

    final private String userMessage;

    public String getUserMessage() {
        return userMessage;
    }

    public List<String> getRecipients() {
        return recipients;
    }
    static final long serialVersionUID = 1L;

    /**
     * Asks the server to deliver a user message to the given recipients.
     *
     * @param source
     * @param sink
     * @param userMessage
     * @param recipients
     */
    public SendUserMsgMessage(String source, String sink, String userMessage, List<String> recipients) {
        super(source, sink, "SERVER_MESSAGE_USERS");

        if (userMessage == null) {
            throw new IllegalArgumentException("User Message can't be null");
        }

        // The recipients are copied into a new list, so later changes to the caller's list don't
        // alter this message; a null list stays null.
        if (recipients != null) {
            this.recipients = new ArrayList<String>();
            this.recipients.addAll(recipients);
        } else {
            this.recipients = null;
        }

        this.userMessage = userMessage;
    }
}
