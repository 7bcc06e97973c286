package translation.clObject;

import data.URL;
import data.parameter.Parameter;

import java.util.LinkedList;
import java.util.List;

import translation.ParameterArgument;

/**
 * One part of a command line: either the executable, or a parameter with the arguments it has in
 * one execution instance.
 */
public class CLObject {

    /** The executable, or null when this part is a parameter */
    private URL executable;

    /** The parameter, or null when this part is the executable */
    private Parameter parameter;

    private List<ParameterArgument> arguments = new LinkedList<ParameterArgument>();

    public CLObject(URL executable) {
        this.executable = executable;
    }

    public CLObject(Parameter parameter) {
        this.parameter = parameter;
    }

    public void addArgument(ParameterArgument argument) {
        arguments.add(argument);
    }

    public Parameter getParameter() {
        return parameter;
    }

    public URL getExecutable() {
        return executable;
    }

    public List<ParameterArgument> getParameterArguments() {
        return arguments;
    }

    /**
     * The words this part puts on the command line.
     * <ul>
     * <li>The executable gives its path.</li>
     * <li>A disabled parameter, a Flow Control parameter and an output made from another output
     * by transformations (unless the module asks for it to be included) give nothing.</li>
     * <li>A parameter without arguments gives its prefix alone if it takes no values (a flag),
     * otherwise nothing.</li>
     * <li>Otherwise each argument gives its path or string. The prefix comes once before them,
     * or before each one if the parameter uses the prefix for all arguments; a prefix that is
     * not spaced is joined to the value that follows it.</li>
     * </ul>
     */
    public List<String> getCommandParts() {
        List<String> parts = new LinkedList<String>();

        if (parameter == null) {
            // the executable; a module without one (a conditional) has no path to give
            if (executable != null) {
                parts.add(executable.getPath());
            }
            return parts;
        }

        if (!parameter.isEnabled()
                || Parameter.TYPE_FLOWCONTROL.equals(parameter.getParameterType())) {
            return parts;
        }

        if (parameter.getTransformationBase().trim().length() > 0
                && !parameter.isTransformedParameterIncluded()) {
            return parts;
        }

        String prefix = parameter.getCLPrefix() == null ? "" : parameter.getCLPrefix().trim();

        if (arguments.isEmpty()) {
            if (parameter.getCardinality() == 0 && prefix.length() > 0) {
                parts.add(prefix);
            }
            return parts;
        }

        boolean prefixEach = parameter.isUsingCLPrefixForAllArguments();
        boolean first = true;
        for (ParameterArgument pa : arguments) {
            String value = pa.isURL() ? pa.getURL().getPath() : pa.getString();
            if (value == null) {
                value = "";
            }
            if (prefix.length() > 0 && (first || prefixEach)) {
                if (parameter.isCLPrefixSpaced()) {
                    parts.add(prefix);
                    parts.add(value);
                } else {
                    parts.add(prefix + value);
                }
            } else {
                parts.add(value);
            }
            first = false;
        }
        return parts;
    }
}
