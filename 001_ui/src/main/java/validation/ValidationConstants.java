package validation;

import java.awt.Color;

/**
 * Constants shared by the validation classes.
 */
public class ValidationConstants {

    /** Colour of validation errors in the control bar */
    public static final Color VALIDATION_ERROR_COLOR = new Color(204, 0, 0);

    /** Colour of validation warnings in the control bar */
    public static final Color VALIDATION_WARNING_COLOR = new Color(204, 136, 0);
}
