// Stands in for the Dropbox client library's session (com.dropbox.client2.session.Session), which no registry serves: the account lives in a local folder.
package cloud.com.dropbox.client2.session;

import java.io.File;

/**
 * A session with one account. This replacement keeps the account's files in the local folder that
 * the system property {@value #FOLDER_PROPERTY} names (default ~/.pipeline/dropbox).
 */
public abstract class Session {

	/** The setting that names the local folder holding the account's files. */
	public static final String FOLDER_PROPERTY = "pipeline.dropbox.folder";

	/** How much of the account the application reaches. */
	public enum AccessType {
		/** Only the application's own folder. */
		APP_FOLDER
	}

	private AccessTokenPair accessTokenPair;

	protected Session(AppKeyPair appKeyPair, AccessType accessType) {
	}

	public AccessTokenPair getAccessTokenPair() { return accessTokenPair; }

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) { this.accessTokenPair = accessTokenPair; }

	public boolean isLinked() { return accessTokenPair != null; }

	/** The application's folder within the account. */
	public static final String APP_FOLDER_PATH = "Apps" + File.separator + "Pipeline";

	/**
	 * The local folder of the application: its folder within the setting's folder.
	 */
	public File getRoot() {
		String base = System.getProperty(FOLDER_PROPERTY);
		if (base == null || base.trim().isEmpty()) {
			base = System.getProperty("user.home") + File.separator + ".pipeline" + File.separator + "dropbox";
		}
		return new File(base, APP_FOLDER_PATH);
	}
}
