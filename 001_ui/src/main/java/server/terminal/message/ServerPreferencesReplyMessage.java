/*
 * Answers a request to edit preferences by sending a granted flag, the last user name and a
 * version token under a command type chosen by the caller. Each of the three fields also has a
 * public setter, so the reply can still be changed after construction.
 */
package server.terminal.message;

import messaging.AbstractMessage;

public class ServerPreferencesReplyMessage extends AbstractMessage
{
    static final long serialVersionUID = 1;

    /**
     * The msg argument becomes the command type. The factory passes "requestPrefEditReply".
     */
    public ServerPreferencesReplyMessage(String source, String sink, String msg, boolean granted, String lastuser, String token) 
    {
        super(source, sink, msg);
        this.granted = granted;
        this.lastuser = lastuser;
        this.versionToken = token;
    }


    public boolean isGranted() {
        return granted;
    }


    public void setGranted(boolean granted) {
        this.granted = granted;
    }


    public String getLastUser() {
        return lastuser;
    }


    public void setLastUser(String user) {
        this.lastuser = user;
    }


    public String getVersionToken() {
        return versionToken;
    }


    public void setVersionToken(String versionToken) {
        this.versionToken = versionToken;
    }


    private boolean granted;
    private String lastuser;
    private String versionToken;

    
}
