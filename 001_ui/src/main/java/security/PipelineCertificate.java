package security;

import java.io.Serializable;

/**
 * A certificate the server issues for a workflow session, so that a connection made for that
 * session can log in without a password: the session, the address it was issued to, the user,
 * when it was issued and what it allows.
 */
public class PipelineCertificate implements Serializable {

    static final long serialVersionUID = 1L;

    private final String sessionID;
    private final String issuerIP;
    private String username;
    private long issuingTime;
    private Permission permissions;

    public PipelineCertificate(String sessionID, String issuerIP) {
        this.sessionID = sessionID;
        this.issuerIP = issuerIP;
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setIssuingTime(long issuingTime) {
        this.issuingTime = issuingTime;
    }

    public Permission getPermissions() {
        return permissions;
    }

    public void setPermissions(Permission permissions) {
        this.permissions = permissions;
    }
}
