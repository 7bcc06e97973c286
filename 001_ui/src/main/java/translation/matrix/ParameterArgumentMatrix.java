package translation.matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import translation.ParameterArgument;

/**
 * <code>ParameterArgumentMatrix</code> is a data structure class that associates parameterIDs with <code>ParameterArgument</code> arguments
 */
public class ParameterArgumentMatrix
{
	/** Mapping of parameterID to arguments (file descriptors and command line) */
	private Map<String, List<ParameterArgument>> argsMap;
	
	public ParameterArgumentMatrix()
	{
		argsMap = new HashMap<String, List<ParameterArgument>>();
	}

	/**
	 * Determines if the parameter with the given parameterID was previously added
	 * @param parameterID the parameterID
	 * @return a boolean indicating whether the parameter was previously added
	 */
	public boolean containsParameter(String parameterID)
	{
		return argsMap.containsKey(parameterID);
	}

	/**
	 * Gets the list of <code>ParameterArgument</code>s associated with the given <code>parameterID</code>
	 * @param parameterID the parameterID
	 * @return <code>List&lt;ParameterArgument&gt;</code> the list of <code>ParameterArgument</code>s for execution associated with the parameter
	 */
	public List<ParameterArgument> getArguments(String parameterID)
	{
		// Returns the live stored list, or null when nothing was appended for this parameterID.
		return argsMap.get(parameterID);
	}

	/**
	 * Appends the given <code>ParameterArgument</code> to the list of other arguments associated with the same <code>parameterID</code>;
	 *  creates a new entry for this parameterID if there are no other arguments currently associated with it
	 * @param parameterID the parameterID
	 * @param paramArg the <code>ParameterArgument</code> to associate with the given parameter and add to the matrix
	 */
	public void appendArgument(String parameterID, ParameterArgument paramArg)
	{
		List<ParameterArgument> args = argsMap.get(parameterID);
		if (args == null) {
			// A new list is created per parameterID; arguments keep the order in which they were
			// appended.
			args = new LinkedList<ParameterArgument>();
		}
		args.add(paramArg);
		// Re-putting an existing list is harmless; the put is only needed to store a newly created
		// one.
		argsMap.put(parameterID, args);
	}
	
	/**
	 * Appends the given list of <code>ParameterArgument</code>s to the list of other arguments associated with the same <code>parameterID</code>;
	 *  creates a new entry for this parameterID if there are no other arguments currently associated with it
	 * @param parameterID the parameterID
	 * @param paramArgs the list of <code>ParameterArgument</code>s to associate with the given parameter and add to the matrix
	 */
	public void appendArguments(String parameterID, List<ParameterArgument> paramArgs)
	{
		List<ParameterArgument> args = argsMap.get(parameterID);
		if (args == null) {
			args = new ArrayList<ParameterArgument>();
		}
		// Copies the element references, so later changes to the paramArgs list do not reach this
		// matrix, though the ParameterArgument objects are shared.
		args.addAll(paramArgs);
		argsMap.put(parameterID, args);
	}

} // end of class ParameterArgumentMatrix
