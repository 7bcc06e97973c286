/*
 * Carries a user message to a list of interface sinks together with the sending admin's name, a
 * send time and the server address, and checks the first three when it is built.
 */
package server.message;

import java.util.List;

import messaging.AbstractMessage;

public class UserMsgMessage extends AbstractMessage {

    private String userMessage;
    private String adminUsername;     
    private long timestamp;
    private String serverAddress;
    
    /**
     * For Serializable
     */
    static final long serialVersionUID = 1L;

    /**
     * This message sends a user message to the UI
     *
     * @param source
     * @param sinks
     * @param userMessage
     * @param adminUsername
     * @param timestamp
     * @param serverAddress
     */
    public UserMsgMessage(String source, List<String> sinks,  String userMessage,
            String adminUsername, long timestamp, String serverAddress) {
        // Tags the message with a fixed type and addresses it to every sink in the given list.
        super(source, sinks, "uiMessageUser");
        
        if (userMessage == null) {
            throw new IllegalArgumentException("User message can't be null");
        }
        
        if (adminUsername == null) {
            throw new IllegalArgumentException("Admin username can't be null");
        }
        
        // Zero and negative timestamps are rejected. The server address is the only value stored
        // without a check, so it may be null.
        if (timestamp <= 0) {
            throw new IllegalArgumentException("Invalid timestamp provided");
        }
        
        this.userMessage = userMessage;
        this.adminUsername = adminUsername;
        this.timestamp = timestamp;
        this.serverAddress = serverAddress;
    }

    public String getUserMessage() {
        return userMessage;
    }
    
     public String getAdminUsername(){
         return adminUsername;
     }
     
     public long getTimestamp(){
         return timestamp;
     }
     
     public String getServerAddress(){
         return serverAddress;
     }
}
