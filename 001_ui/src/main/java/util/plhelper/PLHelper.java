/*
 * Command-line tool with five modes, chosen by the first argument: two modes extract text from a
 * file and print it line by line, and three modes add, update or remove an XML element through
 * MetadataFile. main wraps the raw arguments in a PLHelper, and run hands control to processArgs.
 * processArgs first maps the mode code to an Option, then parses and checks the remaining
 * arguments for that mode. Finally it calls the static extract helpers or the matching
 * MetadataFile method. Every usage or runtime error ends the JVM through System.exit with status
 * 1, while help and version requests exit with 0.
 */
package util.plhelper;

import data.file.MetadataFile;

import java.io.File;
import java.util.List;

public class PLHelper implements Runnable {
	
	/**
	 * Chosen from the two-letter codes DS, DL, XA, XU and XR, compared without regard to case.
	 */
	public static enum Option {
		DATA_EXTRACT_STRING, DATA_EXTRACT_LOCATION,
		XML_ADD, XML_UPDATE, XML_REMOVE
	};
	
	/**
	 * Stays null until processArgs maps arguments[0]; by the second stage of processArgs it is
	 * always set, because an unknown code exits first.
	 */
	private Option option;
	private String[] arguments;
	/**
	 * Printed to stdout with exit 0 for an explicit help request, and to stderr with exit 1 when
	 * no arguments are given or the mode code is unknown.
	 */
	private String helpString = 
		"Usage: java -jar PLHelper.jar DS input_file -s=start_string \n" +
		"                 [-e=end_string] [-mc] \n" +
		"Data extraction based on start string and end string. End string is optional, \n" +
		" if not specified, it will be the end of line. Case is insensitive by defult, \n" +
		" to enable match case, give -mc option\n\n" +
		"Usage: java -jar PLHelper.jar DL input_file -r=row -c=col \n" +
		"                 [-d=delimiter] \n" +
		"Data extraction based on row and column location. By detault, row and column is\n" +
		" character count. Use -d=delimiter to specify special delimiter for row and \n" +
		" column counts.\n\n" +
		"Usage: java -jar PLHelper.jar XA input_file [-xpath=add_xpath]\n" +
		"                 [-n=element_name] -v=element_value [output_file]\n" +
		"XML update - addition. Add a new element with specified element name and value\n" +
		" to the location specified by XPath. If XPath is not specified, it will be\n" +
		" appended as the last element of the root node. If element name is not\n" +
		" specified, a random name will be used as element name. If output_file is \n" +
		" specified, the result XML will be saved there. Otherwise, the input file \n" +
		" will be overwritten.\n\n" +
		"Usage: java -jar PLHelper.jar XU input_file -xpath=update_xpath \n" +
		"                 -v=element_value [output_file]\n" +
		"XML update - update. Update an existing XML element's value. If output_file is\n" +
		" specified, the result XML will be saved there. Otherwise, the input file will\n" +
		" be overwritten.\n\n" +
		"Usage: java -jar PLHelper.jar XR input_file -xpath=remove_xpath [output_file]\n" +
		"XML update - remove. Remove an existing XML element. If output_file is \n" +
		" specified, the result XML will be saved there. Otherwise, the input file will\n" +
		" be overwritten.\n";

	public PLHelper(String[] args) {
		this.arguments = args;
	}
	
