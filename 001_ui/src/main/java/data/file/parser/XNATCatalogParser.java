/*
 * Runs as a thread that first reads every catalog of the request into one list of entry URLs. It
 * then downloads the entries in order into the destination and sends a progress snapshot to the
 * forwarder after each file. Once the loop ends, a final response carrying the files and any error
 * is sent, unless the run was stopped. The forwarder's xnatFinished is called on every exit.
 * Credentials go only to the server named by the request's host.
 */
package data.file.parser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import server.util.ServerIDAXNATEventForwarder;

import util.xnat.XNATParsingRequest;

/**
 * Reads the XNAT catalogs of a request (GET &lt;host&gt;&lt;catalog&gt;?format=xml, an XNAT
 * catalog whose entries carry a URI relative to it) and fetches each entry's file into the
 * destination, reporting every file and any error as a ParseXNATCatalogResponse.
 */
public class XNATCatalogParser extends Thread {
	private static final Logger logger = Logger.getLogger(XNATCatalogParser.class.getName());

	private final XNATParsingRequest request;
	private final File destination;
	private final String username;
	private final ServerIDAXNATEventForwarder forwarder;
	/**
	 * This flag is volatile so that a call to setContinueToRun from another thread is seen by the
	 * download loop.
	 */
	private volatile boolean continueToRun = true;

	public XNATCatalogParser(XNATParsingRequest request, File destination, String username,
			ServerIDAXNATEventForwarder forwarder) {
		this.request = request;
		this.destination = destination;
		this.username = username;
		this.forwarder = forwarder;
		setName("XNATCatalogParser::" + username);
	}

	/** false stops the parser before its next file. */
	public void setContinueToRun(boolean b) {
		continueToRun = b;
	}

	@Override
	public void run() {
		ParseXNATCatalogResponse response = new ParseXNATCatalogResponse();
		try {
			String host = request.host.endsWith("/") ? request.host.substring(0, request.host.length() - 1) : request.host;
			List<URL> entries = new LinkedList<URL>();
			for (String catalog : request.catalogs) {
				URL catalogURL = new URL(host + (catalog.startsWith("/") ? catalog : "/" + catalog));
				entries.addAll(readCatalog(catalogURL));
			}
			// All catalogs are read before any download, so the total is known up front. A failing
			// catalog ends the run before any file is fetched.
			response.total = entries.size();
			for (URL entry : entries) {
				if (!continueToRun)
					return;
				File f = fetch(entry);
				response.files.add(f.getAbsolutePath());
				response.completed++;
				// Each event is a fresh copy, so files added later do not change an event already
				// sent. Its finished flag stays false.
				ParseXNATCatalogResponse progress = new ParseXNATCatalogResponse();
				progress.files.addAll(response.files);
				progress.completed = response.completed;
				progress.total = response.total;
				forwarder.sendXNATEvent(progress);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "XNAT request of " + username + " failed", ex);
			// The final response still lists the files fetched before the failure.
			response.error = "XNAT download failed: " + ex.getMessage();
		} finally {
			// A stopped run sends no final response, but the forwarder is still told the run has
			// finished.
			if (continueToRun) {
				response.finished = true;
				forwarder.sendXNATEvent(response);
			}
			forwarder.xnatFinished();
		}
	}

	/** The entry URLs of a catalog, resolved against it. */
	private List<URL> readCatalog(URL catalogURL) throws Exception {
		// The query is joined with "?" or "&" as needed: ".../c" becomes ".../c?format=xml", and
		// ".../c?a=1" becomes ".../c?a=1&format=xml".
		URL url = new URL(catalogURL + (catalogURL.getQuery() == null ? "?" : "&") + "format=xml");
		HttpURLConnection conn = open(url);
		List<URL> entries = new LinkedList<URL>();
		try (InputStream in = conn.getInputStream()) {
			Document doc = new Builder().build(in);
			// The trailing slash makes a relative URI resolve inside the catalog. Base "h/c/" with
			// "a.nii" gives "h/c/a.nii", while base "h/c" would give "h/a.nii".
			String base = catalogURL.toString().endsWith("/") ? catalogURL.toString() : catalogURL + "/";
			collectEntries(doc.getRootElement(), new URL(base), entries);
		} finally {
			conn.disconnect();
		}
		return entries;
	}

	private static void collectEntries(Element e, URL base, List<URL> entries) throws IOException {
		String uri = e.getAttributeValue("URI");
		// Entry elements are collected at any depth, in document order, and duplicates are kept.
		// An absolute URI replaces the base.
		if (e.getLocalName().equals("entry") && uri != null && !uri.isEmpty())
			entries.add(new URL(base, uri));
		Elements children = e.getChildElements();
		for (int i = 0; i < children.size(); i++)
			collectEntries(children.get(i), base, entries);
	}

	private static boolean sameServer(URL a, URL b) {
		int pa = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
		int pb = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
		return a.getProtocol().equalsIgnoreCase(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost()) && pa == pb;
	}

	private File fetch(URL entry) throws IOException {
		String path = entry.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		// The name is taken after the last '/', so it holds no slash. An empty name, "." or ".."
		// becomes "entry", which keeps the file inside the destination.
		if (name.isEmpty() || name.equals("..") || name.equals("."))
			name = "entry";
		if (!destination.isDirectory() && !destination.mkdirs())
			throw new IOException("Unable to create directory " + destination);
		File f = new File(destination, name);
		// An existing file is never overwritten: a.nii, then 1_a.nii, then 2_a.nii, and so on.
		for (int i = 1; f.exists(); i++)
			f = new File(destination, i + "_" + name);
		// open checks the status first, so a non-200 answer throws before the output file is
		// created.
		HttpURLConnection conn = open(entry);
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(f)) {
			in.transferTo(out);
		} finally {
			conn.disconnect();
		}
		return f;
	}

	private HttpURLConnection open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// the credentials go only to the request's XNAT server, not to an entry on another host
		if (sameServer(new URL(request.host), url)) {
			String s = (request.username == null ? "" : request.username) + ":" + (request.password == null ? "" : request.password);
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)));
		}
		// The timeouts are 30 s to connect and 60 s between reads. They are set before
		// getResponseCode, which sends the request.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(60000);
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			// The connection is closed here because the caller never receives it when the status
			// is not 200.
			conn.disconnect();
			throw new IOException("XNAT answered " + code + " for " + url.getPath());
		}
		return conn;
	}
}
