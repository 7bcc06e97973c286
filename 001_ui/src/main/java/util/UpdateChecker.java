/*
 * Reads one RSS update feed and compares the release it offers with the running release in
 * Constants. checkNow opens the feed with ten-second timeouts and parses it with XOM. It takes the
 * first item element in document order, copies its text children into fields and reads version,
 * build, url and md5 from its enclosure. isUpdated then compares those numbers with the running
 * ones. checkNow must run first: until it succeeds, isUpdated returns false and the getters return
 * 0, "" or null.
 */
package util;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;

import pipeline.Constants;

/**
 * Reads the update feed (an RSS "appcast") and tells whether it offers a newer version than the
 * running one. The newest item of the feed is used:
 * <pre>
 * &lt;rss&gt;&lt;channel&gt;&lt;item&gt;
 *   &lt;title&gt;...&lt;/title&gt; &lt;description&gt;...&lt;/description&gt; &lt;pubDate&gt;...&lt;/pubDate&gt;
 *   &lt;link&gt;download page&lt;/link&gt;
 *   &lt;enclosure url="..." version="6.1.0" build="2100" md5="..."/&gt;
 *   &lt;serverWarningTitle&gt;...&lt;/serverWarningTitle&gt; &lt;serverWarningContent&gt;...&lt;/serverWarningContent&gt;
 * &lt;/item&gt;&lt;/channel&gt;&lt;/rss&gt;
 * </pre>
 * Attributes may also carry a namespace prefix (sparkle:version). The system property
 * "pipeline.updateFeedURL", when set, replaces the feed's address, so a run can point it at a
 * local stand-in.
 */
public class UpdateChecker {

    private final URL appCast;

    private boolean checked;
    private int majorReleaseNumber;
    private int minorReleaseNumber;
    private int pointReleaseNumber;
    private int buildNumber;
    private String releaseDate = "";
    private String description = "";
    private String downloadLocation = "";
    private String serverWarningTitle = "";
    private String serverWarningContent = "";
    private UpdateFile updateFile;

    public UpdateChecker(URL appCast) {
        URL url = appCast;
        // The property wins only when it is non-blank and parses as a URL; a malformed value is
        // reported on stderr and the constructor's URL is kept.
        String override = System.getProperty("pipeline.updateFeedURL");
        if (override != null && override.trim().length() > 0) {
            try {
                url = new URL(override.trim());
            } catch (java.net.MalformedURLException ex) {
                System.err.println("Invalid pipeline.updateFeedURL: " + override);
            }
        }
        this.appCast = url;
    }

    /**
     * Reads the feed.
     * @throws Exception if the feed cannot be read or has no item
     */
    public void checkNow() throws Exception {
        URLConnection conn = appCast.openConnection();
        // Both limits are in milliseconds, so a feed that cannot be reached makes checkNow throw
        // instead of blocking its caller; connection and XML errors leave checkNow through its
        // throws clause.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        Document doc;
        try (InputStream in = conn.getInputStream()) {
            doc = new Builder().build(in);
        }
        // findFirst searches depth-first from the root by local name, so the item is found
        // whatever its nesting or namespace prefix.
        Element item = findFirst(doc.getRootElement(), "item");
        if (item == null) {
            throw new Exception("The update feed " + appCast + " has no item");
        }
        description = childText(item, "description");
        releaseDate = childText(item, "pubDate");
        downloadLocation = childText(item, "link");
        serverWarningTitle = childText(item, "serverWarningTitle");
        serverWarningContent = childText(item, "serverWarningContent");

        Element enclosure = findFirst(item, "enclosure");
        String version = "";
        if (enclosure != null) {
            version = attribute(enclosure, "version");
            // A missing or non-numeric build attribute becomes 0.
            buildNumber = parseInt(attribute(enclosure, "build"));
            String url = attribute(enclosure, "url");
            if (url.length() > 0) {
                updateFile = new UpdateFile(url, attribute(enclosure, "md5"));
            }
            // Without a link child, the enclosure's own url serves as the download location.
            if (downloadLocation.length() == 0) {
                downloadLocation = url;
            }
        }
        // A missing part becomes 0: "6.1" gives 6, 1, 0. A feed without an enclosure leaves
        // version "", which splits into one empty part and so gives 0.0.0.
        String[] parts = version.split("\\.");
        majorReleaseNumber = parts.length > 0 ? parseInt(parts[0]) : 0;
        minorReleaseNumber = parts.length > 1 ? parseInt(parts[1]) : 0;
        pointReleaseNumber = parts.length > 2 ? parseInt(parts[2]) : 0;
        if (updateFile != null) {
            // The stored version is always three numbers, so "6.1" is recorded as "6.1.0".
            updateFile.setVersion(majorReleaseNumber + "." + minorReleaseNumber + "." + pointReleaseNumber);
            updateFile.setBuild(buildNumber);
        }
        // This is set only after every field is read, so a check that throws before this point
        // leaves an unchecked instance reporting no update.
        checked = true;
    }

    /**
     * @return true if the feed offers a newer version, or the same version with a newer build
     */
    public boolean isUpdated() {
        if (!checked) {
            return false;
        }
        int[] offered = {majorReleaseNumber, minorReleaseNumber, pointReleaseNumber, buildNumber};
        int[] running = {Constants.majorReleaseNumber, Constants.minorReleaseNumber,
            Constants.pointReleaseNumber, Constants.buildNumber};
        // The first field that differs decides the result. Offered 6.1.0 build 2100 against
        // running 6.0.9 build 2500 gives true, because minor 1 > 0 and the build is never reached;
        // equal in all four fields gives false.
        for (int i = 0; i < offered.length; i++) {
            if (offered[i] != running[i]) {
                return offered[i] > running[i];
            }
        }
        return false;
    }

    private static Element findFirst(Element e, String localName) {
        if (e.getLocalName().equals(localName)) {
            return e;
        }
        Elements children = e.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            Element found = findFirst(children.get(i), localName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Only direct children are searched. getValue joins all text beneath the child, and the result
     * is trimmed; a missing child gives "".
     */
    private static String childText(Element e, String localName) {
        Elements children = e.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getLocalName().equals(localName)) {
                return children.get(i).getValue().trim();
            }
        }
        return "";
    }

    /**
     * Attributes are matched by local name only, so "version" and "sparkle:version" both match;
     * the first match in attribute order wins.
     */
    private static String attribute(Element e, String localName) {
        for (int i = 0; i < e.getAttributeCount(); i++) {
            if (e.getAttribute(i).getLocalName().equals(localName)) {
                return e.getAttribute(i).getValue().trim();
            }
        }
        return "";
    }

    /**
     * Surrounding blanks are dropped, so " 2100 " gives 2100. Empty or non-numeric text such as
     * "6b" gives 0.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    public int getMajorReleaseNumber() {
        return majorReleaseNumber;
    }

    public int getMinorReleaseNumber() {
        return minorReleaseNumber;
    }

    public int getPointReleaseNumber() {
        return pointReleaseNumber;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getDescription() {
        return description;
    }

    public String getDownloadLocation() {
        return downloadLocation;
    }

    public String getServerWarningTitle() {
        return serverWarningTitle;
    }

    public String getServerWarningContent() {
        return serverWarningContent;
    }

    /**
     * @return the package to download, or null when the feed names none
     */
    public UpdateFile getUpdateFile() {
        return updateFile;
    }
}
