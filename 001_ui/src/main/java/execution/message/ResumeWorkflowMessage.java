/*
 * Carries a resume-workflow request for one session, tagged "resumeWorkflow"; the constructor
 * rejects a null or empty session ID with IllegalArgumentException.
 */
package execution.message;

import messaging.AbstractMessage;

public class ResumeWorkflowMessage extends AbstractMessage{
	static final long serialVersionUID = 1;

	private final String sessionID;

	public ResumeWorkflowMessage(String from, String to, String sessionID){
		super(from, to, "resumeWorkflow");

		if(sessionID == null || sessionID.equals("")) throw new IllegalArgumentException("sessionID can not be null or empty");

		this.sessionID = sessionID;
	}

	public String getSessionID(){
		return sessionID;
	}
}