	/**
	 * Runs in two stages: pick the mode from arguments[0], then loop over arguments[1..] for that
	 * mode. Flags are matched by prefix with startsWith, so any argument beginning with "-s"
	 * counts as the start flag. The first argument that is not a flag becomes the input file, the
	 * second the output file in XML modes, and any further one exits. Required values are checked
	 * only after the loop, so flags may appear in any order.
	 */
	private void processArgs() {
		if (arguments.length < 1) {
			System.err.println(helpString);
			System.exit(1);
		} else if (arguments[0].equals("-version") || 
					arguments[0].equals("--version")) {
			System.out.println("Pipeline Helper Version 0.1");
			System.exit(0);
		} else if (arguments[0].equals("-h") ||
					arguments[0].equals("-help") ||
					arguments[0].equals("--help")) {
			System.out.println(helpString);
			System.exit(0);
		} else {
			// Only the mode code is lowercased; "-h", "-help", "--help" and the version flags
			// above must match exactly.
			if (arguments[0].toLowerCase().equals("ds")) {
				option = Option.DATA_EXTRACT_STRING;
			} else if (arguments[0].toLowerCase().equals("dl")) {
				option = Option.DATA_EXTRACT_LOCATION;
			} else if (arguments[0].toLowerCase().equals("xa")) {
				option = Option.XML_ADD;
			} else if (arguments[0].toLowerCase().equals("xu")) {
				option = Option.XML_UPDATE;
			} else if (arguments[0].toLowerCase().equals("xr")) {
				option = Option.XML_REMOVE;
			} else {
				System.err.println("Invalid option. " +
						"Must give either dataExtract or xmlUpdate\n");
				System.err.println(helpString);
				System.exit(1);
			}
		}
		
		if (option == Option.DATA_EXTRACT_STRING) {
			String startStr = null;
			// Left empty when -e is absent; the help text describes that case as "up to the end of
			// line".
			String endStr = "";
			boolean matchCase = false;
			File inputFile = null;
			
			for (int i = 1; i < arguments.length; i++) {
				// A flag without "=" makes getArgString exit. "-mc" is the only flag here that
				// takes no value, and any argument starting with "-mc" turns case matching on.
				if (arguments[i].startsWith("-s")) {
					startStr = getArgString(arguments[i]);
				} else if (arguments[i].startsWith("-e")) {
					endStr = getArgString(arguments[i]);
				} else if (arguments[i].startsWith("-mc")) {
					matchCase = true;
				} else if (inputFile == null) {
					inputFile = new File(arguments[i]);
					// The file is checked as soon as it is seen, so an unreadable path exits
					// before any later arguments are parsed.
					if (!inputFile.canRead()) {
						System.err.println("Invalid input file given: " +
								arguments[i] + "\n");
						System.exit(1);
					}
				} else {
					System.err.println("Unrecognized argument option: "
							+ arguments[i] + "\n");
					System.exit(1);
				}
			}
			// startStr starts as null so that a missing -s can be told apart from "-s=", which
			// yields an empty string and is accepted.
			if (startStr == null) {
				System.err.println("Missing argument: -s=start_string\n");
				System.exit(1);
			} else if (inputFile == null) {
				System.err.println("Missing argument: input_file\n");
				System.exit(1);
			}
			// This call has no catch of its own; unlike the DL branch below, failures here are not
			// turned into an exit code.
			List<String> rv = extractDataString(inputFile, startStr,
					endStr, matchCase);
			for (String s : rv) {
				System.out.println(s);
			}
		} else if (option == Option.DATA_EXTRACT_LOCATION) {
			// -1 marks "not given". getArgInteger rejects negative values, so a negative value
			// after the loop can only mean the flag was missing; 0 is accepted for both.
			int row = -1;
			int col = -1;
			String delimiter = "";
			File inputFile = null;
			
			for (int i = 1; i < arguments.length; i++) {
				if (arguments[i].startsWith("-r")) {
					row = getArgInteger(arguments[i]);
				} else if (arguments[i].startsWith("-c")) {
					col = getArgInteger(arguments[i]);
				} else if (arguments[i].startsWith("-d")) {
					delimiter = getArgString(arguments[i]);
				} else if (inputFile == null) {
					inputFile = new File(arguments[i]);
					if (!inputFile.canRead()) {
						System.err.println("Invalid input file given: " +
								arguments[i] + "\n");
						System.exit(1);
					}
				} else {
					System.err.println("Unrecognized argument option: "
							+ arguments[i] + "\n");
					System.exit(1);
				}
			}
			if (row < 0 || col < 0) {
				System.err.println("Invalid/missing row/column\n");
				System.exit(1);
			} else if (inputFile == null) {
				System.err.println("Missing argument: input_file\n");
				System.exit(1);
			}
			// Any exception from location extraction becomes its message on stderr followed by
			// exit 1.
			try {
				List<String> rv = extractDataLocation(inputFile, row, col,
						delimiter);
				for (String s : rv) {
					System.out.println(s);
				}
			} catch (Exception e) {
				System.err.println(e.getMessage());
				System.exit(1);
			}
		} else if (option == Option.XML_ADD) {
			// When -xpath or -n is omitted, both are passed to addElement as empty strings. The
			// help text says this appends under the root node and uses a random element name.
			String xpath = "";
			String elementName = "";
			String elementValue = null;
			MetadataFile inputFile = null;
			File outputFile = null;
			
			for (int i = 1; i < arguments.length; i++) {
				if (arguments[i].startsWith("-xpath")) {
					xpath = getArgString(arguments[i]);
				} else if (arguments[i].startsWith("-n")) {
					elementName = getArgString(arguments[i]);
				} else if (arguments[i].startsWith("-v")) {
					elementValue = getArgString(arguments[i]);
				} else if (inputFile == null) {
					// The first positional argument must parse as valid XML. The second, if
					// present, is only wrapped as a File and is not checked here.
					inputFile = new MetadataFile(arguments[i]);
					if (!inputFile.isValidXML()) {
						System.err.println("Invalid input file given: " +
								arguments[i] + "\n");
						System.exit(1);
					}
				} else if (outputFile == null) {
					outputFile = new File(arguments[i]);
				} else {
					System.err.println("Unrecognized argument option: "
							+ arguments[i] + "\n");
					System.exit(1);
				}
			}
			if (elementValue == null) {
				System.err.println("Missing argument: -v=element_value\n");
				System.exit(1);
			} else if (inputFile == null) {
				System.err.println("Missing argument: input_file\n");
				System.exit(1);
			} else if (outputFile == null && !inputFile.canWrite()) {
				System.err.println("Cannot write to input file: +" +
						inputFile.getPath() + "\n");
				System.exit(1);
			}
			// Any failure in addElement is reduced to a generic message and exit 1. The success
			// line prints only when no exception is thrown.
			try {
				inputFile.addElement(xpath, elementName, elementValue,
						outputFile);
			} catch (Exception e) {
				System.err.println("Failed to add " + elementValue);
				System.exit(1);
			}
			System.out.println("Element added successfully");
		} else if (option == Option.XML_UPDATE) {
			// Unlike the add mode, xpath starts as null here, so a missing -xpath is reported as
			// an error.
			String xpath = null;
			String elementValue = null;
			MetadataFile inputFile = null;
			File outputFile = null;
			
			for (int i = 1; i < arguments.length; i++) {
				if (arguments[i].startsWith("-xpath")) {
					xpath = getArgString(arguments[i]);
				} else if (arguments[i].startsWith("-v")) {
					elementValue = getArgString(arguments[i]);
				} else if (inputFile == null) {
					inputFile = new MetadataFile(arguments[i]);
					if (!inputFile.isValidXML()) {
						System.err.println("Invalid input file given: " +
								arguments[i] + "\n");
						System.exit(1);
					}
				} else if (outputFile == null) {
					outputFile = new File(arguments[i]);
				} else {
					System.err.println("Unrecognized argument option: "
							+ arguments[i] + "\n");
					System.exit(1);
				}
			}
			if (xpath == null) {
				System.err.println("Missing argument: -xpath=update_xpath\n");
				System.exit(1);
			} else if (elementValue == null) {
				System.err.println("Missing argument: -v=element_value\n");
				System.exit(1);
			} else if (inputFile == null) {
				System.err.println("Missing argument: input_file\n");
				System.exit(1);
			} else if (outputFile == null && !inputFile.canWrite()) {
				System.err.println("Cannot write to input file: +" +
						inputFile.getPath() + "\n");
				System.exit(1);
			}
			try {
				inputFile.updateElement(xpath, elementValue, outputFile);
			} catch (Exception e) {
				System.err.println("Failed to update " + elementValue);
				System.exit(1);
			}
			System.out.println("Element updated successfully");
		} else if (option == Option.XML_REMOVE) {
			// Remove mode takes no value flag; it needs only -xpath and the input file.
			String xpath = null;
			MetadataFile inputFile = null;
			File outputFile = null;
			
			for (int i = 1; i < arguments.length; i++) {
				if (arguments[i].startsWith("-xpath")) {
					xpath = getArgString(arguments[i]);
				} else if (inputFile == null) {
					inputFile = new MetadataFile(arguments[i]);
					if (!inputFile.isValidXML()) {
						System.err.println("Invalid input file given: " +
								arguments[i] + "\n");
						System.exit(1);
					}
				} else if (outputFile == null) {
					outputFile = new File(arguments[i]);
				} else {
					System.err.println("Unrecognized argument option: "
							+ arguments[i] + "\n");
					System.exit(1);
				}
			}
			if (xpath == null) {
				System.err.println("Missing argument: -xpath=remove_xpath\n");
				System.exit(1);
			} else if (inputFile == null) {
				System.err.println("Missing argument: input_file\n");
				System.exit(1);
			} else if (outputFile == null && !inputFile.canWrite()) {
				System.err.println("Cannot write to input file: +" +
						inputFile.getPath() + "\n");
				System.exit(1);
			}
			try {
				inputFile.removeElement(xpath, outputFile);
			} catch (Exception e) {
				System.err.println("Failed to remove " + xpath);
				System.exit(1);
			}
			System.out.println("Element removed successfully");
		}
	}
	
