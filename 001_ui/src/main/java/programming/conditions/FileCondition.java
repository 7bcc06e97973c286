/*
 * Checks every File argument of the condition's parameter with one of three java.io.File tests,
 * and remembers the tested paths so describe can show them; describe shows an empty path list
 * until evaluate has run.
 */
package programming.conditions;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import programming.PPLFunction;

import translation.ParameterArgument;

/**
 * A test on the files of a File or Directory parameter, such as "Input.exists()". It holds when
 * every file of the instance passes, and fails when there is none.
 */
public class FileCondition extends Condition {

    private static final List<PPLFunction> FUNCTIONS = Arrays.asList(
            new PPLFunction("exists()", true),
            new PPLFunction("isDirectory()", true),
            new PPLFunction("isFile()", true));

    /**
     * Space-separated paths from the last evaluate; describe reads this field.
     */
    private String paths = "";

    public FileCondition(String variable, String value, String operator) {
        super(variable, value, operator);
    }

    public static List<PPLFunction> getSupportedFunctions() {
        return new LinkedList<PPLFunction>(FUNCTIONS);
    }

    @Override
    protected boolean evaluate() {
        List<ParameterArgument> args = getArguments(getFunctionParameterName());
        String function = getFunctionName();
        StringBuilder sb = new StringBuilder();
        // No arguments gives false; otherwise all must pass, so for "/a" and "/b" under exists a
        // missing /b alone makes the result false.
        boolean result = !args.isEmpty();
        for (ParameterArgument pa : args) {
            File f = new File(getArgumentValue(pa));
            sb.append(sb.length() > 0 ? " " : "").append(f.getPath());
            if (function.equals("exists")) {
                result &= f.exists();
            } else if (function.equals("isDirectory")) {
                result &= f.isDirectory();
            } else {
                result &= f.isFile();
            }
        }
        paths = sb.toString();
        return result;
    }

    @Override
    protected String describe() {
        return "\"" + paths + "\"." + getFunctionName() + "()";
    }
}
