package data;

/**
 * A value read from a parameter's metadata file by an XPath expression and put on the command
 * line in front of or after the parameter, with an optional prefix.
 */
public class MetadataElement {

    public enum Location { FRONT, END }

    public MetadataElement(String xpath, Location location, String prefix, boolean spaceAfterPrefix) {
        this.xpath = xpath == null ? "" : xpath;
        this.location = location == null ? Location.END : location;
        this.prefix = prefix == null ? "" : prefix;
        this.spaceAfterPrefix = spaceAfterPrefix;
    }

    public String getXPath() {
        return xpath;
    }

    public Location getLocation() {
        return location;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean spaceAfterPrefix() {
        return spaceAfterPrefix;
    }

    private String xpath;
    private Location location;
    private String prefix;
    private boolean spaceAfterPrefix;
}
