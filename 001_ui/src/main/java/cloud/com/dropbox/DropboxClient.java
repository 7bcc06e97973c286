package cloud.com.dropbox;

import cloud.AccessToken;
import cloud.CloudStorage;
import cloud.com.dropbox.client2.DropboxAPI;
import cloud.com.dropbox.client2.session.AccessTokenPair;
import cloud.com.dropbox.client2.session.AppKeyPair;
import cloud.com.dropbox.client2.session.Session;
import cloud.com.dropbox.client2.session.WebAuthSession;

import entity.dao.CloudDAO;

import java.util.LinkedList;
import java.util.List;

import pipeline.Constants;

/**
 * The project's Dropbox calls for the stored account.
 */
public class DropboxClient {

	/** Whether a Dropbox account is linked in this client. */
	public static boolean isLinked = false;

	/** The API on the stored account, or null when none is stored. */
	private static DropboxAPI<WebAuthSession> getAPI() throws Exception {
		AccessToken token = CloudDAO.getToken(CloudStorage.Vendor.DROPBOX);
		if (token == null || token.accessKey == null || token.accessKey.isEmpty())
			return null;
		WebAuthSession session = new WebAuthSession(new AppKeyPair(Constants.DROPBOX_APP_KEY, Constants.DROPBOX_APP_SECRET), Session.AccessType.APP_FOLDER);
		session.setAccessTokenPair(new AccessTokenPair(token.accessKey, token.accessSecret));
		return new DropboxAPI<WebAuthSession>(session);
	}

	/** Whether the stored account can still be reached. */
	public static boolean refreshTokenLocal() {
		try {
			DropboxAPI<WebAuthSession> api = getAPI();
			if (api == null)
				return false;
			api.metadata("/", 1, null, false, null);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** The references ("dropbox:path") that name nothing in the stored account. */
	public static List<String> getInvalidFiles(List<String> vendorPaths) {
		List<String> invalid = new LinkedList<String>();
		if (vendorPaths.isEmpty())
			return invalid;
		DropboxAPI<WebAuthSession> api = null;
		try {
			api = getAPI();
		} catch (Exception ex) {
			api = null;
		}
		for (String vendorPath : vendorPaths) {
			try {
				api.metadata(vendorPath.substring(vendorPath.indexOf(':') + 1), 1, null, false, null);
			} catch (Exception ex) {
				invalid.add(vendorPath);
			}
		}
		return invalid;
	}
}
