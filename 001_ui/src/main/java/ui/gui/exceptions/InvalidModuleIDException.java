package ui.gui.exceptions;

/**
 * This class represents an exception that is thrown when a module id
 * is not valid.
 */
public class InvalidModuleIDException extends Exception {
	/**
	 * A fixed serialVersionUID keeps the serialized form stable instead of depending on a computed
	 * value.
	 */
	static final long serialVersionUID = 1;

	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public InvalidModuleIDException() {}

	public InvalidModuleIDException(String str) {
		super(str);
	}
}
