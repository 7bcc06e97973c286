/*
 * Carries three integer counts and three strings for a cardinality check, read and replaced
 * through getter and setter pairs that accept any value, including negatives and null; its kind
 * label is fixed.
 */
package validation.parameters;

public class CardinalityParameter implements ValidationParameterInterface {

	private String moduleID;
	private int variableCount;
	private int paramCardinality;
	private int generatedOutputs;
	private String errorType;
	private String parameterName;
	
	/**
	 * Counts start at 0 and strings at null until the setters are called.
	 */
	public CardinalityParameter() {
		
	}
	
	/**
	 * The three ints come first and share a type, so swapped arguments still compile: (2, 1, 3,
	 * ...) stores 2 variables, cardinality 1 and 3 outputs.
	 */
	public CardinalityParameter(int variables, int cardinality, int outputs, String id, String pName, String eType) {
		
		variableCount = variables;
		paramCardinality = cardinality;
		generatedOutputs = outputs;
		moduleID = id;
		errorType = eType;
		parameterName = pName;
	}
	
	public String getParameterName() {
		
		return parameterName;
	}
	
	public void setParameterName(String pName) {
		
		parameterName = pName;
	}
	
	public String getErrorType() {
		
		return errorType;
	}
	
	public void setErrorType(String e) {
		
		errorType = e;
	}
	
	public int getVariableCount() {
		
		return variableCount;
	}
	
	public void setVariableCount(int v) {
		
		variableCount = v;
	}
	
	public int getParamCardinality() {
		
		return paramCardinality;
	}
	
	public void setParamCardinality(int p) {
		
		paramCardinality = p;
	}
	
	public int getGeneratedOutputs() {
		
		return generatedOutputs;
	}
	
	public void setGeneratedOutputs(int g) {
		
		generatedOutputs = g;
	}
	
	public String getModuleID() {
		
		return moduleID;
	}
	
	public void setModuleID(String m) {
		
		moduleID = m;
	}

	@Override
	public String getValidationParameterTypeName() {

		return "Cardinality Parameter";
	}

}
