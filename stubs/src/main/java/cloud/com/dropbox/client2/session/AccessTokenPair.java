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
		if (key == null || secret == null) {
			throw new IllegalArgumentException("key and secret must be non-null");
		}
		this.key = key;
		this.secret = secret;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AccessTokenPair && ((AccessTokenPair) o).key.equals(key)
			&& ((AccessTokenPair) o).secret.equals(secret);
	}

	@Override
	public int hashCode() {
		return key.hashCode() * 31 + secret.hashCode();
	}
}
