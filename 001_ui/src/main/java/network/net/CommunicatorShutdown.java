/*
 * Stops, when the thread runs, each Communicator held in the map it was given.
 */
package network.net;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shutdown hook of the server: says goodbye on every connection still open.
 */
public class CommunicatorShutdown extends Thread {

    private final Map<String, Communicator> communicators;

    public CommunicatorShutdown(Map<String, Communicator> communicators) {
        super("CommunicatorShutdown");
        this.communicators = communicators;
    }

    @Override
    public void run() {
        // A copy of the values is walked, so the loop does not iterate the live map while
        // connections stop, and one failing stop is ignored so the rest still run.
        for (Communicator c : new ArrayList<Communicator>(communicators.values())) {
            try {
                c.stopCommunicator();
            } catch (Exception ex) {
            }
        }
    }
}
