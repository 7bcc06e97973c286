package messaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.message.NetworkMessageFactory;

/**
 * A manager runs on its own thread and handles, one at a time, the messages addressed to its
 * name. It sends messages to its subscribers, the managers it was joined to; each of them keeps
 * those addressed to it.
 */
public abstract class AbstractManager implements Runnable {

    protected final Logger logger;
    private final String name;
    private final List<AbstractManager> subscribers = new CopyOnWriteArrayList<AbstractManager>();
    private final LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
    private final NetworkMessageFactory networkMessageFactory;

    protected AbstractManager(String name) {
        this.name = name;
        logger = Logger.getLogger(name);
        networkMessageFactory = new NetworkMessageFactory(name);
    }

    public String getName() {
        return name;
    }

    public void addSubscriber(AbstractManager subscriber) {
        if (subscriber != null && subscriber != this && !subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public Message createMessage(String to, String message) {
        return createMessage(to, message, null);
    }

    public Message createMessage(String to, String message, Object object) {
        return new Message(name, to, message, object);
    }

    /**
     * Hands the message to every subscriber and to this manager itself; each queues it only if
     * the message is addressed to it.
     */
    public void broadcastMessage(Message m) {
        if (m == null) {
            return;
        }
        for (AbstractManager subscriber : subscribers) {
            subscriber.receiveMessage(m);
        }
        receiveMessage(m);
    }

    /**
     * Sends the message to the managers of the peer behind the given connection.
     */
    public void broadcastMessage(String communicatorID, Message m) {
        broadcastMessage(networkMessageFactory.generateNetworkMessageTransferMessage(communicatorID, m));
    }

    /**
     * Queues the message if it is addressed to this manager.
     */
    public void receiveMessage(Message m) {
        if (accepts(m)) {
            queue.offer(m);
        }
    }

    protected boolean accepts(Message m) {
        return m.isFor(name);
    }

    /**
     * Runs once on the manager's thread before the first message is handled.
     */
    protected void preRun() {
    }

    protected abstract void executeMessage(Message m);

    @Override
    public void run() {
        try {
            preRun();
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, name + " failed to start", ex);
        }
        while (true) {
            Message m;
            try {
                m = queue.take();
            } catch (InterruptedException ex) {
                break;
            }
            try {
                executeMessage(m);
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, name + " failed on the message " + m, ex);
            }
        }
    }
}
