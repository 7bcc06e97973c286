/*
 * Signals that translation failed for a session, tagged "unableToTranslate"; the session ID is
 * stored without a null or empty check.
 */
package execution.message;

import messaging.AbstractMessage;

public class UnableToTranslateMessage extends AbstractMessage{
	static final long serialVersionUID = 1;

	private final String sessionID;

	public UnableToTranslateMessage(String from, String to, String sessionID){
		super(from, to, "unableToTranslate");

		this.sessionID = sessionID;        
	}

	public String getSessionID(){
		return sessionID;
	}
}
