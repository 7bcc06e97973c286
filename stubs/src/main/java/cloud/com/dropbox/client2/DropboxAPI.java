// Stands in for the Dropbox client library's API (com.dropbox.client2.DropboxAPI), which no registry serves: files live in the session's local folder.
package cloud.com.dropbox.client2;

import cloud.com.dropbox.client2.exception.DropboxServerException;
import cloud.com.dropbox.client2.session.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The calls on one account. Paths are absolute within the account ("/a/b"); the account is the
 * session's local folder.
 */
public class DropboxAPI<SESS_T extends Session> {

	/** 400: a bad request, 401: not linked, 403: already there, 404: not found. */
	static final int BAD_REQUEST = 400, UNAUTHORIZED = 401, FORBIDDEN = 403, NOT_FOUND = 404;

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/** A file or folder of the account. */
	public static class Entry {
		public long bytes;
		public String modified;
		public String path;
		public boolean isDir;
		public List<Entry> contents;

		/** The last part of the path. */
		public String fileName() {
			int at = path.lastIndexOf('/');
			return at < 0 ? path : path.substring(at + 1);
		}

		/** The path of the folder holding this entry, ending with "/"; "" for the root. */
		public String parentPath() {
			if (path.equals("/")) {
				return "";
			}
			return path.substring(0, path.lastIndexOf('/') + 1);
		}
	}

	/**
	 * The entry at path, with its children in contents when list is true and it is a folder.
	 * @param fileLimit at most this many children; 0 or less for no limit.
	 * @param hash, rev not used by the local folder.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
			throws DropboxServerException {
		File f = toFile(path);
		if (!f.exists()) {
			throw new DropboxServerException(NOT_FOUND, "Path '" + path + "' not found");
		}
		Entry e = toEntry(normalize(path), f);
		if (list && e.isDir) {
			e.contents = new ArrayList<Entry>();
			String[] names = f.list();
			if (names != null) {
				Arrays.sort(names);
				String prefix = e.path.endsWith("/") ? e.path : e.path + "/";
				for (String name : names) {
					if (fileLimit > 0 && e.contents.size() >= fileLimit) {
						break;
					}
					e.contents.add(toEntry(prefix + name, new File(f, name)));
				}
			}
		}
		return e;
	}

	/** Makes the folder at path; its parent must exist. */
	public Entry createFolder(String path) throws DropboxServerException {
		File f = toFile(path);
		if (f.exists()) {
			throw new DropboxServerException(FORBIDDEN, "A file or folder already exists at '" + path + "'");
		}
		if (!f.getParentFile().isDirectory()) {
			throw new DropboxServerException(NOT_FOUND, "Parent folder of '" + path + "' not found");
		}
		if (!f.mkdir()) {
			throw new DropboxServerException(BAD_REQUEST, "Unable to create '" + path + "'");
		}
		return toEntry(normalize(path), f);
	}

	/**
	 * Writes the file at path to os.
	 * @param rev, listener not used by the local folder.
	 */
	public Entry getFile(String path, String rev, OutputStream os, Object listener) throws DropboxServerException {
		File f = toFile(path);
		if (!f.isFile()) {
			throw new DropboxServerException(NOT_FOUND, "File '" + path + "' not found");
		}
		try {
			Files.copy(f.toPath(), os);
		} catch (IOException ex) {
			throw new DropboxServerException(BAD_REQUEST, "Unable to read '" + path + "': " + ex.getMessage());
		}
		return toEntry(normalize(path), f);
	}

	/**
	 * Stores the length bytes of is at path, replacing a file there; its folder must exist.
	 * @param listener not used by the local folder.
	 */
	public Entry putFileOverwrite(String path, InputStream is, long length, Object listener) throws DropboxServerException {
		File f = toFile(path);
		if (f.isDirectory() || !f.getParentFile().isDirectory()) {
			throw new DropboxServerException(NOT_FOUND, "Folder of '" + path + "' not found");
		}
		try {
			Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			throw new DropboxServerException(BAD_REQUEST, "Unable to write '" + path + "': " + ex.getMessage());
		}
		return toEntry(normalize(path), f);
	}

	private static String normalize(String path) {
		String p = path == null ? "" : path.replace('\\', '/').trim();
		if (!p.startsWith("/")) {
			p = "/" + p;
		}
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/** The local file of a path, refused when the account is not linked. */
	private File toFile(String path) throws DropboxServerException {
		if (!session.isLinked()) {
			throw new DropboxServerException(UNAUTHORIZED, "Account not linked");
		}
		File root = session.getRoot();
		root.mkdirs();
		return new File(root, normalize(path).substring(1));
	}

	private static Entry toEntry(String path, File f) {
		Entry e = new Entry();
		e.path = path;
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.modified = RESTUtility.formatDate(new Date(f.lastModified()));
		return e;
	}
}
