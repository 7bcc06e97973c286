package server.util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Userdata;

/**
 * Checks the server tools feed (an appcast: one item per tool, titled with the tool's package
 * name, its enclosure giving version, url and length) against the packages installed on this
 * server. The setting pipeline.serverToolsFeedURL (a system property) replaces the feed's URL.
 */
public class ServerToolUpdateChecker {

	/** The setting that replaces the feed URL, so a run can point it at a local stand-in. */
	public static final String FEED_PROPERTY = "pipeline.serverToolsFeedURL";

	private final URL feed;

	public ServerToolUpdateChecker(URL feed) {
		URL url = feed;
		String override = System.getProperty(FEED_PROPERTY);
		if (override != null && override.trim().length() > 0) {
			try {
				url = new URL(override.trim());
			} catch (java.net.MalformedURLException ex) {
				System.err.println("Invalid " + FEED_PROPERTY + ": " + override);
			}
		}
		this.feed = url;
	}

	/**
	 * @return an item for each installed package whose tool the feed offers in a newer version
	 * @throws Exception if the feed cannot be read
	 */
	public List<UpdateItem> checkNow() throws Exception {
		URLConnection conn = feed.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		Document doc;
		try (InputStream in = conn.getInputStream()) {
			doc = new Builder().build(in);
		}
		List<Element> items = new LinkedList<Element>();
		findAll(doc.getRootElement(), "item", items);

		List<UpdateItem> updates = new LinkedList<UpdateItem>();
		List<data.Package> packages = Userdata.getUserdata().getPackages("localhost");
		if (packages == null)
			return updates;
		for (Element item : items) {
			String name = childText(item, "title");
			Element enclosure = child(item, "enclosure");
			if (name.isEmpty() || enclosure == null)
				continue;
			String version = value(enclosure.getAttributeValue("version"));
			String url = value(enclosure.getAttributeValue("url"));
			for (data.Package p : packages) {
				if (p.getName() != null && p.getName().equalsIgnoreCase(name)
						&& compareVersions(version, p.getVersion()) > 0) {
					long bytes = 0;
					try {
						bytes = Long.parseLong(value(enclosure.getAttributeValue("length")));
					} catch (NumberFormatException ex) {
						// size unknown
					}
					updates.add(new UpdateItem(p.getName(), version, (bytes / 1048576) + " MB",
						childText(item, "pubDate"), childText(item, "description"), url));
					break;
				}
			}
		}
		return updates;
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	static int compareVersions(String a, String b) {
		String[] pa = value(a).split("[.\\-_]");
		String[] pb = value(b).split("[.\\-_]");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException ex) {
				c = x.compareTo(y);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static String value(String s) {
		return s == null ? "" : s.trim();
	}

	private static void findAll(Element e, String localName, List<Element> found) {
		if (e.getLocalName().equals(localName))
			found.add(e);
		Elements children = e.getChildElements();
		for (int i = 0; i < children.size(); i++)
			findAll(children.get(i), localName, found);
	}

	private static Element child(Element e, String localName) {
		Elements children = e.getChildElements();
		for (int i = 0; i < children.size(); i++)
			if (children.get(i).getLocalName().equals(localName))
				return children.get(i);
		return null;
	}

	private static String childText(Element e, String localName) {
		Element c = child(e, localName);
		return c == null ? "" : c.getValue().trim();
	}
}
