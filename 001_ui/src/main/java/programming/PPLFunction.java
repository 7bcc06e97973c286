package programming;

/**
 * A function that the conditional language offers on a parameter, as in "Input.exists()". The
 * name includes its brackets.
 */
public class PPLFunction {

    private final String name;

    /** True if the function gives true or false, false if it gives a value to compare */
    private final boolean isBoolean;

    public PPLFunction(String name, boolean isBoolean) {
        this.name = name;
        this.isBoolean = isBoolean;
    }

    public String getName() {
        return name;
    }

    public boolean isBoolean() {
        return isBoolean;
    }
}