	/**
	 * Returns everything after the first "=": "-s=a=b" yields "a=b", and "-s=" yields an empty
	 * string. An argument with no "=" exits instead of returning.
	 */
	private String getArgString(String arg) {
		String value = "";
		if (arg.contains("=")) {
			value = arg.substring(arg.indexOf("=") + 1);
		} else {
			System.err.println("Invalid argument given: " + arg + "\n" +
					"Type 'java -jar PLHelper.jar --help' for help.");
			System.exit(1);
		}
		return value;
	}

	/**
	 * "-r=3" yields 3. "-r=x", "-r=-2" or a bare "-r" print the same message and exit, so the
	 * initial 0 is never returned by a failing path.
	 */
	private int getArgInteger(String arg) {
		int value = 0;
		if (arg.contains("=")) {
			try {
				value = Integer.parseInt(arg.substring(arg.indexOf("=") + 1));
			} catch (Exception e) {
				System.err.println("Invalid argument given: " + arg + "\n" +
						"Type 'java -jar PLHelper.jar --help' for help.");
				System.exit(1);
			}
			if (value < 0) {
				System.err.println("Invalid argument given: " + arg + "\n" +
						"Type 'java -jar PLHelper.jar --help' for help.");
				System.exit(1);
			}
		} else {
			System.err.println("Invalid argument given: " + arg + "\n" +
					"Type 'java -jar PLHelper.jar --help' for help.");
			System.exit(1);
		}
		return value;
	}

