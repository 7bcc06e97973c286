/*
 * The run loop renews at once, then every RENEW_INTERVAL_MS, while lastActivityTime, which other
 * threads advance through updateLastActivityTime, is within IDLE_LIMIT_MS. A refused login ends
 * the thread. Other I/O failures are logged and retried next round. However the loop ends, the
 * thread removes itself from the server manager.
 */
package server.util;

import cloud.CloudKeyRenewMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import server.ServerManager;

/**
 * Keeps a user's XNAT session alive: asks the host for a session (POST &lt;host&gt;/data/JSESSION)
 * every RENEW_INTERVAL_MS while the user is active, and ends after IDLE_LIMIT_MS without activity
 * or when the host refuses the login.
 */
public class ServerXNATRenewThread extends Thread {
	private static final Logger logger = Logger.getLogger(ServerXNATRenewThread.class.getName());
	static final long RENEW_INTERVAL_MS = 10L * 60 * 1000;
	static final long IDLE_LIMIT_MS = 60L * 60 * 1000;

	private final CloudKeyRenewMessage renewMessage;
	private final String systemUser;
	private final ServerManager serverManager;
	/**
	 * Volatile, because other threads write it and the loop reads it.
	 */
	private volatile long lastActivityTime;

	public ServerXNATRenewThread(CloudKeyRenewMessage renewMessage, String systemUser, ServerManager serverManager) {
		this.renewMessage = renewMessage;
		this.systemUser = systemUser;
		this.serverManager = serverManager;
		this.lastActivityTime = System.currentTimeMillis();
		setName("ServerXNATRenewThread::" + systemUser);
		setDaemon(true);
	}

	public void updateLastActivityTime() {
		lastActivityTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		try {
			// Idleness is checked only between sleeps, so after the last activity the thread can
			// run up to about 70 minutes: one hour plus one interval.
			while (System.currentTimeMillis() - lastActivityTime < IDLE_LIMIT_MS) {
				try {
					renew(renewMessage);
				} catch (SecurityException ex) {
					logger.log(Level.INFO, "XNAT refused the login of {0}: {1}", new Object[]{systemUser, ex.getMessage()});
					// The finally block still runs after this return.
					return;
				} catch (IOException ex) {
					logger.log(Level.WARNING, "Unable to renew the XNAT session of " + systemUser, ex);
				}
				Thread.sleep(RENEW_INTERVAL_MS);
			}
		} catch (InterruptedException ex) {
			// replaced or stopped
		} finally {
			if (serverManager != null)
				serverManager.removeXnatRenewerThread(renewMessage);
		}
	}

	/**
	 * Opens a session on the host with the message's login.
	 * @return the session id
	 * @throws SecurityException when the host refuses the login
	 */
	static String renew(CloudKeyRenewMessage m) throws IOException {
		// One trailing slash is dropped so the path is not joined with a double slash.
		String host = m.host.endsWith("/") ? m.host.substring(0, m.host.length() - 1) : m.host;
		HttpURLConnection conn = (HttpURLConnection) new URL(host + "/data/JSESSION").openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Authorization", basicAuth(m.username, m.password));
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		try {
			int code = conn.getResponseCode();
			// A 401 or 403 means the login is refused. SecurityException is unchecked and is
			// caught apart from IOException, which would only be retried.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
				throw new SecurityException("XNAT answered " + code);
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("XNAT answered " + code);
			try (InputStream in = conn.getInputStream()) {
				// The response body, trimmed, is taken as the session id.
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} finally {
			conn.disconnect();
		}
	}

	static String basicAuth(String user, String password) {
		// A null user or password counts as empty: user "a" with a null password encodes "a:",
		// giving "Basic YTo=".
		String s = (user == null ? "" : user) + ":" + (password == null ? "" : password);
		return "Basic " + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
