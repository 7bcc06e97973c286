package util.pipescript.util;

/**
 * Diagnostics of the script generator. Messages go to stderr, so they never mix with the script
 * printed on stdout; each is shown when its level is at or above the level set (-v, -w, -D).
 */
public class Logger {

    /**
     * From the most to the least talkative. Only errors are shown until setLevel is called.
     */
    public static enum Level { DEBUG, INFO, WARNING, ERROR };

    /**
     * The one logger of the script generator.
     */
    public static final Logger logger = new Logger();

    private Level level = Level.ERROR;

    private Logger() {
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /**
     * Internal state, shown with -D.
     */
    public void debug(String message) {
        log(Level.DEBUG, message);
    }

    /**
     * Description of the workflow (modules, dependencies, ordering), shown with -v.
     */
    public void remark(String message) {
        log(Level.INFO, message);
    }

    public void warning(String message) {
        log(Level.WARNING, message);
    }

    public void error(String message) {
        log(Level.ERROR, message);
    }

    private void log(Level messageLevel, String message) {
        if (messageLevel.compareTo(level) >= 0)
            System.err.println(message);
    }
}
