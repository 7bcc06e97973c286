package data;

/**
 * A note placed on the workflow canvas: either text or an image (kept as Base64 PNG data).
 * Annotations are stored with the module group that holds them.
 */
public class Annotation implements WorkflowItem {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_IMAGE = "image";

    public Annotation() {
        type = TYPE_TEXT;
        text = "";
        position = new Position();
        expanded = true;
        background = "#ffffcc";
        encodedImage = null;
        width = 0;
        height = 0;
    }

    public Annotation clone() {
        Annotation a = new Annotation();
        a.type = type;
        a.text = text;
        a.position = new Position(position.x, position.y);
        a.expanded = expanded;
        a.background = background;
        a.encodedImage = encodedImage;
        a.width = width;
        a.height = height;
        return a;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isTypeText() {
        return !TYPE_IMAGE.equals(type);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /**
     * The background colour as "#rrggbb".
     */
    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    /**
     * Base64 PNG data of an image annotation; null while no image is set.
     */
    public String getEncodedImage() {
        return encodedImage;
    }

    /**
     * Setting an image makes this an image annotation of the image's size.
     */
    public void setEncodedImage(String encodedImage, int width, int height) {
        this.encodedImage = encodedImage;
        this.width = width;
        this.height = height;
        this.type = TYPE_IMAGE;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void setPosition(int x, int y) {
        position.x = x;
        position.y = y;
    }

    @Override
    public Position getPosition() {
        return position;
    }

    private String type;
    private String text;
    private Position position;
    private boolean expanded;
    private String background;
    private String encodedImage;
    private int width;
    private int height;
}
