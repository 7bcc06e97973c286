package messaging;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A message between managers, in this process or, through the NetworkManager, in another one.
 * The message text names the request; the object carries its data. The source and the sinks
 * are manager names; a name received over the network also carries the connection it came
 * through (see network.NetworkSourceStruct).
 */
public class Message implements Serializable {

    static final long serialVersionUID = 1L;

    private String from;
    private final List<String> to;
    private final String message;
    private final Object object;
    /**
     * The user the message acts for. The receiving NetworkManager sets it to the user the
     * connection was authenticated as, so a peer can not choose it.
     */
    private String username;
    private String webClientID;

    public Message(String from, String to, String message, Object object) {
        this(from, Collections.singletonList(to), message, object);
    }

    public Message(String from, List<String> to, String message, Object object) {
        this.from = from;
        this.to = to == null ? new LinkedList<String>() : new LinkedList<String>(to);
        this.message = message;
        this.object = object;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * The sinks of the message; a manager gets the message when its name is one of them.
     */
    public List<String> getTo() {
        return to;
    }

    public boolean isFor(String managerName) {
        return to.contains(managerName);
    }

    public String getMessage() {
        return message;
    }

    public Object getObject() {
        return object;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getWebClientID() {
        return webClientID;
    }

    public void setWebClientID(String webClientID) {
        this.webClientID = webClientID;
    }

    @Override
    public String toString() {
        return message + " (" + from + " -> " + to + ")";
    }
}
