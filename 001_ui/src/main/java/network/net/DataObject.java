package network.net;

/**
 * One named parameter of a protocol command. The value travels as text; a boolean is sent as
 * "true" or "false". A null value stays null on the other side.
 */
public class DataObject {

    public static final String TYPE_STRING = "string";
    public static final String TYPE_BOOLEAN = "boolean";

    private final String name;
    private final String value;
    private final String type;

    public DataObject(String name, String value) {
        this(name, value, TYPE_STRING);
    }

    public DataObject(String name, boolean value) {
        this(name, Boolean.toString(value), TYPE_BOOLEAN);
    }

    public DataObject(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public boolean getBooleanValue() {
        return Boolean.parseBoolean(value);
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
