package util.pipescript.script;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nu.xom.Node;

import util.pipescript.util.Logger;
import util.pipescript.util.StringUtils;
import util.pipescript.util.XOMUtils;

/**
 * Port of a Module, built from a port element of the pipeline document.
 * 
 * It holds the command-line switch, the format (type, cardinality and file
 * extensions) and the values of the port. Values can be factored with
 * factoredList(), or put in a list variable of the workflow.
 */
public abstract class Port {

	public static enum PortType {
		INPUT, OUTPUT
	}

	/**
	 * Shared by every Port in the JVM and filled by the constructor. A later port with the same id
	 * replaces the earlier entry, and ports without an id attribute all share the null key.
	 */
	private static Map<String, Port> portIndex = new HashMap<String, Port>();

	public abstract PortType direction();

	protected Script scripter;

	protected Module module;

	// Port is connected to list variables
	protected Set<String> listVariables;

	protected Node format;
	private List<Node> fileTypes;

	// File type extensions
	protected List<String> extensions;

	// Values this port is linked to, or fed by
	protected List<String> valueList;

	private int order;

	/**
	 * Cardinality -1 means variable length list.
	 */
	protected int cardinality;

	// The command-line switch (prefix) of this option
	private String _switch;

	protected String type;

	/*
	 * Identifier for this port
	 */
	protected String id;

	/*
	 * Short descriptive (human readable) name for this port
	 */
	protected String name;

	// Cardinality = -1
	protected boolean infinite;

	// Port is required to run module
	protected boolean required;

	protected boolean enabled;

	protected boolean hasValues;

	protected boolean isMetadata;

	/**
	 * Values are computed before the port's attributes are read. While valuesList runs, this
	 * port's id is still null, its name is still "", and required and enabled are still false.
	 */
	Port(Node port, Module m, Script scripter) {
		this.scripter = scripter;
		this.module = m;
		listVariables = new HashSet<String>();
		extensions = new ArrayList<String>();
		valueList = new ArrayList<String>();
		order = -1;
		cardinality = 1;
		_switch = "";
		type = "";
		name = "";
		infinite = false;
		required = false;
		enabled = false;
		isMetadata = false;

		// First, gather basic information about the format.
		format = XOMUtils.getFirstChildWithName(port, "format");

		if (format != null) {
			type = XOMUtils.getAttributeValue(format, "type");
			// A cardinality attribute that is not an integer makes parseInt throw
			// NumberFormatException, which aborts construction of the port.
			cardinality = Integer.parseInt(XOMUtils.getAttributeValue(format,
					"cardinality"));
			// Only -1 marks a variable-length list. Other negative values are kept as they are but
			// do not set infinite.
			infinite = (cardinality == -1);

			fileTypes = XOMUtils.getChildrenOf(format, "fileTypes");
			if (fileTypes != null)
				for (Node filetype : fileTypes)
					if (XOMUtils.hasAttribute(filetype, "extension"))
						extensions.add(XOMUtils.getAttributeValue(filetype, "extension"));

		}

		/*
		 * A Port has values if it has a 'values' element of its own,
		 * or if its Module has values.
		 */
		Node values = XOMUtils.getFirstChildWithName(port, "values");
		// The module's values alone are enough to set hasValues. If the port has no values element
		// of its own, valueList then stays empty.
		hasValues = (values != null) || module.hasValues();

		// if Module or Port has values.
		if (hasValues) {
			List<Node> portValues = XOMUtils.getChildrenOf(port, "values");
			if (portValues != null)
				valueList = valuesList(portValues, cardinality, type, m, this);

			// if this port was connected to list variables while computing its values:
			if (!listVariables.isEmpty()) {
				// compute the LIST locator to store the values
				String valueListVar = scripter.valueListVar(module.getModuleID(), valueList.get(0));
				// replace each value by its script-specific string
				ArrayList<String> scriptValueList = new ArrayList<String>();
				// listVariables starts empty, so this branch runs only if something during
				// valuesList called addVariable. The locator is built from the first value, which
				// for a list variable is the variable name returned by valuesList.
				for (String i : valueList)
					scriptValueList.add(scripter.scriptString(valueListVar, i, module.getWorkflowVariables()));
				valueList = scriptValueList;

				assert valueList.size() > 0 : "Port(): valueList.size == 0";
			}
		}

		// Second, gather other information for identifying the port.
		// These may or may not be present,
		// so initialize with a default value

		if (XOMUtils.hasAttributes(port)) {
			// Without an id attribute, id stays null and the port is indexed under null.
			if (XOMUtils.hasAttribute(port, "id"))
				id = StringUtils.reasonableIdentifier(XOMUtils.getAttributeValue(port, "id"));
			if (XOMUtils.hasAttribute(port, "required"))
				required = XOMUtils.getAttributeValue(port, "required").equals("true");
			else
				required = false;
			if (XOMUtils.hasAttribute(port, "enabled"))
				enabled = XOMUtils.getAttributeValue(port, "enabled").equals("true");
			else
				enabled = false;
			if (XOMUtils.hasAttribute(port, "order"))
				order = Integer.parseInt(XOMUtils.getAttributeValue(port, "order"));
			if (XOMUtils.hasAttribute(port, "isMetadata"))
				isMetadata = XOMUtils.getAttributeValue(port, "isMetadata").equals("true");
			if (XOMUtils.hasAttribute(port, "name"))
				name = XOMUtils.getAttributeValue(port, "name");
			// The switch is kept only for ports that option() will print. prefixSpaced defaults to
			// true, so prefix "-o" becomes "-o ". With prefixSpaced="false" it stays "-o", and the
			// value is glued to it, as in "-ofile".
			if ((required || enabled || hasValues)
					&& XOMUtils.hasAttribute(port, "prefix")) {
				_switch = XOMUtils.getAttributeValue(port, "prefix");
				if (!XOMUtils.hasAttribute(port, "prefixSpaced")
						|| XOMUtils.getAttributeValue(port, "prefixSpaced").equals("true"))
					_switch += " ";
			}
		}
		// Register this port in the index by its ID
		portIndex.put(id, this);
	}

