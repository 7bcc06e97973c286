// Stands in for the Dropbox client library's web authentication session (com.dropbox.client2.session.WebAuthSession), which no registry serves.
package cloud.com.dropbox.client2.session;

import java.io.File;
import java.util.UUID;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Links an account through a page the user opens. Here the page is the local folder of the
 * account, and the access token is granted once that folder exists.
 */
public class WebAuthSession extends Session {

	/** Milliseconds a request may wait. */
	private static final int TIMEOUT_MS = 30000;

	/** What the user opens to allow access, and the pair to trade for an access token. */
	public static final class WebAuthInfo {
		public final String url;
		public final AccessTokenPair requestTokenPair;

		WebAuthInfo(String url, AccessTokenPair requestTokenPair) {
			this.url = url;
			this.requestTokenPair = requestTokenPair;
		}
	}

	public WebAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
		super(appKeyPair, accessType);
	}

	/**
	 * Makes the account's folder and gives its URL with a new request token pair.
	 * @param callbackUrl where the page would send the user afterwards; kept in the URL.
	 */
	public WebAuthInfo getAuthInfo(String callbackUrl) {
		File root = getRoot();
		root.mkdirs();
		String url = root.toURI().toString();
		AccessTokenPair request = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		return new WebAuthInfo(url, request);
	}

	/**
	 * Trades the request token pair for an access token, which is then this session's.
	 * @return the account's user id (the folder's name).
	 */
	public String retrieveWebAccessToken(AccessTokenPair requestTokenPair) {
		if (requestTokenPair == null) {
			throw new IllegalArgumentException("No request token pair.");
		}
		File root = getRoot();
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IllegalStateException("The account folder " + root + " cannot be made.");
		}
		setAccessTokenPair(new AccessTokenPair(requestTokenPair.key, requestTokenPair.secret));
		return root.getName();
	}

	/**
	 * Sets the time a request made for this session may wait.
	 */
	public void setRequestTimeout(HttpRequestBase request) {
		request.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
			.setSocketTimeout(TIMEOUT_MS).build());
	}
}
