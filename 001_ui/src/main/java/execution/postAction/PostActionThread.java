/*
 * Runs the post actions of finished instances on one daemon thread per session. Engines queue
 * PostActionCollections through add. run takes them in FIFO order, executes each action against
 * the session, event and node, then calls executionComplete_Stage2 for that event.
 */
package execution.postAction;

import entity.ram.SessionRAM;

import execution.event.ExecutionListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the post actions (data extraction, metadata, provenance) of finished instances off the
 * engines' threads, in the order the instances finished, then hands each completion on to the
 * controller's second stage.
 */
public class PostActionThread extends Thread {

    private final ExecutionListener controller;
    private final SessionRAM session;
    /**
     * The queue is unbounded, so add never blocks the engine that calls it.
     */
    private final LinkedBlockingQueue<PostActionCollection> queue = new LinkedBlockingQueue<PostActionCollection>();

    public PostActionThread(ExecutionListener controller, SessionRAM session) {
        this.controller = controller;
        this.session = session;
        setName("PostActionThread:" + session.getId());
        setDaemon(true);
    }

    public void add(PostActionCollection collection) {
        queue.add(collection);
    }

    @Override
    public void run() {
        while (true) {
            PostActionCollection pac;
            try {
                pac = queue.take();
            } catch (InterruptedException ex) {
                // Interruption is the only way out of the loop; collections still waiting in the
                // queue are not processed.
                return;
            }
            for (PostAction action : pac.getActions()) {
                try {
                    action.execute(session, pac.getEvt(), pac.getNode());
                } catch (RuntimeException ex) {
                    Logger.getLogger(PostActionThread.class.getName()).log(Level.WARNING,
                            "Post action " + action.getClass().getSimpleName() + " failed for " + pac.getNode().getName(), ex);
                }
            }
            controller.executionComplete_Stage2(pac.getEvt());
        }
    }
}
