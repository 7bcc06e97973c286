package programming.conditions;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import programming.PPLFunction;
import programming.Parser;
import programming.Syntax;

import translation.ParameterArgument;

/**
 * A comparison of two expressions, such as "Count * 2 &gt;= Limit" or "Name == \"abc\"". The
 * sides are worked out with the parameters' values of the instance; two numbers are compared as
 * numbers, anything else as text.
 */
public class BasicCondition extends Condition {

    /** Functions that give a value: the length of a parameter's value, the number of its arguments */
    private static final List<PPLFunction> FUNCTIONS = Arrays.asList(
            new PPLFunction("length()", false),
            new PPLFunction("count()", false));

    private static final Pattern FUNCTION_CALL = Pattern.compile("(\\w+)\\.(length|count)\\(\\)");

    private String leftResult = "";
    private String rightResult = "";

    public BasicCondition(String variable, String value, String operator) {
        super(variable, value, operator);
    }

    public static List<PPLFunction> getSupportedComparisons() {
        List<PPLFunction> comparisons = new LinkedList<PPLFunction>();
        for (String op : Syntax.getComparisonOperators()) {
            comparisons.add(new PPLFunction(op, true));
        }
        return comparisons;
    }

    public static List<PPLFunction> getSupportedFunctions() {
        return new LinkedList<PPLFunction>(FUNCTIONS);
    }

    public static boolean isSupportedFunction(String name) {
        return hasFunction(FUNCTIONS, name, null);
    }

    @Override
    protected boolean evaluate() {
        leftResult = Parser.removeQuotes(resolve(variable));
        rightResult = Parser.removeQuotes(resolve(value));

        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(leftResult), Double.parseDouble(rightResult));
        } catch (NumberFormatException ex) {
            cmp = leftResult.compareTo(rightResult);
        }
        if (">=".equals(operator)) {
            return cmp >= 0;
        } else if ("<=".equals(operator)) {
            return cmp <= 0;
        } else if ("==".equals(operator)) {
            return cmp == 0;
        } else if ("!=".equals(operator)) {
            return cmp != 0;
        } else if (">".equals(operator)) {
            return cmp > 0;
        } else if ("<".equals(operator)) {
            return cmp < 0;
        }
        return false;
    }

    /**
     * Puts the values of the value functions in, then lets the parser put in the parameters'
     * values and work out the arithmetic.
     */
    private String resolve(String expression) {
        if (expression == null) {
            return "";
        }
        Matcher m = FUNCTION_CALL.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            List<ParameterArgument> args = getArguments(m.group(1));
            int result;
            if (m.group(2).equals("count")) {
                result = args.size();
            } else {
                result = args.isEmpty() ? 0 : getArgumentValue(args.get(0)).length();
            }
            m.appendReplacement(sb, Integer.toString(result));
        }
        m.appendTail(sb);
        if (parser == null || paMatrix == null) {
            return sb.toString();
        }
        return parser.getExpressionResult(paMatrix, sb.toString());
    }

    @Override
    protected String describe() {
        return leftResult + " " + operator + " " + rightResult;
    }
}