	/**
	 * Passes the file's absolute path to ExtractorStringBased together with skipLines and
	 * countEmpty, which the shorter overload does not take.
	 */
	public static List<String> extractDataString(File inputFile,
			int skipLines, boolean countEmpty, String startStr,
			String endStr, boolean matchCase) {
		ExtractorStringBased esb = 
				new ExtractorStringBased(inputFile.getAbsolutePath(),
						skipLines, countEmpty, startStr, endStr, matchCase);
		return esb.getOutput();
	}
	
	/**
	 * This is the form the DS mode calls; it supplies only the start string, end string and case
	 * flag.
	 */
	public static List<String> extractDataString(File inputFile,
			String startStr, String endStr, boolean matchCase) {
		ExtractorStringBased esb = 
				new ExtractorStringBased(inputFile.getAbsolutePath(),
						startStr, endStr, matchCase);
		return esb.getOutput();
	}
	
	/**
	 * Exceptions from ExtractorLocationBased propagate to the caller; the DL mode catches them and
	 * exits.
	 */
	public static List<String> extractDataLocation(File inputFile, int row,
			int col, String delimiter) throws Exception {
		ExtractorLocationBased elb = 
				new ExtractorLocationBased(inputFile.getAbsolutePath(),
						row, col, delimiter);
		return elb.getExtractedData();
	}
	
	/**
	 * Running this on another thread still ends the whole JVM on any error, help or version
	 * request, because processArgs calls System.exit.
	 */
	@Override
	public void run() {
		processArgs();
	}

	/**
	 * Builds the helper and runs it on the calling thread; nothing else happens after run returns.
	 */
	public static void main(String[] args) {
		new PLHelper(args).run();
	}

}