	/**
	Determines whether this port is a required file port.
	(required, enabled, or hasValues)
	*/
	public boolean isRequiredFilePort() {
		// The type comparison is exact and case-sensitive, so "file" does not count.
		return format != null && (type.equals("File") || type.equals("Directory"))
			&& (required || enabled || hasValues);
	}

	/**
	 * Returns the script for this option: the switch followed by its value,
	 * or an empty string if the option is not used.
	 */
	public String option(Workflow workflow) {
		String optionScript = "";
		if (required || enabled || hasValues) {
			// The backslash-newline continues the command line, so each option lands on its own
			// indented line, e.g. " \<newline><tab>  -o out.txt".
			optionScript = " \\\n\t  " + _switch + switchValue(workflow);
		}
		return optionScript;
	}

	/**
	 * Returns the value corresponding to this option for the specified Script
	 * type.
	 */
	public abstract String switchValue(Workflow workflow);

	/**
	 * Returns filename adjusted by the filename rewriting rules
	 * of the workflow's connections.
	 */
	public String filenameRewriting(String string, Workflow w) {
		// Rules are applied one after another in the map's key order, and each rule works on the
		// result of the previous one.
		Map<String, String> rules = w.getConnections().getFilenameRewriting();
		String s = string;
		Set<String> keySet = rules.keySet();
		for (String LHS : keySet) {
			String RHS = rules.get(LHS);

			assert !LHS.equals("") : "keySet: " + rules.keySet() + ", RHS = " + RHS;

			// if the rule's left-hand side starts with the whole string,
			// the whole string is replaced
			if (!LHS.startsWith(s))
				s = s.replace(LHS, RHS);
			else
				s = s.replace(s, RHS);
		}
		return s;
	} // filenameRewriting()

