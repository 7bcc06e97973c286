package util.pipescript.script;

import java.util.ArrayList;
import java.util.List;

import util.pipescript.util.StringUtils;

public abstract class Script {
	
	protected Workflow workflow;
	protected ScriptEngine.Parameter parameter;
	
	Script(ScriptEngine.Parameter param) {		
		parameter = param;
	}
	
	public String toScript(Workflow w) {
		workflow = w; // set the state of the execution

		StringBuilder s = new StringBuilder();
		
		// ------------------------------------------
		// Compute the number of Modules
		// -------------------------------------------
	
		int n = workflow.getModuleIDs().size();

		// precedence ordering of the modules
		int[] commandOrder = workflow.getConnections().getPrecedenceOrder();

		// -------------------------------------------
		// Add script header
		// -------------------------------------------
		s.append(scriptHeader(n));
	    
		// ------------------------------------------
		// Comment: report number of jobs
		// -------------------------------------------

		// check if all ListVariables have a stored value

		boolean allListVariablesKnown = true;

		// Modules are visited in precedence order: commandOrder[i] indexes into getModuleIDs().
		// break leaves only the inner loop, and once the flag is false it never becomes true
		// again.
		for (int i = 0; i < n; i++) {
			String mID = workflow.getModuleIDs().get(commandOrder[i]);
			Module m = workflow.getModuleIndex().get(mID);

			List<String> modListVars = m.getListVariablesAsList();

			for (String v : modListVars) {
				// if the variable type is not "Values" break
				if (!workflow.getVariables().getVariable(v).getType().equals("Values")) {
					allListVariablesKnown = false;
					break;
				}
			}
		}
		
		// the initialized values header
		int grandTotal = 0;
		List<String> moduleSizes = new ArrayList<String>();

	    // If any list variable is not of type "Values", no per-module sections are written. The
	    // summary below then reports a grand total of 0 with an empty sum.
	    if (allListVariablesKnown) {

			for (int i = 0; i < n; i++) {

			    	int numberOfJobs;
				String mID = workflow.getModuleIDs().get(commandOrder[i]);
				Module m = workflow.getModuleIndex().get(mID);
	
				List<String> modListVars = m.getListVariablesAsList();
	
				// this array stores how many values each of the variables in that module has
				List<Integer> variableSizes = new ArrayList<Integer>();
	
				// Add the values for each of the variables to a list
				for (String v : modListVars)
					variableSizes.add(workflow.getVariables().getVariable(v)
							.getValues().size());
	
				// reset the number of jobs
			    	numberOfJobs = 1;
				s.append(String.format("#----------------------------------------------------------------------\n#\n#  For module %s:\n#\n", mID));
				String instanceString = "jobs";
				if (m instanceof DataModule)
					instanceString = "values";
				// A module without list variables counts as one job.
				if (modListVars.isEmpty()) {
					s.append(String.format("#  total number of %s = 1\n#\n", instanceString));
				}
				else {
					List<String> variableSizeStrings = new ArrayList<String>();
					Integer firstVal = variableSizes.get(0);
					boolean allSame = true;
	
					// The running product is the job count when sizes differ: sizes 3 and 4 give
					// 12 jobs. "%3d" pads each size to three columns.
					for (Integer size : variableSizes) {
					    	if (!size.equals(firstVal))
					    	    allSame = false;
						numberOfJobs *= size;

						variableSizeStrings.add(String.format("%3d", size));

					}
	
					// print the correct info depending on whether we have only data,
					// same sequence lengths, or different ones.
					
					if (m instanceof DataModule) {
						// For a DataModule, the count is the size of its first variable, not the
						// product.
						s.append(String.format("#\tTotal number of %s: %3d\n", instanceString, firstVal));
					    	numberOfJobs = firstVal;
					}
					else if (allSame) {
						s.append(String.format("#  List variables:                  %s\n", StringUtils.joinList(modListVars,"   ")));
						s.append(String.format("#  Numbers of values:              %s\n", StringUtils.joinList(variableSizeStrings,"   ")));
						s.append(String.format("#  Total number of %s:  %3d\n", instanceString, firstVal));
				    	    	numberOfJobs = firstVal;
					} else {
						s.append(String.format("#  List variables:                  %s\n", StringUtils.joinList(modListVars,"   ")));
						s.append(String.format("#  Numbers of values:              %s\n", StringUtils.joinList(variableSizeStrings,"   ")));
						s.append(String.format("#  Total number of %s:  %3d  =   %s\n", instanceString, numberOfJobs, StringUtils.joinList(variableSizeStrings,"  *")));
				    	}
				    s.append("\n");
				}
				// DataModules are left out of the grand total and its sum.
				if (!(m instanceof DataModule)) {
	    				grandTotal += numberOfJobs;
					moduleSizes.add(String.valueOf(numberOfJobs));
				}
			}
		}
		
		s.append("#----------------------------------------------------------------------\n");
		s.append("#  For all modules:\n");
		// Modules with 12 and 3 jobs print "15  =  12+3".
		s.append(String.format("#  grand total number of jobs:  %d  =  %s\n", grandTotal, StringUtils.joinList(moduleSizes,"+")));
	    	s.append("#----------------------------------------------------------------------\n\n");
		// -------------------------------------------
		// Main body of the script
		// -------------------------------------------
		
		s.append(scriptBody(n,commandOrder));

		// ------------------------------------------
		// Generate the execution code for each module, using workflow.
		// ------------------------------------------
	    
		for (int i = 0; i < n; i++) {

			// Module scripts are appended in the same precedence order used for the counts.
			String mID = workflow.getModuleIDs().get(commandOrder[i]);
			Module m = workflow.getModuleIndex().get(mID);
		
			s.append(toScript(m));
		}
		return s.toString();
	}

