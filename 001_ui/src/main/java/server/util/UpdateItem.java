/*
 * Value object for one available software update that can be serialized and sorted. Equality and
 * hashing use only name and version, and compareTo orders by name, then version, with nulls first.
 * Only name and version survive the XML round trip through toXML and fromXML; the other fields
 * come back null.
 */
package server.util;

import java.io.Serializable;

import org.jdom.Element;

/*
 * holds information about an available software update
 */
public class UpdateItem implements Serializable, Comparable<UpdateItem> {

  public String name;
  public String version;
  public String releaseDate;
  public String size;
  public String description;
  public String URL;
  public String serverWarningContent;
  public String serverWarningTitle;
  // value to return when compare returns value of "equal"
  private static final int EQUAL = 0;
  // make sure the serializable doesn't change
  public static final long serialVersionUID = 1l;

    /**
     * Neither constructor sets the server warning fields, so they stay null until assigned
     * directly.
     */
    public UpdateItem(String name, String version, String size, String releaseDate, String description, String URL) {
        super();
        this.name = name;
        this.version = version;
        this.releaseDate = releaseDate;
        this.size = size;
        this.description = description;
        this.URL = URL;
    }

    public UpdateItem(String name, String version)
    {
      this.name = name;
      this.version = version;
      this.releaseDate = null;
      this.size = null;
      this.description = null;
      this.URL = null;
    }


  @Override
  public int compareTo(UpdateItem aThat) {
    if (this == aThat) {
      return EQUAL;
    }
    if (this.equals(aThat)) {
      return EQUAL;
    }

    int comparison = compareNullable(name, aThat.name);

    if (comparison != EQUAL) {
      return comparison;
    }

    comparison = compareNullable(version, aThat.version);

    if (comparison != EQUAL) {
      return comparison;
    }

    comparison = releaseDate.compareTo(aThat.releaseDate);

    if (comparison != EQUAL) {
      return comparison;
    }

    comparison = size.compareTo(aThat.size);

    if (comparison != EQUAL) {
      return comparison;
    }

    comparison = description.compareTo(aThat.description);

    if (comparison != EQUAL) {
      return comparison;
    }

    return EQUAL;
  }

  /**
   * Puts null before any value; e.g. (null, "1.0") gives -1, ("1.0", null) gives 1, two nulls give
   * 0, and otherwise String.compareTo decides.
   */
  private static int compareNullable(String a, String b) {
    if (a == null) {
      return (b == null) ? EQUAL : -1;
    }
    if (b == null) {
      return 1;
    }
    return a.compareTo(b);
  }

  public Element toXML() {
    Element itemElement = new Element("updateItem");
    // A null or empty name or version gets no attribute, so fromXML reads it back as null; an
    // empty string therefore does not come back as an equal item.
    if(this.name!=null && this.name.length()>0)  itemElement.setAttribute("name",this.name);
    if(this.version!=null && this.version.length()>0) itemElement.setAttribute("version",this.version);
    return itemElement;
  }

  /**
   * Missing attributes give null fields, and release date, size, description and URL are always
   * null in the result.
   */
  public static UpdateItem fromXML(Element e) {
    String name = e.getAttributeValue("name");
    String version = e.getAttributeValue("version");
    UpdateItem ui= new UpdateItem(name,version);
    return ui;
  }

     @Override
    public boolean equals(Object o) {
        if(o instanceof UpdateItem) {
            UpdateItem that = (UpdateItem)o;
            return (this.name == null ? that.name == null : this.name.equals(that.name))
                && (this.version == null ? that.version == null : this.version.equals(that.version));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adds the hash codes of whichever of name and version are non-null, which agrees with
        // equals; both null gives 0.
        int hash = 0;
        hash = (name==null)?hash:hash+name.hashCode();
		hash = (version==null)?hash:hash+version.hashCode();
        return hash;
    }
}
