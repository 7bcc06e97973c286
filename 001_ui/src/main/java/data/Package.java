/*
 * Holds one server package's name, version, location, environment variables and files to source,
 * and converts it to and from XML with XOM or JDOM. The constructor copies the given map and list
 * into its own, and the getters hand out copies, so outside changes never reach the stored state.
 * toXML_XOM writes only the three attributes clients see, while toXML_XOM_Complete extends that
 * element with variable and source children. Both readers return null when the name attribute is
 * missing, and the three comparators order packages by one field, ignoring case.
 */
package data;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.Node;

/**
 * A software package installed on a server: its name and version, the directory it is installed
 * in, the environment variables its programs need and the files to source before running them.
 * Stored as
 * {@code <package name="" version="" location=""><variable name="">value</variable><source>file</source></package>}.
 */
public class Package {

    /**
     * Never meets a null name, because the constructor turns a null into "".
     */
    public static final Comparator<Package> NAME_SORT = new Comparator<Package>() {
        public int compare(Package a, Package b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    public static final Comparator<Package> VERSION_SORT = new Comparator<Package>() {
        public int compare(Package a, Package b) {
            return a.getVersion().compareToIgnoreCase(b.getVersion());
        }
    };

    public static final Comparator<Package> LOCATION_SORT = new Comparator<Package>() {
        public int compare(Package a, Package b) {
            return a.getLocation().compareToIgnoreCase(b.getLocation());
        }
    };

    /**
     * Null strings become "" and null collections become empty ones; the LinkedHashMap keeps
     * variables in the order given, which is the order they are written back out.
     */
    public Package(String name, String version, String location, Map<String, String> variables, List<String> sources) {
        this.name = name == null ? "" : name;
        this.version = version == null ? "" : version;
        this.location = location == null ? "" : location;
        this.variables = new LinkedHashMap<String, String>();
        if (variables != null) {
            this.variables.putAll(variables);
        }
        this.sources = new LinkedList<String>();
        if (sources != null) {
            this.sources.addAll(sources);
        }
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

    /**
     * A copy, so editing the returned map leaves the package unchanged.
     */
    public Map<String, String> getVariables() {
        return new LinkedHashMap<String, String>(variables);
    }

    public List<String> getSources() {
        return new LinkedList<String>(sources);
    }

    /**
     * The package as the clients see it: name, version and location.
     */
    public Node toXML_XOM() {
        Element e = new Element("package");
        e.addAttribute(new Attribute("name", name));
        e.addAttribute(new Attribute("version", version));
        e.addAttribute(new Attribute("location", location));
        return e;
    }

    /**
     * The whole package, with its variables and sources.
     */
    public Node toXML_XOM_Complete() {
        // The cast holds because toXML_XOM always builds an Element, so variables and sources are
        // added as children after the three attributes.
        Element e = (Element) toXML_XOM();
        for (Map.Entry<String, String> v : variables.entrySet()) {
            Element ve = new Element("variable");
            ve.addAttribute(new Attribute("name", v.getKey()));
            // The value goes in as text, e.g. name "A" with value "1" gives a variable element
            // with attribute name="A" and text 1.
            ve.appendChild(v.getValue());
            e.appendChild(ve);
        }
        for (String s : sources) {
            Element se = new Element("source");
            se.appendChild(s);
            e.appendChild(se);
        }
        return e;
    }

    /**
     * Reads a package element; null when it has no name.
     */
    public static Package fromXML_XOM(Element e) {
        String name = e.getAttributeValue("name");
        if (name == null) {
            return null;
        }
        Map<String, String> vars = new LinkedHashMap<String, String>();
        Elements ves = e.getChildElements("variable");
        for (int i = 0; i < ves.size(); i++) {
            // A repeated name overwrites the earlier value but keeps the earlier position in the
            // map; a variable without a name attribute is stored under a null key.
            vars.put(ves.get(i).getAttributeValue("name"), ves.get(i).getValue());
        }
        List<String> srcs = new LinkedList<String>();
        Elements ses = e.getChildElements("source");
        for (int i = 0; i < ses.size(); i++) {
            srcs.add(ses.get(i).getValue());
        }
        // A missing version or location arrives as null and is stored as "".
        return new Package(name, e.getAttributeValue("version"), e.getAttributeValue("location"), vars, srcs);
    }

    /**
     * Reads a package element parsed with JDOM; null when it has no name.
     */
    @SuppressWarnings("unchecked")
    public static Package fromXML(org.jdom.Element e) {
        String name = e.getAttributeValue("name");
        if (name == null) {
            return null;
        }
        Map<String, String> vars = new LinkedHashMap<String, String>();
        for (org.jdom.Element ve : (List<org.jdom.Element>) e.getChildren("variable")) {
            // JDOM getText returns only the element's own text, whereas XOM getValue in
            // fromXML_XOM also includes the text of nested elements.
            vars.put(ve.getAttributeValue("name"), ve.getText());
        }
        List<String> srcs = new LinkedList<String>();
        for (org.jdom.Element se : (List<org.jdom.Element>) e.getChildren("source")) {
            srcs.add(se.getText());
        }
        return new Package(name, e.getAttributeValue("version"), e.getAttributeValue("location"), vars, srcs);
    }

    @Override
    public String toString() {
        return name + " " + version;
    }

    private String name;
    private String version;
    private String location;
    private Map<String, String> variables;
    private List<String> sources;
}
