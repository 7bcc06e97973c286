package translation;

/**
 * A value (a file path or a string) together with the path of its metadata file.
 */
public class ValueMetadata {

    private final String value;

    /** Path of the metadata, or null when the value has none */
    private final String metadata;

    public ValueMetadata(String value) {
        this(value, null);
    }

    public ValueMetadata(String value, String metadata) {
        this.value = value;
        this.metadata = metadata;
    }

    public String getValue() {
        return value;
    }

    public String getMetadata() {
        return metadata;
    }
}
