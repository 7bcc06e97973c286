package edu.ucla.loni.lisa.web.protocol;

/**
 * Exception whose message is prefixed with the class name of the object
 * that raised it, optionally followed by the message of a causing exception.
 * 
 */
@SuppressWarnings("serial")
public class LISAException extends Exception {

    // ================== P U B L I C   M E T H O D S ======================

	public LISAException(Object e, String msg, Exception exception) {
		super(getFormattedMessage(e, msg, exception));
	}

	public LISAException(Object e, String msg) {
		this(e, msg, null);
	}

	public static String getFormattedMessage(
			Object e,
			String msg,
			Exception exception) {

		// e must not be null; its runtime class name leads the message.
		String full = e.getClass().getName() + ":  " + msg + "\n";

		// A cause with a null message appends the text null.
		if (exception != null)
			full += exception.getMessage();

		return full;
	}

}
