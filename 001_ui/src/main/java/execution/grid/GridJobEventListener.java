/*
 * Receives batches of grid events, queues them, and runs a control loop that grows or shrinks a
 * pool of GridJobEventHandler threads draining that queue. The thread starts itself on the first
 * batch. A handler is added when pending events reach twice the capacity of 30 per handler, up to
 * 20 handlers. The oldest handler is stopped when pending events fall to half that capacity or
 * below, and the pool never shrinks below one.
 */
package execution.grid;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import plgrid.GridEventListener;
import plgrid.event.GridEvent;

/**
 * The listener of events produced by grid jobs.
 * Events are placed in a queue and handled by GridJobEventHandlers -
 * separated threads that process the events and take some steps
 * according to the information extracted from the events.
 *
 */
public class GridJobEventListener extends Thread implements GridEventListener {

    private final LinkedBlockingQueue<GridEvent> pendingEventsQueue;
    private final List<GridJobEventHandler> activeHandlers;
    private final int MAX_HANDLER_THREADS = 20;
    private final int AVG_EVENTS_PER_HANDLER = 30;
    private static final Logger logger = Logger.getLogger(GridJobEventListener.class.getName());

    public GridJobEventListener() {
        activeHandlers = Collections.synchronizedList(new LinkedList<GridJobEventHandler>());
        pendingEventsQueue = new LinkedBlockingQueue<GridEvent>();
        setName("GridJobEventListener");
    }

    @Override
    public void eventOccurred(List<GridEvent> events) {
        logger.log(Level.INFO, "{0} event(s) occured.", events.size());
        pendingEventsQueue.addAll(events);
        // Only a thread in state NEW may be started; later batches just enqueue, since starting a
        // started thread throws IllegalThreadStateException.
        if (getState() == Thread.State.NEW) {
            logger.log(Level.INFO, "Starting Handlers thread");
            start();
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                int numPendingEvents = pendingEventsQueue.size();
                int numActiveHandlers = activeHandlers.size();
                int avgEventsTotal = numActiveHandlers * AVG_EVENTS_PER_HANDLER;

                // A count of 0 handlers makes avgEventsTotal 0, which also guards the division,
                // and one handler is added. Example: 1 handler gives capacity 30, so 60 pending
                // events yield 60/30 = 2 and another handler starts, while 59 yield 1 and none
                // does.
                if (avgEventsTotal == 0 || numPendingEvents / avgEventsTotal > 1) {
                    if (numActiveHandlers < MAX_HANDLER_THREADS) {
                        GridJobEventHandler handler = new GridJobEventHandler(this);
                        activeHandlers.add(handler);
                        logger.log(Level.INFO, "Added new grid event handler - Num handlers is {0}", numActiveHandlers + 1);
                        handler.start();
                    } else {
                        Thread.sleep(5000);
                    }
                } else if (numPendingEvents == 0 || avgEventsTotal / numPendingEvents > 1) {
                    if (numActiveHandlers == 1) {
                        Thread.sleep(5000);
                    } else {
                        // The handler leaves the list now but keeps running until it takes one
                        // more event; its own removeActiveHandler call then finds nothing to
                        // remove.
                        activeHandlers.remove(0).shutdown();
                        logger.log(Level.INFO, "Removed grid event handler - Num handlers {0}", activeHandlers.size());
                    }
                } else {
                    Thread.sleep(5000);
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Logger.getLogger(GridJobEventListener.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public GridEvent takeEvent() {
        GridEvent evt = null;
        try {
            // Blocks until an event is available; if interrupted, null is returned.
            evt = pendingEventsQueue.take();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        return evt;
    }

    public void removeActiveHandler(GridJobEventHandler handler) {
        // Logs only when the handler was still listed.
        if (activeHandlers.remove(handler)) {
            logger.log(Level.INFO, "Removed handler - Num Active handlers {0}", activeHandlers.size());
        }
    }
}
