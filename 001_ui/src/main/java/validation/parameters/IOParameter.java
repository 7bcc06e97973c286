/*
 * Bundles a Parameter reference with its name, module identifier, path, a flag string and two
 * booleans for an IO check; every field is stored as given, with no checks.
 */
package validation.parameters;

import data.parameter.Parameter;

public class IOParameter implements ValidationParameterInterface {

	private String parameterName;
	private boolean exists;
	/**
	 * Not set by the constructor, so it stays false until setInvalidNFS is called.
	 */
	private boolean invalidNFS;
	
	private String moduleID;
	private String path;
	private String ioeFlag;
	
	/**
	 * Stored by reference, so changes made to the Parameter elsewhere show through getParameter.
	 */
	private Parameter p;
	
	public IOParameter(Parameter p, String parameterName, boolean exists, String moduleID, String path, String ioeFlag) {
		
		this.p = p;
		this.parameterName = parameterName;
		this.exists = exists;
		this.moduleID = moduleID;
		this.path = path;
		this.ioeFlag = ioeFlag;
	}
	
	public Parameter getParameter() {
		
		return p;
	}
	
	public void setParameter(Parameter param) {
		
		p = param;
	}

	public String getParameterName() {
		
		return parameterName;
	}
	
	public void setParameterName(String s) {
		
		parameterName = s;
	}
	
	public boolean getExists() {
		
		return exists;
	}
	
	public void setExists(boolean b) {
		
		exists = b;
	}
	
	public String getModuleID() {
		
		return moduleID;
	}
	
	public void setModuleID(String m) {
		
		moduleID = m;
	}
	
	public String getPath() {
		
		return path;
	}
	
	/**
	 * Here p is the String argument, which hides the Parameter field p; the field is left
	 * untouched.
	 */
	public void setPath(String p) {
		
		path = p;
	}
	
	public String getIoeFlag() {
		
		return ioeFlag;
	}
	
	public void setIoeFlag(String c) {
		
		ioeFlag = c;
	}

	@Override
	public String getValidationParameterTypeName() {
		
		return "IO Parameter";
	}

	public boolean isInvalidNFS() {
		return invalidNFS;
	}

	public void setInvalidNFS(boolean invalidNFS) {
		this.invalidNFS = invalidNFS;
	}
}
