/*
 * Tracks, per session id, which client connections get that session's status updates and which
 * listeners want to hear when such clients come and go, all behind one shared instance created on
 * first use. Every change to the two maps happens under this object's monitor. addSubscriber and
 * removeSubscriber copy the session's listeners inside the lock and call them after releasing it.
 * A new listener is registered first and then told of every client already present, so each
 * subscriber reaches it either through that replay or through a later add. removeAllByCommId
 * clears one client from every session by calling removeSubscriber once per session.
 */
package execution;

import execution.event.StatusSubscriberListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The clients (communicators) registered for the status updates of each session, and the
 * listeners that wait for such a client (a file transfer from a client needs its connection).
 */
public class StatusSubscriberManager {

    /**
     * A client connection registered for the status updates of one session.
     */
    public static class StatusSubscriber {
        public final String communicatorId;
        public final String sessionId;
        public final String requestor;

        public StatusSubscriber(String communicatorId, String sessionId, String requestor) {
            this.communicatorId = communicatorId;
            this.sessionId = sessionId;
            this.requestor = requestor;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof StatusSubscriber)) {
                return false;
            }
            StatusSubscriber other = (StatusSubscriber) obj;
            // Only the communicator and session ids decide equality, so ("c1","s1","alice") equals
            // ("c1","s1",null); removeSubscriber relies on this to find an entry without knowing
            // its requestor.
            return communicatorId.equals(other.communicatorId) && sessionId.equals(other.sessionId);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal subscribers always get equal hash
            // codes.
            return communicatorId.hashCode() * 31 + sessionId.hashCode();
        }
    }

    /**
     * Built on the first call to getStatusSubscriberManager, which is synchronized on the class,
     * so only one instance is ever made.
     */
    private static StatusSubscriberManager statusSubscriberManager;

    /**
     * Both maps are keyed by session id and read or written only while this object's monitor is
     * held; a session's entry is dropped once its list becomes empty.
     */
    private final Map<String, List<StatusSubscriber>> subscribers = new HashMap<String, List<StatusSubscriber>>();
    private final Map<String, List<StatusSubscriberListener>> listeners = new HashMap<String, List<StatusSubscriberListener>>();

    private StatusSubscriberManager() {
    }

    public static synchronized StatusSubscriberManager getStatusSubscriberManager() {
        if (statusSubscriberManager == null) {
            statusSubscriberManager = new StatusSubscriberManager();
        }
        return statusSubscriberManager;
    }

    /**
     * Registers the client for the session's updates and tells the session's listeners. A
     * client registered twice counts once.
     */
    public void addSubscriber(String communicatorId, String sessionId, String requestor) {
        StatusSubscriber s = new StatusSubscriber(communicatorId, sessionId, requestor);
        List<StatusSubscriberListener> toTell;
        synchronized (this) {
            List<StatusSubscriber> list = subscribers.get(sessionId);
            if (list == null) {
                list = new LinkedList<StatusSubscriber>();
                subscribers.put(sessionId, list);
            }
            // An equal subscriber already present keeps its original requestor, and no listener is
            // told a second time.
            if (list.contains(s)) {
                return;
            }
            list.add(s);
            // Listeners are copied under the lock and called after it is released, so slow
            // callbacks do not hold the monitor and later changes to the listener list cannot
            // disturb the loop.
            toTell = copyListeners(sessionId);
        }
        for (StatusSubscriberListener l : toTell) {
            l.statusSubscriberAdded(s);
        }
    }

    public void removeSubscriber(String communicatorId, String sessionId) {
        StatusSubscriber removed = null;
        List<StatusSubscriberListener> toTell;
        synchronized (this) {
            List<StatusSubscriber> list = subscribers.get(sessionId);
            if (list != null) {
                // The probe carries a null requestor; equality ignores that field, so this still
                // finds the registered entry.
                int i = list.indexOf(new StatusSubscriber(communicatorId, sessionId, null));
                if (i >= 0) {
                    removed = list.remove(i);
                }
                if (list.isEmpty()) {
                    subscribers.remove(sessionId);
                }
            }
            // Copied even when nothing was removed, but listeners are told only when an entry was
            // actually found.
            toTell = copyListeners(sessionId);
        }
        if (removed != null) {
            for (StatusSubscriberListener l : toTell) {
                l.statusSubscriberRemoved(removed);
            }
        }
    }

    /**
     * Drops every registration of the client, as when its connection closed.
     */
    public void removeAllByCommId(String communicatorId) {
        List<String> sessions = new LinkedList<String>();
        synchronized (this) {
            // Session ids are gathered under the lock and removed afterwards, because
            // removeSubscriber changes the map and calls listeners outside the lock.
            for (Map.Entry<String, List<StatusSubscriber>> e : subscribers.entrySet()) {
                for (StatusSubscriber s : e.getValue()) {
                    if (s.communicatorId.equals(communicatorId)) {
                        sessions.add(e.getKey());
                    }
                }
            }
        }
        for (String sessionId : sessions) {
            removeSubscriber(communicatorId, sessionId);
        }
    }

    public synchronized List<StatusSubscriber> getSubscribers(String sessionId) {
        List<StatusSubscriber> list = subscribers.get(sessionId);
        // Returns a fresh list, empty for an unknown session, so callers can change it without
        // touching the registry.
        return (list == null) ? new LinkedList<StatusSubscriber>() : new LinkedList<StatusSubscriber>(list);
    }

    /**
     * Adds a listener for the session; it is told at once of the clients already registered.
     */
    public void addListener(StatusSubscriberListener listener, String sessionId) {
        List<StatusSubscriber> present;
        synchronized (this) {
            List<StatusSubscriberListener> list = listeners.get(sessionId);
            if (list == null) {
                list = new LinkedList<StatusSubscriberListener>();
                listeners.put(sessionId, list);
            }
            list.add(listener);
            // getSubscribers is synchronized on this same object; the monitor is reentrant, so
            // this nested call does not block.
            present = getSubscribers(sessionId);
        }
        // Only the new listener gets this replay; because it was added before the snapshot, a
        // subscriber registered right after the lock reaches it through addSubscriber instead of
        // being missed.
        for (StatusSubscriber s : present) {
            listener.statusSubscriberAdded(s);
        }
    }

    public synchronized void removeListener(StatusSubscriberListener listener, String sessionId) {
        List<StatusSubscriberListener> list = listeners.get(sessionId);
        if (list != null) {
            // Removes one occurrence; addListener does not check for duplicates, so a listener
            // added twice is still registered after a single removal.
            list.remove(listener);
            if (list.isEmpty()) {
                listeners.remove(sessionId);
            }
        }
    }

    private List<StatusSubscriberListener> copyListeners(String sessionId) {
        List<StatusSubscriberListener> list = listeners.get(sessionId);
        return (list == null) ? new LinkedList<StatusSubscriberListener>() : new LinkedList<StatusSubscriberListener>(list);
    }
}
