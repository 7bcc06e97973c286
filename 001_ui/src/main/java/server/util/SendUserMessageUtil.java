/*
 * Sends one administrator message to the connected users chosen by username. The constructor fixes
 * the message, the admin name and an optional recipient list. netConnectionsList, called with the
 * current connections, forwards the message through ServerManager to the id of each matching
 * connection. A null or empty recipient list means every listed connection gets the message.
 */
package server.util;

import java.util.List;

import network.NetworkAdapter;
import network.net.CommunicatorInfo;

import server.ServerManager;

/**
 * Utility class to send messages to selected users.
 */
public class SendUserMessageUtil extends NetworkAdapter {

    /**
     * Usernames compared with each connection's username; unlike the other fields it is not
     * null-checked, and null or empty selects every connection.
     */
    private List<String> recipients;
    private ServerManager serverManager;
    private String message;
    private String adminUsername;

    public SendUserMessageUtil(final ServerManager serverManager,
            final String message, final String adminUsername, final List<String>recipients) {
        if (serverManager == null) {
            throw new IllegalArgumentException("ServerManager can't be null");
        }
        if (message == null) {
            throw new IllegalArgumentException("Message can't be null");
        }
        if (adminUsername == null) {
            throw new IllegalArgumentException("Admin username can't be null");
        }
        this.serverManager = serverManager;
        this.message = message;
        this.adminUsername = adminUsername;
        this.recipients = recipients;
    }

    @Override
    public void netConnectionsList(final List<CommunicatorInfo> commInfoList) {
        // One timestamp is taken before the loop, so every copy of this message carries the same
        // time.
        final long timestamp = System.currentTimeMillis();
        for (CommunicatorInfo commInfo : commInfoList) {
            if (recipients == null || recipients.isEmpty()){
                serverManager.sendUserMessage(commInfo.getId(), message, adminUsername, timestamp);
            } else {
                // Matching is by username, so a user with several connections receives the message
                // on each of them, one per connection id.
                if (recipients.contains(commInfo.getUsername()) ){
                    serverManager.sendUserMessage(commInfo.getId(), message, adminUsername, timestamp);
                }
            }
        }
    }
}
