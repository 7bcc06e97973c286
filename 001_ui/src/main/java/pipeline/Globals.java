package pipeline;

/**
 * Global flags
 */
public class Globals {
	// set true to see debug output
	public static final boolean DEBUG = false;

	/**
	 * Like DEBUG, a compile-time constant: other classes inline its value, so changing it needs
	 * them recompiled.
	 */
	public static final boolean SMART_REPAINT = true;
}
