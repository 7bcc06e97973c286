// Stands in for the Dropbox client library's application key pair (com.dropbox.client2.session.AppKeyPair), which no registry serves.
package cloud.com.dropbox.client2.session;

/**
 * The key and secret of the application.
 */
public class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
