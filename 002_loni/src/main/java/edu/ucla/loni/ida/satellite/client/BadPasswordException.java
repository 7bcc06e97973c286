package edu.ucla.loni.ida.satellite.client;

/**
 * Thrown when the Satellite service refuses the user's password or key.
 */
public class BadPasswordException extends Exception {

	public BadPasswordException(String message) {
		super(message);
	}

}
