package ui.gui.exceptions;

/**
 * This class represents an exception that is thrown when a session key
 * is not valid.
 */
public class InvalidSessionKeyException extends Exception
{
	/**
	 * A fixed serialVersionUID keeps the serialized form stable instead of depending on a computed
	 * value.
	 */
	static final long serialVersionUID = 1;

	/**
	 * This is a checked exception, so callers must catch or declare it.
	 */
	public InvalidSessionKeyException()
	{
	}

	public InvalidSessionKeyException(String str)
	{
		super(str);
	}
}
