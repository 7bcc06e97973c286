package cloud.com.dropbox;

import cloud.AccessToken;
import cloud.CloudStorage;
import cloud.com.dropbox.client2.DropboxAPI;
import cloud.com.dropbox.client2.session.AccessTokenPair;
import cloud.com.dropbox.client2.session.AppKeyPair;
import cloud.com.dropbox.client2.session.Session;
import cloud.com.dropbox.client2.session.WebAuthSession;

import entity.dao.CloudDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
		return getAPI(CloudDAO.getToken(CloudStorage.Vendor.DROPBOX));
	}

	/** The API on the account of the token, or null for none. */
	private static DropboxAPI<WebAuthSession> getAPI(AccessToken token) {
		if (token == null || token.accessKey == null || token.accessKey.isEmpty())
			return null;
		WebAuthSession session = new WebAuthSession(new AppKeyPair(Constants.DROPBOX_APP_KEY, Constants.DROPBOX_APP_SECRET), Session.AccessType.APP_FOLDER);
		session.setAccessTokenPair(new AccessTokenPair(token.accessKey, token.accessSecret));
		return new DropboxAPI<WebAuthSession>(session);
	}

	/** Copies the account's file at path into the local file. */
	public static void download(AccessToken token, String path, File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			getAPI(token).getFile(path, null, out, null);
		}
	}

	/** Copies the local file to path in the account, replacing a file there. */
	public static void upload(AccessToken token, File file, String path) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			getAPI(token).putFileOverwrite(path, in, file.length(), null);
		}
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
