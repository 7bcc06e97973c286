/*
 * Pairs one Parameter with one Module and an error type string for a string output check,
 * returning a fixed kind label.
 */
package validation.parameters;

import data.module.Module;
import data.parameter.Parameter;

public class StringOutputParameter implements ValidationParameterInterface {

	/**
	 * Package-private, so classes in this package can read or replace these fields without the
	 * setters.
	 */
	Parameter p1;
	Module m1;
	String errorType;
	
	public StringOutputParameter(Parameter p1, Module m1, String errorType) {
		
		this.p1 = p1;
		this.m1 = m1;
		this.errorType = errorType;
	}
	
	public void setParam1(Parameter p1) {
		
		this.p1 = p1;
	}
	
	public Parameter getParam1() {
		
		return p1;
	}
	
	public void setModule1(Module m1) {
		
		this.m1 = m1;
	}
	
	public Module getModule1() {
		
		return m1;
	}
	
	public void setErrorType(String errorType) {
		
		this.errorType = errorType;
	}
	
	public String getErrorType() {
		
		return errorType;
	}
	
	@Override
	public String getValidationParameterTypeName() {
		
		return "String Output Parameter";
	}
	
}
