/*
 * Per-user daemon thread that logs in to IDA through a collection broker. It renews the
 * authorization key at once, then every ten minutes, as long as updateLastActivityTime was called
 * within the last hour. It ends on that idle limit, on a refused password, or on interrupt. In
 * each case it removes itself from the server manager's renewers for the user.
 */
package server.util;

import edu.ucla.loni.ida.satellite.client.BadPasswordException;
import edu.ucla.loni.ida.satellite.client.IdaCollectionBroker;

import java.util.logging.Level;
import java.util.logging.Logger;

import server.ServerManager;

import util.ida.IDACollectionBrokerFactory;

/**
 * Keeps a user's IDA login alive: asks the Satellite service for a new authorization key every
 * RENEW_INTERVAL_MS while the user is active, and ends after IDLE_LIMIT_MS without activity or
 * when the password is refused.
 */
public class ServerIDARenewThread extends Thread {
	private static final Logger logger = Logger.getLogger(ServerIDARenewThread.class.getName());
	static final long RENEW_INTERVAL_MS = 10L * 60 * 1000;
	static final long IDLE_LIMIT_MS = 60L * 60 * 1000;

	private final String idaUseremail;
	private final String idaPassword;
	private final String user;
	private final ServerManager serverManager;
	/**
	 * Volatile because other threads record activity while this thread reads it in the loop
	 * condition.
	 */
	private volatile long lastActivityTime;

	public ServerIDARenewThread(String idaUseremail, String idaPassword, String user, ServerManager serverManager) {
		this.idaUseremail = idaUseremail;
		this.idaPassword = idaPassword;
		this.user = user;
		this.serverManager = serverManager;
		this.lastActivityTime = System.currentTimeMillis();
		setName("ServerIDARenewThread::" + user);
		setDaemon(true);
	}

	public void updateLastActivityTime() {
		lastActivityTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		IdaCollectionBroker broker = IDACollectionBrokerFactory.getIDACollectionBroker(idaUseremail, idaPassword);
		try {
			// The idle check comes before each renewal. With no activity after start, keys are
			// fetched at 0, 10, 20, 30, 40 and 50 minutes, and the loop ends after the sixth
			// sleep.
			while (System.currentTimeMillis() - lastActivityTime < IDLE_LIMIT_MS) {
				try {
					broker.getAuthorizationKey();
				} catch (BadPasswordException ex) {
					logger.log(Level.INFO, "IDA refused the login of {0}: {1}", new Object[]{user, ex.getMessage()});
					return;
				} catch (Exception ex) {
					// Other failures are only logged; the loop sleeps and tries again.
					logger.log(Level.WARNING, "Unable to renew the IDA key of " + user, ex);
				}
				Thread.sleep(RENEW_INTERVAL_MS);
			}
		} catch (InterruptedException ex) {
			// replaced or stopped
		} finally {
			if (serverManager != null)
				serverManager.removeIdaRenewerThread(user);
		}
	}
}