	/**
	 * Carries out the computation of a port's list of values by taking into
	 * account various cases.
	 * ValuesList also takes care of adding a ListFilename and/or ListVariable
	 * if needed. The ListFilename 'nameOfListFile' is processed by
	 * cleanedUpFilename.
	 * 
	 * @param values
	 *            pipeline document 'values' elements
	 * @param cardinality cardinality of the port
	 * @param type type of the port
	 * @param m module of the port
	 * @param port the port
	 * @return list of values as strings
	 */
	public final List<String> valuesList(List<Node> values, int cardinality, String type, Module m, Port port) {
		List<String> listOfValues = new ArrayList<String>();
		List<String> listNlv = new ArrayList<String>();

		// Start with a list of values as strings, replace 'braces',
		// and determine the number of values
		for (Node v : values)
			listOfValues.add(v.getValue().replace("{", "${"));

		// Values already had "{" turned into "${" above, so "{dir}/a" is now "${dir}/a". The count
		// is taken before any listfile expansion.
		int numberOfValues = listOfValues.size();
		int indexOfFinalPartOfFilename;

		/*
		 * The module is used to get access to the workflow Variables
		 * (for ListVariables)
		 */
		Variables variables = m.getWorkflowVariables();

		// File 'Values' are filenames and have particular handling.
		boolean expectingFilenameValues = (type.equals("File"))
				|| (type.equals("Directory"));
		// File and Directory values never go through listfile handling or factoring. A single
		// "x.list" value is just a filename here.
		if (expectingFilenameValues) {
			List<String> cleanedUpFilenames = new ArrayList<String>();
			for (String s : listOfValues)
				cleanedUpFilenames.add(StringUtils.cleanedUpFilename(s));

			// Cardinality -1 never wraps. Otherwise, with cardinality 1 and three files, the
			// result is a single entry: the name of a new "Values" list variable holding all
			// three.
			if (numberOfValues > cardinality && cardinality != -1) {
				String newListVariable = variables.addListVariable("",
						cleanedUpFilenames, m, port, "Values");
				listNlv.add(newListVariable);
				return listNlv;
			} else
				return cleanedUpFilenames;
		}

		// if there is only one value and if this single value doesn't end in
		// '.list', it is a single value.
		if (listOfValues.size() == 1) {
			String firstValue = listOfValues.get(0);

			// Cardinality is not checked for a single plain value, which is returned unchanged.
			if (!firstValue.endsWith(".list"))
				return listOfValues;

			// if there is only one value and if this single value ends in
			// '.list', treat the value as a single listfile.
			// The values are extracted from the listfile, if present.
			if (firstValue.endsWith(".list")) {
				String nameOfListFile = StringUtils.cleanedUpFilename(firstValue);
				listOfValues = listOfValuesInFile(nameOfListFile);
				// An empty result covers both an unreadable file and a file with no non-blank
				// lines.
				if (listOfValues.isEmpty()) {
					// listfile not present. Attempt to read file as if it were in current directory.
					indexOfFinalPartOfFilename = nameOfListFile.lastIndexOf("/") + 1;
					// lastIndexOf gives -1 when there is no "/", which makes the index 0. The
					// local retry therefore happens only for names with a directory part:
					// "data/a.list" is retried as "a.list".
					if (indexOfFinalPartOfFilename > 0) {
						String attemptedLocalFilename = nameOfListFile.substring(indexOfFinalPartOfFilename);
						Logger.logger.warning(String.format(
							"**** Attempting to obtain values from file %s in current directory. \n",
							attemptedLocalFilename));
						listOfValues = listOfValuesInFile(attemptedLocalFilename);
						if (!listOfValues.isEmpty()) {
							String newListVariable = variables.addListVariable(
									attemptedLocalFilename, factoredList(listOfValues, cardinality), m, port, "Values");
							listNlv.add(newListVariable);
							return listNlv;
						}
					}

					// The variable holds only the listfile name and has type "ListFilename".
					// Script.toScript treats any non-"Values" variable as unknown and then skips
					// the per-module job counts.
					List<String> listNolf = new ArrayList<String>();
					listNolf.add(nameOfListFile);
					String newListVariable = variables.addListVariable(
							nameOfListFile, listNolf, m, port, "ListFilename");
					listNlv.add(newListVariable);
					return listNlv;
				} // if listOfValues empty
				else {
					// File lines are grouped by cardinality. Five lines with cardinality 2 give "a
					// b", "c d", "e".
					String newListVariable = variables.addListVariable(
							nameOfListFile, factoredList(listOfValues, cardinality), m, port, "Values");
					listNlv.add(newListVariable);
					return listNlv;
				}
			} // if listfile
		} // if listOfValues.size() == 1
		// With no values this returns an empty list. With cardinality 0, any value wraps into a
		// list variable, left unfactored.
		if (numberOfValues > cardinality && cardinality != -1) {

			String newListVariable = variables.addListVariable("",
					factoredList(listOfValues, cardinality), m, port, "Values");
			listNlv.add(newListVariable);
			return listNlv;
		}
		return listOfValues;
	} // valuesList()

	/**
	 * Returns a list of strings from the non-empty lines of a file. A warning
	 * is logged if the file is unreadable or contains no values.
	 * 
	 * @param filename Filename of the list file
	 * @return list of values from non-empty lines in list file; empty if file is
	 *         not readable
	 */
	public List<String> listOfValuesInFile(String filename) {
		List<String> listOfValues = new ArrayList<String>();
		try {
			List<String> lines = new ArrayList<String>();
			// A relative name is resolved against the process working directory.
			FileReader fin = new FileReader(filename);
			BufferedReader in = new BufferedReader(fin);
			String line = in.readLine();
			while (line != null) { /* clean up lines */
				lines.add(line.trim());
				line = in.readLine();
			}
			for (String s : lines)
				if (!s.equals(""))
					listOfValues.add(s);
			if (listOfValues.isEmpty())
				Logger.logger.warning(
					String.format("**** Warning: list file %s contains no values.\n", filename));
			in.close();
		} // try
		catch (IOException e) {
			Logger.logger.warning(String.format("**** Warning:  list file %s is unreadable.\n", filename));
			// On a read error part-way through, values already collected are dropped, so a failure
			// always yields an empty list.
			listOfValues.clear(); // Exception encountered
		}
		return listOfValues;
	}

