/*
 * Trims each argument value of the condition's parameter and tests it for emptiness or for parsing
 * as a double, keeping the tested values for describe, which shows an empty list until evaluate
 * has run.
 */
package programming.conditions;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import programming.PPLFunction;

import translation.ParameterArgument;

/**
 * A test on the text of a String or Enumerated parameter, such as "Name.isEmpty()". It holds when
 * every value of the instance passes.
 */
public class StringCondition extends Condition {

    private static final List<PPLFunction> FUNCTIONS = Arrays.asList(
            new PPLFunction("isEmpty()", true),
            new PPLFunction("isNumber()", true));

    private String values = "";

    public StringCondition(String variable, String value, String operator) {
        super(variable, value, operator);
    }

    public static List<PPLFunction> getSupportedFunctions() {
        return new LinkedList<PPLFunction>(FUNCTIONS);
    }

    @Override
    protected boolean evaluate() {
        List<ParameterArgument> args = getArguments(getFunctionParameterName());
        boolean isEmptyTest = getFunctionName().equals("isEmpty");
        StringBuilder sb = new StringBuilder();
        // With no arguments isEmpty holds, since no value is non-empty, while isNumber fails.
        boolean result = isEmptyTest || !args.isEmpty();
        for (ParameterArgument pa : args) {
            // After the trim, a value made only of spaces counts as empty.
            String s = getArgumentValue(pa).trim();
            sb.append(sb.length() > 0 ? " " : "").append(s);
            if (isEmptyTest) {
                result &= s.length() == 0;
            } else {
                try {
                    // Double.parseDouble decides, so "1e3" and "-2.5" pass and "12a" fails; the
                    // loop goes on after a failure so every value still reaches the description.
                    Double.parseDouble(s);
                } catch (NumberFormatException ex) {
                    result = false;
                }
            }
        }
        values = sb.toString();
        return result;
    }

    @Override
    protected String describe() {
        return "\"" + values + "\"." + getFunctionName() + "()";
    }
}
