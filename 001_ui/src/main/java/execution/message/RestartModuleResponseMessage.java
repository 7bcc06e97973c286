/*
 * Carries the reply to a module restart request for one session, tagged "restartModuleResponse".
 * Each constructor rejects a null or empty session ID and fills exactly one of the two targets,
 * leaving the other null. One target is a list of whole modules; the other is a map from a string
 * key to a list of instance numbers. isRestartInstance tells the reader which getter holds the
 * data.
 */
package execution.message;

import java.util.List;
import java.util.Map;

import messaging.AbstractMessage;

public class RestartModuleResponseMessage extends AbstractMessage{
	static final long serialVersionUID = 1;

	private final String sessionID;
	//For whole module restart
	private final List<String> moduleIDs;
	//For restarting particular instances
	private final Map<String, List<Integer>> moduleInstances;
	//Is this response for a module instance restart or module restart
	private final boolean isRestartInstance;

	public RestartModuleResponseMessage(String from, String to, String sessionID, List<String> moduleIDs){
		super(from, to, "restartModuleResponse");

		if(sessionID == null || sessionID.equals("")) throw new IllegalArgumentException("sessionID can not be null or empty");
		if(moduleIDs == null || moduleIDs.isEmpty()) throw new IllegalArgumentException("moduleIDs can not be null or empty");

		this.sessionID = sessionID;
		this.moduleIDs = moduleIDs;
		this.moduleInstances = null;

		// False here means getModuleInstances returns null, so readers must take the targets from
		// getModuleIDs.
		isRestartInstance = false;
	}

	public RestartModuleResponseMessage(String from, String to, String sessionID, Map<String, List<Integer>> moduleInstances){
		super(from, to, "restartModuleResponse");

		if(sessionID == null || sessionID.equals("")) throw new IllegalArgumentException("sessionID can not be null or empty");
		if(moduleInstances == null || moduleInstances.isEmpty()) throw new IllegalArgumentException("moduleInstances can not be null or empty");

		this.sessionID = sessionID;
		this.moduleInstances = moduleInstances;
		this.moduleIDs = null;

		// True means getModuleIDs returns null and the instance map is the whole payload.
		isRestartInstance = true;
	}

	public String getSessionID(){
		return sessionID;
	}

	public List<String> getModuleIDs(){
		return moduleIDs;
	}

	public Map<String, List<Integer>> getModuleInstances(){
		return moduleInstances;
	}

	public boolean isRestartInstance(){
		return isRestartInstance;
	}
}
