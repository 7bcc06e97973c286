package execution.event;

import execution.StatusSubscriberManager;

/**
 * Told when a client registers for, or drops, the status updates of a session it listens to.
 */
public interface StatusSubscriberListener {

    void statusSubscriberAdded(StatusSubscriberManager.StatusSubscriber subscriber);

    void statusSubscriberRemoved(StatusSubscriberManager.StatusSubscriber subscriber);
}
