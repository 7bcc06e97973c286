package data;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Node;

/**
 * A program installed on a server under a known name and version, at a location. Stored as
 * {@code <executable name="" version="" location=""/>}.
 */
public class Executable {

    public Executable(String name, String version, String location) {
        this.name = name == null ? "" : name;
        this.version = version == null ? "" : version;
        this.location = location == null ? "" : location;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getLocation() {
        return location;
    }

    public Node toXML_XOM() {
        Element e = new Element("executable");
        e.addAttribute(new Attribute("name", name));
        e.addAttribute(new Attribute("version", version));
        e.addAttribute(new Attribute("location", location));
        return e;
    }

    /**
     * Reads an executable element; null when it has no name.
     */
    public static Executable fromXML_XOM(Element e) {
        if (e.getAttributeValue("name") == null) {
            return null;
        }
        return new Executable(e.getAttributeValue("name"), e.getAttributeValue("version"), e.getAttributeValue("location"));
    }

    /**
     * Reads an executable element parsed with JDOM; null when it has no name.
     */
    public static Executable fromXML(org.jdom.Element e) {
        if (e.getAttributeValue("name") == null) {
            return null;
        }
        return new Executable(e.getAttributeValue("name"), e.getAttributeValue("version"), e.getAttributeValue("location"));
    }

    @Override
    public String toString() {
        return name + " " + version;
    }

    private String name;
    private String version;
    private String location;
}
