package ui.gui.workflow;

import data.Filetype;
import data.parameter.Parameter;

import java.util.List;

import validation.TypeCheck;

/**
 * Rules for drawing connections on the canvas.
 */
public class WorkflowDesigner {

	/** Check the file types as usual; a smartline may bridge them if the preferences allow it. */
	public static final int SMARTLINE_DEFAULT = 0;
	/** The caller will put a smartline on the connection, so file types need not match. */
	public static final int SMARTLINE_ALLOWED = 1;
	/** No smartline: the file types must match. */
	public static final int SMARTLINE_NONE = 2;

	/**
	 * Tells whether the output can be connected to the input.
	 *
	 * @return null when the connection is allowed, otherwise the reason it is not
	 */
	public static String canBeConnected(Parameter output, Parameter input, int smartlineFlag, boolean ignoreAlreadyConnected) {
		if (output == null || input == null) {
			return "Both ends of a connection need a parameter.";
		}
		if (output.isInput() || !input.isInput()) {
			return "A connection must go from an output to an input.";
		}
		if (output.getModule() != null && output.getModule() == input.getModule()) {
			return "A module cannot be connected to itself.";
		}
		if (!ignoreAlreadyConnected && output.getConnections().contains(input)) {
			return "These parameters are already connected.";
		}

		String outType = output.getParameterType();
		String inType = input.getParameterType();
		if (Parameter.TYPE_FLOWCONTROL.equals(outType) || Parameter.TYPE_FLOWCONTROL.equals(inType)) {
			return null;
		}
		boolean outFile = Parameter.TYPE_FILE.equals(outType) || Parameter.TYPE_DIRECTORY.equals(outType);
		boolean inFile = Parameter.TYPE_FILE.equals(inType) || Parameter.TYPE_DIRECTORY.equals(inType);
		if (outFile && inFile) {
			if (!outType.equals(inType)) {
				return "A " + outType.toLowerCase() + " cannot be connected to a " + inType.toLowerCase() + ".";
			}
			if (smartlineFlag == SMARTLINE_ALLOWED || fileTypesMatch(output.getFileTypes(), input.getFileTypes())) {
				return null;
			}
			return "The file types of " + output.getName() + " and " + input.getName() + " do not match.";
		}
		if (outFile != inFile) {
			// Values of a file can be passed as a string, but nothing else mixes with files.
			if (Parameter.TYPE_STRING.equals(inType)) {
				return null;
			}
			return "A " + String.valueOf(outType).toLowerCase() + " cannot be connected to a " + String.valueOf(inType).toLowerCase() + ".";
		}
		if (inType == null || inType.equals(outType) || Parameter.TYPE_STRING.equals(inType)) {
			return null;
		}
		if (Parameter.TYPE_ENUMERATED.equals(outType) || Parameter.TYPE_ENUMERATED.equals(inType)) {
			return null;
		}
		return "A " + String.valueOf(outType).toLowerCase() + " cannot be connected to a " + inType.toLowerCase() + ".";
	}

	/**
	 * An empty list stands for any file; otherwise one pair of compatible types is enough.
	 */
	private static boolean fileTypesMatch(List<Filetype> out, List<Filetype> in) {
		if (out == null || in == null || out.isEmpty() || in.isEmpty()) {
			return true;
		}
		for (Filetype a : out) {
			for (Filetype b : in) {
				if (TypeCheck.isCompatibleTypes(a, b)) {
					return true;
				}
			}
		}
		return false;
	}
}
