package util.pipescript.script;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import util.pipescript.util.Logger;

/**
 * Reads a pipeline document and produces a job-control script for it.
 * 
 * The script type is stored in the parameters of the engine.
 */

public class ScriptEngine {
	
/**
 *  Script targets
 */
public static enum ScriptType { BASH, MAKEFILE, PIPEFILE };

/**
 * XOM parsing state 
 */ 
private Document pipeline;

/**
 *  Flags, parsed from the command line
 */ 
private Parameter parameter = new Parameter();
/**
 * Provides access to instance of parameter class.
 */
public Parameter getParameter() {
	return parameter;
}

/**
 *  open: parse XML into Document
 */
public void open(String fileString) throws ParsingException, IOException {
	File file = new File(fileString);
	Builder parser = new Builder();
	// A ValidityException still carries the parsed document. That document is kept so generation
	// goes on, while other ParsingExceptions reach the caller.
	try {
	    pipeline = parser.build(file);
	} catch(ValidityException e) {
	    pipeline = e.getDocument();	
	    Logger.logger.error(e.getMessage());
	} finally
	{
	    if (parameter.expand)
		expand();
	}
	
}

private void open(InputStream in) throws ParsingException, IOException {
	Builder parser = new Builder();
	try {
	    pipeline = parser.build(in);
	} catch(ValidityException e) {
	    pipeline = e.getDocument();	
	    Logger.logger.error(e.getMessage());
	} finally
	{
	    if (parameter.expand)
		expand();
	}

}

/**
 * Used when the caller already holds a parsed Document, so no parsing errors can occur here.
 */
public void open(Document doc) {
	pipeline = doc;
	if (parameter.expand)
	    expand();	
}
/**
 * Expansion of the pipeline; currently does nothing.
 */
private void expand(){
	return;
}

public ScriptType getScriptType() {
	return parameter.scriptType;
}

/**
 * Store the script type as a parameter.
 * 
 * @param type
 */
private void setScriptType(ScriptType type) {
	parameter.scriptType = type;
}

/**
 * Store the flags for generating the script.
 * @param expand
 * @param factored
 * @param recursive
 * @param abort
 */
private void setParameters(boolean expand, boolean factored, boolean recursive, boolean abort) {
       	parameter.expand = expand;
     	parameter.factored = factored;
      	parameter.recursive = recursive;
     	parameter.abort = abort;
}

/**
 * Inner class with a private constructor, so only a ScriptEngine creates its Parameter. The Script
 * built from it reads the same object, so later flag changes are visible to it.
 */
public class Parameter {
	/**
	 * MAKEFILE is used when none of -p, -r or -s is given.
	 */
	public ScriptType scriptType = ScriptType.MAKEFILE; /**< Type of script to be generated */
	private Parameter() { };
	private boolean expand = false;	/**< If true, expand the pipeline after opening it. */

public boolean factored = false;	 /**< Generate scripts using factored job control.*/
public boolean recursive = false; /**< Generate recursive scripts */

public boolean abort = false;	 /**< Generate scripts that abort whenever one job fails.*/
@Override
public String toString() {
	return String.format("Param=[scriptType=%s; expand=%b; factored=%b; recursive=%b; abort=%b]",
		scriptType, expand, factored, recursive, abort);
}
};

/**
 * Generates the implementation for the script type; null if the script type
 * has no implementation.
 * 
 * @return implementation for the script type.
 */
public Script generateScript() {
	Script script;

	// PIPEFILE has no case and yields null. produceScript returns before reaching this for
	// PIPEFILE.
	switch (parameter.scriptType) {
	case MAKEFILE:
		script = new MakefileScript(parameter);
		break;
	case BASH:
		script = new ShellScript(parameter);
		break;
	default:
		script = null;
	}
	assert script != null : "generateScript: script == null";
	assert script.parameter != null : "generateScript: script.parameter == null";
	return script;
}

/**
 * Produces the target script, or the pipeline document itself
 * for the PIPEFILE script type.
 * 
 * @return target script as string
 */
public String produceScript() {
	// PIPEFILE prints the document back as XML without building a Workflow.
	if (parameter.scriptType == ScriptType.PIPEFILE)
	    return pipeline.toXML();

	Script scripter = generateScript();
	assert scripter != null : "produceScript: scripter == null";
	assert scripter.parameter != null : "produceScript: scripter.parameter == null";
	Workflow workflow = new Workflow(pipeline, scripter);
	return scripter.toScript(workflow);
}


/**
 * Reads a pipeline document from a file or from stdin, and prints the
 * resulting job-control script to stdout.
 */

public static void main(String[] args) {
		
	String usage = "java -jar pipe_script.jar [-s] [-p] [-f] [-r] [-e] [-k] [-v] [-w] [-D] [<filename>]";
 
	ScriptEngine engine = new ScriptEngine();
	
	/**
	 *  process options: values are stored in engine.parameter;
	 */
	// (f)actored, (r)ecursive, (e)xpand, (k)abort, (v)erbose, (w)arning, (D)ebug
	Getopt options = new Getopt("pipe_script", args, "efprskvwD");
	int c;
	// Among -p, -r and -s the last one wins. -r forces MAKEFILE and sets recursive, and a later -s
	// keeps recursive true. Among -v, -w and -D the last one also wins. Unrecognized options match
	// no case and are ignored here.
	while ((c = options.getopt()) != -1) {
	    switch(c) {
	    case 'e':
		engine.parameter.expand = true;
		break;
	    case 'f':
		engine.parameter.factored = true;
		break;
	    case 'k':
		engine.parameter.abort = true;
		break;
	    case 'p':
		engine.parameter.scriptType = ScriptType.PIPEFILE;
		break;
	    case 'r':
		engine.parameter.scriptType = ScriptType.MAKEFILE;
		engine.parameter.recursive = true;
		break;
	    case 's':
		engine.parameter.scriptType = ScriptType.BASH;
		break;
	    case 'v':
		Logger.logger.setLevel(Logger.Level.INFO);
		break;
	    case 'w':
		Logger.logger.setLevel(Logger.Level.WARNING);
		break;
	    case 'D':
		Logger.logger.setLevel(Logger.Level.DEBUG);
		break;
	    }
	} 

	/**
	 *	Process remaining filenames.
	 */
	int optind = options.getOptind();
	// At most one filename may follow the options.
	String[] rest = new String[args.length - optind];
	for (int i = 0; i < rest.length; i++)
	    rest[i] = args[optind + i];

	if (rest.length > 1) { // too many parameters
	    System.err.println("pipe_script: error, too many arguments");
	    System.err.println("usage: " + usage);
	    System.exit(-1);
	}

	String file = "";
	try {
	    // With no filename the document is read from stdin, and "-" is used only as the name in
	    // error messages.
	    if (rest.length == 0) {
		file = "-";
		engine.open(System.in);
	    } else {
		file = rest[0];
		engine.open(file);
	    }
	} catch (ParsingException e) {
	    System.err.println("error while reading " + file + ": " + e.getMessage());
	    System.exit(-1);
	} catch (IOException e) {
	    System.err.println("error while reading " + file + ": " + e.getMessage());
	    System.err.println("usage: " + usage);
	    System.exit(-1);
	} finally {
		if (engine == null) {
			System.err.println("ScriptEngine cannot be initialized.");
			System.exit(-1);
		}
	}
	
	/**
	*  output to stdout
	*/
	System.out.println(engine.produceScript());
	System.exit(0);
}
}
