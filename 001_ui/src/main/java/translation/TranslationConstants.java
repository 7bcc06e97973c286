package translation;

import java.util.logging.Logger;

/**
 * Constants shared by the translation classes.
 */
public class TranslationConstants {

    /** Logger of the translation of workflows into command lines */
    public static final Logger logger = Logger.getLogger("translation");
}