	/**
	 * If parameter Cardinality > 1, returns factored list of values (each value
	 * string is a sequence of up to n Values, space-separated).
	 * 
	 * @param listOfValues values to factor
	 * @param cardinality length of the sequences
	 * @return factored list of values
	 */
	public List<String> factoredList(List<String> listOfValues, int cardinality) {
		// Cardinality 1, 0 and -1 all return the same list object, unfactored.
		if (cardinality > 1)
			return listOfSequencesOfLength(cardinality, listOfValues);
		else
			return listOfValues;
	}

	/**
	 * Transforms a List of Strings into a List of Strings, each being a
	 * space-separated list of up to n strings.
	 *
	 * ALGORITHM:
	 * 1. generate a List of sublists (of size n) of the original list
	 * 2. generate a List of strings, which are the joins of these sublists
	 * 
	 * @param n length of the sequences
	 * @param list original values
	 * @return list of strings factorized in sublists
	 */
	public List<String> listOfSequencesOfLength(int n, List<String> list) {
		List<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
		int size = list.size();
		// Ceiling division: size 5, n 2 gives 3 groups. n must be positive; factoredList only
		// passes n > 1.
		int ceiling = size / n;
		if (ceiling * n < size)
			ceiling++;
		for (int i = 0; i < ceiling; i++) {
			List<String> sub = list.subList(i * n, Math.min((i + 1) * n, size));
			// subList is a view of the caller's list, so each group is copied into its own
			// ArrayList.
			result.add(new ArrayList<String>(sub));
		}

		/**
		 * Join this List of sublists with space-separated interval.
		 */
		String joined = null;
		List<String> endresult = new ArrayList<String>();
		for (ArrayList<String> s : result) {
			joined = StringUtils.joinList(s, " ");
			endresult.add(joined);
		}

		return endresult;
	}

	public void addVariable(String id) {
		this.listVariables.add(id);
	}

	public static Map<String, Port> getPortIndex() {
		return portIndex;
	}

	public Module getModule() {
		return module;
	}

	/**
	 * Returns the live set, so changes by callers affect this port.
	 */
	public Set<String> getListVariables() {
		return listVariables;
	}

	public Node getFormat() {
		return format;
	}

	public List<String> getExtensions() {
		return extensions;
	}

	public List<Node> getFileTypes() {
		return fileTypes;
	}

	public List<String> getValueList() {
		return valueList;
	}

	public int getOrder() {
		return order;
	}

	public int getCardinality() {
		return cardinality;
	}

	public String getSwitch() {
		return _switch;
	}

	public String getType() {
		return type;
	}

	public String getID() {
		return id;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isInfinite() {
		return infinite;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isMetadata() {
		return isMetadata;
	}

	public String getName() {
		return name;
	}

	public boolean hasValues() {
		return hasValues;
	}

	/**
	 * Copies the argument, so later changes to the caller's list do not reach the port.
	 */
	public void setValueList(List<String> newValueList) {
		this.valueList = new ArrayList<String>(newValueList);
	}

	public void setHasValues(boolean newHasValues) {
		this.hasValues = newHasValues;
	}

	public void setInfinite(boolean newInfinite) {
		this.infinite = newInfinite;
	}

	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();

		output.append("Printing Port\n");

		output.append("'Module.ports[i].switch'\n");
		output.append(_switch);

		output.append("'Module.ports[i].format'\n");
		output.append(format != null ? format.toXML() : "null").append("\n");

		output.append("'Module.ports[i].extensions'\n");
		output.append(StringUtils.print(extensions));

		output.append("'Module.ports[i].type'\n");
		output.append(type).append("\n");

		output.append("'Module.ports[i].order'\n");
		output.append(order).append("\n");

		output.append("'Module.ports[i].cardinality'\n");
		output.append(cardinality).append("\n");

		output.append("'Module.ports[i].infinite'\n");
		output.append(infinite).append("\n");

		output.append("'Module.ports[i].listVariables'\n");
		output.append(StringUtils.print(listVariables));

		output.append("'Module.ports[i].valueList'\n");
		output.append(StringUtils.print(valueList));

		output.append("'Module.ports[i].hasValues'\n");
		output.append(hasValues).append("\n");

		output.append("'Module.ports[i].required'\n");
		output.append(required).append("\n");

		output.append("'Module.ports[i].enabled'\n");
		output.append(enabled).append("\n");

		output.append("\n");
		return output.toString();
	}

}
