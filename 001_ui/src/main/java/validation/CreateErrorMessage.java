/*
 * Turns validation results into user-facing error text. Each find...Message method reads a flag or
 * error-type string from the object it is given, picks the branch whose literal matches, and
 * builds one message in a StringBuilder from that object's parameter name, module ID, path or
 * counts; the remaining methods return fixed text. All methods are static and share no state, so
 * they can be called in any order. A string that matches no branch yields an empty message, while
 * a null flag throws because equals is called on it.
 */
package validation;

import data.URL;

import pipeline.Constants;

import validation.parameters.CardinalityParameter;
import validation.parameters.IOParameter;
import validation.parameters.RequiredParameter;
import validation.parameters.StringOutputParameter;
import validation.parameters.TypeCheckParameter;

public class CreateErrorMessage {

    /**
     * Returns a String description of the IO issue.
     */
    public static String findIOParameterMessage(IOParameter currentParameter) {

	// The flag is tested in three independent if-chains rather than one; because every literal
	// occurs only once across them, at most one branch appends, and an unknown flag leaves the
	// builder empty so "" is returned.
	StringBuilder sb = new StringBuilder();
	
	// Three input flags share one sentence. For example flag "inputList", name "files" and path
	// "/data/a.list" give "The following input value for parameter files does not exist or is
	// invalid: /data/a.list".
	if(currentParameter.getIoeFlag().equals("inputFile") || 
	   currentParameter.getIoeFlag().equals("input") ||
	   currentParameter.getIoeFlag().equals("inputList")) {
	    sb.append("The following input value for parameter " + 
		      currentParameter.getParameterName() +
		      " does not exist or is invalid: " +
		      currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("inputFileDataSource")) {
	    // The data source and study variants report only the path, with no parameter name.
	    sb.append("The following input value in the data source does not exist or is invalid: " + currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("inputFileStudy")) {
	    sb.append("The following input value in the study does not exist or is invalid: " + currentParameter.getPath());
	} else if(currentParameter.getIoeFlag().equals("inputNeedsFile")) {
            sb.append("The following needs file for parameter " + currentParameter.getParameterName() + " is missing: " + currentParameter.getPath());
        } else if(currentParameter.getIoeFlag().equals("inputTypeCheck")) {
            sb.append("An incorrect file type for input parameter " + currentParameter.getParameterName() + " was entered.  The current input value is invalid: " + currentParameter.getPath());
        } else if(currentParameter.getIoeFlag().equals("inputDirectory")) {
	    sb.append("The following input directory for parameter " +
		      currentParameter.getParameterName() +
		      " does not exist or is invalid: " +
		      currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("inputDirectorySource")) {
	    // Two appends build one sentence; only the directory source path is reported.
	    sb.append("The following input directory ");
	    sb.append("source doesn't contain matched files or directories in it: " + currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("inputInvalidList")) {
	    sb.append("The following input list for parameter " + 
		      currentParameter.getParameterName() + 
		      " is invalid (a .list file extension is required): " + 
		      currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("inputInvalidIntermediateBinding")) {
	    // Unlike most branches this one reports the module ID and parameter name but not the path.
	    sb.append("A value cannot be bound to the " + 
		      currentParameter.getParameterName() +
		      " parameter in the " +
		      currentParameter.getModuleID() + 
		      " module.  Bindings are not allowed for intermediate input parameters that have connections from preceding modules.");
	} else if (currentParameter.getIoeFlag().equals("inputInvalidEnum")) {
	    sb.append("The following value in the enumerated list file for parameter " +
		      currentParameter.getParameterName() + 
		      " has not been defined in the module definition: " + 
		      currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("noFileTypesSpecified")) {
	   // Same wording as the noFileTypesSpecified case in findTypecheckMessage, but here the name
	   // comes from getParameterName.
	   sb.append("No file types have been specified for parameter " +
		     currentParameter.getParameterName() +
		     ".  At least one file type must be selected.");
	} else if (currentParameter.getIoeFlag().equals("binaryData")) {
	    // Reports the path, parameter name and module ID together in one sentence.
	    sb.append("A list file cannot contain binary data.  Check the contents of file " + 
		       currentParameter.getPath() + " for the " + 
		       currentParameter.getParameterName() + " parameter of module " +
		       currentParameter.getModuleID());
	} else if (currentParameter.getIoeFlag().equals("inputInvalidVariable")) {
	    sb.append("The following variable for parameter " + 
		      currentParameter.getParameterName() + 
		      " does not exist: " + 
		      currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("inputIllegalDirInFileParam")) {
	    // Escaped quotes wrap name and path, e.g. name in and path /tmp give: A directory is not
	    // permitted in the parameter "in" path "/tmp". Please enter in a file name.
	    sb.append("A directory is not permitted in the parameter \"" + currentParameter.getParameterName() + "\" path \"" + 
			currentParameter.getPath() + "\". Please enter in a file name.");
	} else if (currentParameter.getIoeFlag().equals("inputInvalidBaseTransformation")) {
	    // Built with three appends; only the parameter name is included, no path, and the text
	    // matches the output variant further down.
	    sb.append("The transformation base value entered for parameter ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" is invalid.");
	} else if (currentParameter.getIoeFlag().equals("illegalInputBaseParam")) {
	     // Rejects a base on an input parameter; only the parameter name is reported.
	     sb.append("Transformation bases are not permitted for input parameters.  Please remove the base from parameter ");
	     sb.append(currentParameter.getParameterName());
	     sb.append(".");
	}
	
	// The second chain mixes output flags with inputInvalidDirDump and listWithinList; placement
	// has no effect because only exact string equality selects a branch.
	if(currentParameter.getIoeFlag().equals("outputFile") || 
	   currentParameter.getIoeFlag().equals("output") ||
	   currentParameter.getIoeFlag().equals("outputList")) {
	    sb.append("The following output for parameter " + 
		      currentParameter.getParameterName() +
		      " does not exist or is invalid: " +
		      currentParameter.getPath());
	} else if(currentParameter.getIoeFlag().equals("outputDirectory")) {
	    sb.append("The following output directory for parameter " +
		      currentParameter.getParameterName() + 
		      " does not exist or is invalid: " +
		      currentParameter.getPath());
	} else if(currentParameter.getIoeFlag().equals("outputTypeCheck")) {
	    // Mirrors the inputTypeCheck text with "output" in place of "input".
	    sb.append("An incorrect file type for output parameter " + currentParameter.getParameterName() + " was entered.  The current output value is invalid: " + currentParameter.getPath());
        } else if (currentParameter.getIoeFlag().equals("outputInvalidList")) {
	    sb.append("The following output list for parameter " + 
		      currentParameter.getParameterName() +
		      " is invalid (a .list file extension is required): " + 
		      currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("inputInvalidDirDump")) {
            try {
                // The stored path is parsed as a data.URL and only its path part, trimmed, is
                // shown; if construction or getPath throws, nothing is appended and this flag
                // returns "".
                URL fileURLQuoted = new URL(currentParameter.getPath());
                String fileURL = fileURLQuoted.getPath().trim();
                sb.append("The specified path " + fileURL + " for the directory dump cannot be an existing file.");
            } catch (Exception exc) {
                //eaten
            }
	} else if (currentParameter.getIoeFlag().equals("outputInvalidVariable")) {
	    // Same text as the inputInvalidVariable branch; the two flags differ only in which chain
	    // tests them.
	    sb.append("The following variable for parameter " + 
		      currentParameter.getParameterName() + 
		      " does not exist: " + 
		      currentParameter.getPath());
	} else if (currentParameter.getIoeFlag().equals("outputIllegalDirInFileParam")) {
	    sb.append("A directory is not permitted in the parameter \"" + currentParameter.getParameterName() + "\" path \"" + 
			currentParameter.getPath() + "\". Please enter in a file name.");
	} else if (currentParameter.getIoeFlag().equals("outputNotNFSInFileParam")) {

	    // The literal pieces are joined into one string; parameter name and path are both wrapped
	    // in double quotes.
	    sb.append("File is not under network/shared file system " +
			"and may be inaccessable at runtime. " +
			"Parameter: \""+
			currentParameter.getParameterName() +
			"\", path: \""+
			currentParameter.getPath() + "\"");
	   
	} else if (currentParameter.getIoeFlag().equals("outputInvalidBaseTransformation")) {
	    sb.append("The transformation base value entered for parameter ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" is invalid.");
	} else if (currentParameter.getIoeFlag().equals("outputInvalidCardinalityBase")) {
	     // Shares the "is invalid." ending with the transformation-base branches but says only
	     // "base value".
	     sb.append("The base value entered for parameter ");
	     sb.append(currentParameter.getParameterName());
	     sb.append(" is invalid.");
	} else if (currentParameter.getIoeFlag().equals("listWithinList")) {
	    try {
		// As with the directory-dump branch, only the trimmed path part of the parsed URL is
		// shown, and any exception during parsing leaves the message empty.
		URL fileURLQuoted = new URL(currentParameter.getPath());
		String fileURL = fileURLQuoted.getPath().trim();
		sb.append("The list file " + fileURL + " is inside a list file from Parameter " + 
			  currentParameter.getParameterName() + ". " + 
			  "List flies within a list file are not supported.");
	    } catch (Exception exc) {
		// ignored
	    }
	}
	
	// The third chain holds a single flag; it names the parameter at which the reported chain of
	// bases begins.
	if(currentParameter.getIoeFlag().equals("invalidBaseChaining")) {
	     sb.append("Base chaining is not allowed.  Check your transformation bases beginning with the ");
	     sb.append(currentParameter.getParameterName());
	     sb.append(" parameter.");
	
	}

	// Empty when the flag matched no literal or when one of the two URL-parsing branches threw.
	return sb.toString();

    }

    public static String findCardinalityParameterMessage(CardinalityParameter currentParameter) {

	// As in findIOParameterMessage, four independent checks on getErrorType use distinct literals,
	// so at most one message is built and an unknown type returns "".
	StringBuilder sb = new StringBuilder();

	// Only formats the counts; the multiple-of-cardinality rule is not checked here. E.g. variable
	// count 5 and cardinality 2 give "The number of bound input files is 5 and the cardinality of
	// parameter X is 2." followed by the rule.
	if(currentParameter.getErrorType().equals("inputBoundParam")) {
	    sb.append("The number of bound input files is ");
	    sb.append(currentParameter.getVariableCount());
	    sb.append(" and the cardinality of parameter ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" is ");
	    sb.append(currentParameter.getParamCardinality());
	    sb.append(".  The number of bound input files must be a multiple of the cardinality.");
	} else if(currentParameter.getErrorType().equals("inputUnboundIntermediateParam")) {
	    // Compares outputs generated upstream with the cardinality instead of bound files, e.g.
	    // module M with 7 generated outputs and cardinality 3.
	    sb.append("The number of generated outputs at the current module ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(" is ");
	    sb.append(currentParameter.getGeneratedOutputs());
	    sb.append(", but the cardinality of parameter ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" is ");
	    sb.append(currentParameter.getParamCardinality());
	    sb.append(".  The number of previously generated outputs must be a multiple of the cardinality.");
	}

	if (currentParameter.getErrorType().equals("outputMultipleConnections")) {
		// Chained appends; only the module ID of the data sink is inserted.
		sb.append("Multiple connections for data sinks allowed ONLY for directory dumps.");
		sb.append(" Data sink ").append(currentParameter.getModuleID());
		sb.append(" is not directory dump and has more than one connection.");
		sb.append(" Set current data sink to directory dump or change number of connections to 1.");
	}

	if(currentParameter.getErrorType().equals("outputBoundParam")) {
	    sb.append("The number of bound output files is ");
	    sb.append(currentParameter.getVariableCount());
	    sb.append(" and the cardinality of parameter ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" is ");
	    sb.append(currentParameter.getParamCardinality());
	    sb.append(".  The number of bound output files must be a multiple of the cardinality.");
	} else if(currentParameter.getErrorType().equals("outputUnboundIntermediateParam")) {
	    // Same text as the input unbound-intermediate branch; only the error type differs, so both
	    // show generated outputs against cardinality.
	    sb.append("The number of generated outputs at the current module ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(" is ");
	    sb.append(currentParameter.getGeneratedOutputs());
	    sb.append(", but the cardinality of parameter ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" is ");
	    sb.append(currentParameter.getParamCardinality());
	    sb.append(".  The number of previously generated outputs must be a multiple of the cardinality.");

	} else if(currentParameter.getErrorType().equals("outputBoundIntermediateParam")) {
	    // Here the bound-file count must equal, not divide into, the generated count; e.g. 4
	    // generated outputs and 3 bound files produce this message with both numbers.
	    sb.append("The number of generated outputs at the current module ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(" is ");
	    sb.append(currentParameter.getGeneratedOutputs());
	    sb.append(", but the number of bound output files for the output parameter ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" is ");
	    sb.append(currentParameter.getVariableCount());
	    sb.append(".  The number of bound output files must be EQUAL to the number of outputs previously generated.");

	} else if(currentParameter.getErrorType().equals("outputBoundIntermediateParamDir")) {
	    sb.append("The number of generated outputs at the current module ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(" is ");
	    sb.append(currentParameter.getGeneratedOutputs());
	    sb.append(", but the number of bound output files for the output parameter ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" is ");
	    sb.append(currentParameter.getVariableCount());
	    sb.append(".  The number of bound output files must be EQUAL to the number of outputs previously generated.");
	    // The directory variant is the previous message plus one extra hint sentence about Data
	    // Sinks and Directory Dump.
	    sb.append(" If you want to have all the output in a directory, please use a Data Sink and check Direcotry Dump under Data tab.");
	}
	
	// The limit is read from Constants.MAX_ALLOWED_CARDINALITY on each call and shown twice; the
	// generated-output count from the parameter is reported as the number of commands.
	if (currentParameter.getErrorType().equals("inputModuleCardinalityOverflow")) {
		sb.append("The ").append(currentParameter.getModuleID());
		sb.append(" module has generated ").append(currentParameter.getGeneratedOutputs());
		sb.append(" commands, which is more than maximum allowed ").append(Constants.MAX_ALLOWED_CARDINALITY).append(".");
		sb.append("Please check if you have mismatched inputs by mistake. Please also consider splitting ");
		sb.append("one huge list of inputs into several smaller ones and run as different workflows. ");
		sb.append("If you need more than ").append(Constants.MAX_ALLOWED_CARDINALITY);
		sb.append(" commands in one workflow, ");
		sb.append("please email the Pipeline team at ").append("team@app-support.example");
		sb.append(" and we can accommodate your request.");
	}

	return sb.toString();

    }

    public static String findStringOutputParameterMessage(StringOutputParameter sop) {
	// Unlike the flag-driven methods, this always builds the same three-part sentence, so the
	// result is never empty.
	StringBuilder sb = new StringBuilder();

	// getParam1 and getModule1 must both be non-null since getName is called on each. E.g. param
	// "out", module "Sort", type "String" give "Output parameter out for module Sort cannot be
	// type String".
	sb.append("Output parameter ").append(sop.getParam1().getName());
	sb.append(" for module ").append(sop.getModule1().getName());
	sb.append(" cannot be type ").append(sop.getParam1().getParameterType());

	return sb.toString();
    }

    public static String findRequiredParameterMessage(RequiredParameter currentParameter) {

	StringBuilder sb = new StringBuilder();

	// One else-if chain on getMsgType, which must be non-null; at most one branch appends and an
	// unmatched type returns "".
	if(currentParameter.getMsgType().equals("requiredParameterMissing")) {
	    sb.append("The ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" parameter with Module ID ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(" is required but has not been entered by the user.");
	} else if(currentParameter.getMsgType().equals("requiredParameterNotEnabled")) {
	    sb.append("The ");
	    sb.append(currentParameter.getParameterName());
	    sb.append(" parameter with Module ID ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(" is required but has not been enabled in the workflow.");	    
	} else if (currentParameter.getMsgType().equals("requiredDataSourceEmpty")) {
	    // Only the module ID is inserted; the data source, sink and study messages carry no
	    // parameter name.
	    sb.append("The input for module ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(" has not been specified.");
	} else if(currentParameter.getMsgType().equals("requiredDataSinkEmpty")) {
	    sb.append("No values have been entered into the data sink ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(".");
	} else if(currentParameter.getMsgType().equals("requiredDirDumpEmptyPath")) {
	    // The dump path and import path messages share the "; it cannot be left blank." ending
	    // after the module ID.
	    sb.append("The path for a directory dump must be specified for data sink ");
	    sb.append(currentParameter.getModuleID());
	    sb.append("; it cannot be left blank.");
	} else if(currentParameter.getMsgType().equals("requiredDataSourceEmpty")) {
	    sb.append("The path for a directory source must be specified for data source ");
	    sb.append(currentParameter.getModuleID());
	    sb.append("; it cannot be left blank.");
	} else if(currentParameter.getMsgType().equals("requiredImportDataEmptyPath")) {
	    sb.append("The path for an import data must be specified for study ");
	    sb.append(currentParameter.getModuleID());
	    sb.append("; it cannot be left blank.");
	} else if(currentParameter.getMsgType().equals("requiredImportDataInvalidRule")) {
	    sb.append("An import data rule specified for study ");
	    sb.append(currentParameter.getModuleID());
	    sb.append(" is not allowed to submit for execution. Click on Show Items and OK to save the items in the study. ");

 	}

	return sb.toString();

    }

    public static String findTypecheckMessage(TypeCheckParameter currentParameter) {

	StringBuilder sb = new StringBuilder();

	// The first branch appends getParam1().getName(); the other branches append the parameter and
	// module objects themselves, so their text comes from String.valueOf, i.e. toString, printing
	// "null" for a null object.
	if(currentParameter.getErrorType().equals("noFileTypesSpecified")) {

	    sb.append("No file types have been specified for parameter ");
	    sb.append(currentParameter.getParam1().getName());
	    sb.append(".  At least one file type must be selected.");

	} else if(currentParameter.getErrorType().equals("parameterTypeCheckBetweenModules")) {

	    sb.append("The connection from parameter ");
	    sb.append(currentParameter.getParam1());
	    sb.append(" of module ");
	    sb.append(currentParameter.getModule1());
	    sb.append(" to the parameter ");
	    sb.append(currentParameter.getParam2());
	    sb.append(" of module ");
	    sb.append(currentParameter.getModule2());
	    sb.append(" is not valid.  Check types of both parameters.");

	} else if(currentParameter.getErrorType().equals("typeCheckBetweenModules")) {

	    sb.append("The connection from parameter ");
	    sb.append(currentParameter.getParam1());
	    sb.append(" of module ");
	    sb.append(currentParameter.getModule1());
	    sb.append(" to the parameter ");
	    sb.append(currentParameter.getParam2());
	    sb.append(" of module ");
	    sb.append(currentParameter.getModule2());
	    sb.append(" is not valid.  Check the file types on both parameters.");

	} else if(currentParameter.getErrorType().equals("typeCheckCommonBetweenChildren")) {

	    // Only the first module is named; the second parameter and module are not used here.
	    sb.append("All child modules from module ");
	    sb.append(currentParameter.getModule1());
	    sb.append(" must have a filetype in common.");

	}

	return sb.toString();
    }

    public static String findMultipleServersMessage() {

	// Takes no input; the same three sentences are returned on every call.
	StringBuilder sb = new StringBuilder();
	
	sb.append("More than one server has been referenced in your workflow.  ");
	sb.append("Pipeline does not support more than one remote server.  ");
	sb.append("Please use Tools -> Server Changer to modify your workflow accordingly.");

	return sb.toString();

    }

    public static String noExecutablesMessage() {
    	StringBuilder sb = new StringBuilder();
        // Fixed text; no workflow data is read.
        sb.append("The workflow does not contain any executable modules. ");
        sb.append("Create module by right-click  > New > Module... or browse ");
        sb.append("the server library on the left panel.");

        return sb.toString();
    }

    public static String findIncompatibleVersionsMessage() {
    	StringBuilder sb = new StringBuilder();

        sb.append("Unable to process workflow.  ");
    	// Read once so both comparisons below use the same build number.
    	int build = Constants.buildNumber;

    	// && binds tighter than ||, so this is (not Vista and build >= 1854) or (Vista and build
    	// >= 2072); e.g. build 2000 gets the update hint when isVista is false and the download
    	// text when it is true.
    	if(!Constants.isVista && build >= 1854  ||
            Constants.isVista && build >= 2072) {
	    sb.append("Update to the latest version by clicking Help -> Check for Updates...");
	} else {
	    sb.append("Download the latest version of the Pipeline client at ");
	    sb.append("http://www.app-downloads.example");
	}
	
	return sb.toString();

    }

}
