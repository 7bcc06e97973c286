/*
 * Background loop that drops communicators from the shared CommunicatorCollector once they have
 * been silent too long and also fail a ping. Each pass checks every general communicator key and
 * then sleeps intervalSec seconds. After setContinueToRun(false) the loop ends at its next check,
 * which can be up to one full sleep later. Both settings are read again on every pass, so setter
 * changes apply from the next pass.
 */
package server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import network.net.Communicator;
import network.net.CommunicatorCollector;

public class TimeoutConnectionThread extends Thread {
    private int intervalSec;
    private int timtoutMultiplier;
    private boolean continueToRun;

    public TimeoutConnectionThread(int intervalSec, int timtoutMultiplier) {
        this.intervalSec = intervalSec;
        this.timtoutMultiplier = timtoutMultiplier;
        continueToRun = true;
        this.setName("TimeoutConnectionThread");
    }

    public void setContinueToRun(boolean b) {
        continueToRun = b;
    }

    public int getIntervalSec() {
        return intervalSec;
    }

    public void setIntervalSec(int intervalSec) {
        this.intervalSec = intervalSec;
    }

    public int getTimtoutMultiplier() {
        return timtoutMultiplier;
    }

    public void setTimtoutMultiplier(int timtoutMultiplier) {
        this.timtoutMultiplier = timtoutMultiplier;
    }

    @Override
    public void run() {
        while(continueToRun) {
            long sleepTime = 1000L * intervalSec;
            CommunicatorCollector cc = CommunicatorCollector.getCommunicatorCollector();
            for(String communicatorID : cc.generalCommunicatorKeySet()) {
                Communicator communicator = cc.getGeneralCommunicator(communicatorID);
                // A key with no communicator behind it is removed rather than checked.
                if(communicator == null) {
                    cc.removeGeneralCommunicator(communicatorID);
                    continue;
                }
                //get the last time activity by this general
                long lastRcvd = communicator.getLastActivityTime();
                // calculate the min time to be reciving communication
                long cutoffTimeMillis = System.currentTimeMillis() - timtoutMultiplier * intervalSec * 1000L;
                // if the last communication is older than the cutoff time
                //and last seen date can be '0' (unknown/not connected)
                if(lastRcvd < cutoffTimeMillis && (lastRcvd != 0) && (!communicator.ping())) {
                        Logger logger = Logger.getLogger(TimeoutConnectionThread.class.getName());
                        logger.log(Level.WARNING, "Commmunicator {0} timeout.", communicator.getID());
                        communicator.timeoutCommunicator();
                        cc.removeGeneralCommunicator(communicatorID);
                }
            }
            // A failed or interrupted sleep is logged, and the loop goes straight on to the next
            // pass.
            try {
                Thread.sleep(sleepTime);
            }
            catch(Exception ex) {
                Logger logger = Logger.getLogger(TimeoutConnectionThread.class.getName());
                logger.log(Level.SEVERE, "TimeoutConnectionThread encountered an error\n", ex);
            }
            }
        }
}
