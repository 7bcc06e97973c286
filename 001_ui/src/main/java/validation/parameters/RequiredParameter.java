/*
 * Records whether a named parameter of a module is present, along with its identifier, a disabled
 * flag and a message type, for a required-parameter check; values are stored as given.
 */
package validation.parameters;

public class RequiredParameter implements ValidationParameterInterface {

	private String parameterName;
	private boolean isPresent;
	private String moduleID;
	private String parameterID;
	private boolean disabledReqParam;
	private String msgType;
	
	/**
	 * Two booleans and four strings share argument types, so a swapped pair compiles silently;
	 * isPresent is the second argument and disabledReqParam the fifth.
	 */
	public RequiredParameter(String parameterName, boolean isPresent, String moduleID, String parameterID, boolean disabledReqParam, String msgType) {
		
		this.parameterName = parameterName;
		this.isPresent = isPresent;
		this.moduleID = moduleID;
		this.parameterID = parameterID;
		this.disabledReqParam = disabledReqParam;
		this.msgType = msgType;
	}
	
	public void setParameterName(String p) {
		
		parameterName = p;
	}
	
	public String getParameterName() {
		
		return parameterName;
	}
	
	public void setIsPresent(boolean b) {
		
		isPresent = b;
	}
	
	public boolean getIsPresent() {
		
		return isPresent;
	}
	
	public String getModuleID() {
		
		return moduleID;
	}
	
	public void setModuleID(String m) {
		
		moduleID = m;
	}
	
	public String getParameterID() {
		
		return parameterID;
	}
	
	public void setParameterID(String p) {
		
		parameterID = p;
	}
	
	public boolean getDisabledReqParam() {

		return disabledReqParam;
	}
	
	public void setDisabledReqParam(boolean b) {

		disabledReqParam = b;
	}
	
	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	@Override
	public String getValidationParameterTypeName() {

		// The fixed label tells this kind apart from the other validation parameter kinds.
		return "Required Parameter";
	}

}
