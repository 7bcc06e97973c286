/*
 * Lets each validation parameter kind report its type name as a string.
 */
package validation.parameters;

public interface ValidationParameterInterface {

	public String getValidationParameterTypeName();
}
