package server.message;

import java.util.List;

/**
 * Builds server messages stamped with this component's id as source and addressed to
 * "ServerManager".
 */
public class ServerMessageFactory {

    /**
     * This is the id of the component that is sending the message.
     */
    final private String source;

    /**
     * @param source is the id of the sender.
     */
    public ServerMessageFactory(String source) {
        if (source == null) {
            throw new IllegalArgumentException("Source can't be null");
        }

        this.source = source;
    }

    /**
     * This is the sink the messages are sent to.
     */
    final private String sink = "ServerManager";

    /**
     *
     * @param userMsg
     * @param recipients
     * @return
     */
    public SendUserMsgMessage getUserMsgMessage(String userMsg, List<String> recipients) {
        if (userMsg == null) {
            throw new IllegalArgumentException("user message can't be null");
        }

        // The sink is passed as a literal that matches the sink field. Recipients may be null, and
        // the message keeps them null.
        return new SendUserMsgMessage(this.source, "ServerManager", userMsg, recipients);
    }
}