	/**
	 * Returns script header for this script target.
	 * 
	 * @param numModules
	 * @return script header as string
	 */
	protected abstract String scriptHeader(int numModules);
	
	/**
	 * Returns script body for this script target. Empty by default.
	 * 
	 * @param numModules
	 * @return script body as string
	 */
	protected String scriptBody(int numModules, int[] commandOrder) {	
		return "";
	}
	/**
	 * Returns script for a module.
	 * 
	 * @param m: module for which the script is returned
	 * @returns script as string
	 */
	protected abstract String toScript(Module m);
	
	/**
	 * Returns script resulting from processing the variables with this Script
	 * target.
	 * 
	 * @param v: variables for which the script is returned
	 * @returns script as string
	 */
	protected String toScript(Variables v) {
		return toScript(v, "", null);
	}
	
  	/**
	 * Returns script resulting from processing the given variables,
	 * filename and list variables.
	 */
	protected abstract String toScript(Variables variables, String filename,
			List<String> listVariables);
	

	/**
	 * Builds the output filename for a port, scoped by the list variables it iterates over.
	 */
	protected String filenameRelativeToListVariableScope(String filename,
			List<String> extensions, List<String> listVariables,
			Variables variables) {

		// An empty filename with exactly one list variable yields that variable's locator.
		// Variable "x" uses LIST name "xLIST".
		if (filename.equals("") && listVariables.size() == 1) {
			String firstVar = listVariables.get(0);
			String valueListVar = firstVar.concat("LIST");
			return scriptString(valueListVar, firstVar, variables);
		}

		// get the script-specific variable names
		List<String> mapListVar = new ArrayList<String>();
		for (String i : listVariables)
			mapListVar.add(scriptValue(i));
		// The filename goes first, then the variable names. "out" with [a, b] joins to "out_a_b",
		// and an empty filename gives "_a_b".
		mapListVar.add(0, filename);

		String filenameRelativeToScope = StringUtils.joinList(mapListVar, "_");

		List<String> nontrivialFilenameExtensions = new ArrayList<String>();
		for (String j : extensions)
			if (!j.equals(""))
				nontrivialFilenameExtensions.add(j);

		// An extension is appended only when exactly one non-empty extension is declared. "out_a"
		// with "txt" gives "out_a.txt", while "out.txt" is left unchanged.
		if (!nontrivialFilenameExtensions.isEmpty()
		    && nontrivialFilenameExtensions.size() < 2) { // exactly 1 extension

			// if filenameRelativeToScope already ends with the extension
			// declared by the port, it is not appended again
			String extension = nontrivialFilenameExtensions.get(0);
			if (filenameRelativeToScope.endsWith('.' + extension))
				return filenameRelativeToScope;
			else
				return filenameRelativeToScope + '.' + extension;

		} // no extension
		else {
			return filenameRelativeToScope;
		}
	}

	/**
	 * Returns the script-specific locator to a LIST field.
	 * 
	 * @param listVar: the LIST variable to use
	 * @param var: the LIST locator string
	 * @return string containing the LIST, or a script-specific locator that points to the LIST
	 */
	protected String scriptString(String listVar, String var, Variables variables) {
		// returns listVar by default
		return listVar;
	}

	/**
	 *  Returns the script-specific variable identifier.
	 */
	protected String scriptValue(String variable) {
		return variable;
	}
	
	/**
	 * Returns the script-specific LIST locator, if applicable.
	 */
	protected abstract String valueListVar(String listVar, String var);

	/**
	 * Returns the iterative expansions of a template over list variables.
	 * 
	 * @param template
	 * @param listVariable
	 * @param variables
	 * @return list of expansions
	 */
	protected abstract List<String> iterativeExpansions(String template, List<String> listVariable, Variables variables);
}
