// Stands in for the LISA web client library (edu.ucla.loni.lisa.web.client), which no registry serves: a plain HTTP(S) download client.
package edu.ucla.loni.lisa.web.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks files out of a LISA server. Each file is fetched with
 * GET &lt;lisaUrl&gt;?fileId=&lt;id&gt;&amp;authorKey=&lt;key&gt;; the body is the file, named by the
 * Content-Disposition filename or else by its id.
 */
public class LISAWebClient {

	/** Attempts made for one file before the check-out fails. */
	private static final int MAX_TRIES = 3;

	private final String _lisaUrl;
	private LISAWebClientListener _listener;
	private volatile boolean _stopCheckOut;
	private volatile HttpURLConnection _current;

	public LISAWebClient(String lisaUrl) {
		_lisaUrl = lisaUrl;
	}

	public void setListener(LISAWebClientListener listener) {
		_listener = listener;
	}

	/**
	 * Downloads the files into directory.
	 *
	 * @return  The paths of the files written, in the order of the ids; fewer when stopped.
	 * @throws IOException  When a file cannot be had after the retries.
	 */
	public String[] checkOut(long[] fileIds, long authorKey, String directory) throws IOException {
		_stopCheckOut = false;
		File dir = new File(directory);
		List<String> written = new ArrayList<String>();
		for (int i = 0; i < fileIds.length && !_stopCheckOut; i++) {
			File file = null;
			for (int attempt = 1; file == null; attempt++) {
				try {
					file = _fetch(fileIds[i], authorKey, dir, i, fileIds.length);
				} catch (IOException e) {
					if (_stopCheckOut) {
						break;
					}
					if (attempt >= MAX_TRIES) {
						throw e;
					}
					if (_listener != null) {
						_listener.fileRetry(attempt, MAX_TRIES - 1);
					}
				}
			}
			if (file == null) {
				break;
			}
			written.add(file.getAbsolutePath());
			if (_listener != null) {
				_listener.fileCheckOutEnded(file, i + 1, fileIds.length);
			}
		}
		return written.toArray(new String[0]);
	}

	/**
	 * Stops the check-out in progress; the file being written is left out of the result.
	 */
	public void stopCheckOut() {
		_stopCheckOut = true;
		HttpURLConnection conn = _current;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private File _fetch(long fileId, long authorKey, File dir, int completed, int total)
			throws IOException {
		String delim = _lisaUrl.indexOf('?') < 0 ? "?" : "&";
		URL url = new URL(_lisaUrl + delim + "fileId=" + fileId + "&authorKey="
				+ URLEncoder.encode(String.valueOf(authorKey), "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		_current = conn;
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("LISA server answered " + code + " for file " + fileId);
			}
			File file = new File(dir, _fileName(conn.getHeaderField("Content-Disposition"), fileId));
			long size = conn.getContentLengthLong();
			if (_listener != null) {
				_listener.fileCheckOutStarted(file, completed, total);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					if (_stopCheckOut) {
						throw new IOException("Check-out stopped.");
					}
					out.write(buffer, 0, n);
					done += n;
					if (_listener != null) {
						_listener.fileBytesCheckedOut(file, done, size);
					}
				}
			} catch (IOException e) {
				out.close();
				file.delete();
				throw e;
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			_current = null;
			conn.disconnect();
		}
	}

	/** The name from a Content-Disposition header, stripped of any path; else the id. */
	private static String _fileName(String disposition, long fileId) {
		if (disposition != null) {
			int at = disposition.toLowerCase().indexOf("filename=");
			if (at >= 0) {
				String name = disposition.substring(at + 9).trim();
				int end = name.indexOf(';');
				if (end >= 0) {
					name = name.substring(0, end).trim();
				}
				if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) {
					name = name.substring(1, name.length() - 1);
				}
				name = new File(name.replace('\\', '/')).getName();
				if (name.length() > 0 && !name.equals("..") && !name.equals(".")) {
					return name;
				}
			}
		}
		return String.valueOf(fileId);
	}

}
