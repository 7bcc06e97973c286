// Stands in for the Dropbox client library's token pair (com.dropbox.client2.session.AccessTokenPair), which no registry serves.
package cloud.com.dropbox.client2.session;

import java.io.Serializable;

/**
 * The key and secret that give access to one linked account.
 */
public class AccessTokenPair implements Serializable {
	static final long serialVersionUID = 1L;

	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
