/*
 * Links two Parameter and Module pairs with an error type for a type check, storing each reference
 * as given.
 */
package validation.parameters;

import data.module.Module;
import data.parameter.Parameter;

public class TypeCheckParameter implements ValidationParameterInterface {

	/**
	 * Package-private fields, so same-package code can bypass the accessors.
	 */
	Parameter p1;
	Parameter p2;
	Module m1;
	Module m2;
	String errorType;
	
	/**
	 * Arguments alternate parameter and module, so p1 pairs with m1 and p2 with m2; the fields are
	 * declared in a different order.
	 */
	public TypeCheckParameter(Parameter p1, Module m1, Parameter p2, Module m2, String errorType) {
		
		this.p1 = p1;
		this.p2 = p2;
		this.m1 = m1;
		this.m2 = m2;
		this.errorType = errorType;
	}
	
	public void setParam1(Parameter p1) {
		
		this.p1 = p1;
	}
	
	public Parameter getParam1() {
		
		return p1;
	}
	
	public void setParam2(Parameter p2) {
		
		this.p2 = p2;
	}
	
	public Parameter getParam2() {
		
		return p2;
	}
	
	public void setModule1(Module m1) {
		
		this.m1 = m1;
	}
	
	public Module getModule1() {
		
		return m1;
	}
	
	public void setModule2(Module m2) {
		
		this.m2 = m2;
	}
	
	public Module getModule2() {
		
		return m2;
	}
	
	public void setErrorType(String errorType) {
		
		this.errorType = errorType;
	}
	
	public String getErrorType() {
		
		return errorType;
	}
	
	@Override
	public String getValidationParameterTypeName() {
		
		return "Type Check Parameter";
	}
	
}
