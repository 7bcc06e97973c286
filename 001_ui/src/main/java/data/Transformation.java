package data;

/**
 * One step of the file-name transformation that derives an output file name from the
 * parameter's base: append or prepend a text, subtract a text from the end, or replace one text
 * with another. Transformations run in ascending order.
 */
public class Transformation implements Comparable<Transformation> {

    public static final String APPEND = "Append";
    public static final String PREPEND = "Prepend";
    public static final String SUBTRACT = "Subtract";
    public static final String REPLACE = "Replace";

    public Transformation(int order, String type, String value, String replacement) {
        this.order = order;
        this.type = type == null ? APPEND : type;
        this.value = value == null ? "" : value;
        this.replacement = replacement == null ? "" : replacement;
    }

    public int getOrder() {
        return order;
    }

    public String getType() {
        return type;
    }

    /**
     * The text appended, prepended or subtracted; for Replace the text to find.
     */
    public String getValue() {
        return value;
    }

    /**
     * For Replace, the text put in place of the value; "" for the other types.
     */
    public String getReplacement() {
        return replacement;
    }

    @Override
    public int compareTo(Transformation t) {
        return order - t.order;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Transformation)) {
            return false;
        }
        Transformation t = (Transformation) obj;
        return t.order == order && t.type.equals(type) && t.value.equals(value)
                && t.replacement.equals(replacement);
    }

    @Override
    public int hashCode() {
        return order * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return type + " " + value + (REPLACE.equals(type) ? " -> " + replacement : "");
    }

    private int order;
    private String type;
    private String value;
    private String replacement;
}
