package programming;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import programming.conditions.BasicCondition;
import programming.conditions.FileCondition;
import programming.conditions.MetadataCondition;
import programming.conditions.StringCondition;

/**
 * The words of the conditional language: operators, brackets, keywords and functions.
 */
public class Syntax {

    /** Two-character operators come first, so that ">=" is found before ">" */
    private static final List<String> COMPARISON_OPERATORS = Arrays.asList(
            ">=", "<=", "==", "!=", ">", "<");

    private static final List<String> LOGICAL_OPERATORS = Arrays.asList("&&", "||");

    private static final List<String> OPERATION_OPERATORS = Arrays.asList("+", "-", "*", "/", "%");

    private static final List<String> BRACKETS = Arrays.asList("(", ")", "[", "]", "{", "}");

    private static final List<String> KEYWORDS = Arrays.asList(
            "if", "and", "or", "&&", "||", "!", "(", ")");

    /**
     * Finds the comparison operator of a condition: the one that starts first outside quotes,
     * the longer one when two start at the same place.
     * @return the operator, or null when there is none
     */
    public static String getComparisonOperator(String source) {
        if (source == null) {
            return null;
        }
        boolean inQuotes = false;
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (ch == '"') {
                inQuotes = !inQuotes;
                continue;
            }
            if (inQuotes) {
                continue;
            }
            for (String op : COMPARISON_OPERATORS) {
                if (source.startsWith(op, i)) {
                    return op;
                }
            }
        }
        return null;
    }

    public static List<String> getComparisonOperators() {
        return new LinkedList<String>(COMPARISON_OPERATORS);
    }

    public static List<String> getOperationOperators() {
        return new LinkedList<String>(OPERATION_OPERATORS);
    }

    /**
     * @return a new list, which the caller may add to
     */
    public static List<String> getKeywords() {
        return new LinkedList<String>(KEYWORDS);
    }

    /**
     * @return every function of every kind of condition
     */
    public static List<PPLFunction> getFunctions() {
        List<PPLFunction> functions = new LinkedList<PPLFunction>();
        functions.addAll(BasicCondition.getSupportedFunctions());
        functions.addAll(FileCondition.getSupportedFunctions());
        functions.addAll(StringCondition.getSupportedFunctions());
        functions.addAll(MetadataCondition.getSupportedFunctions());
        return functions;
    }

    public static boolean isBracket(String s) {
        return BRACKETS.contains(s);
    }

    public static boolean isComparisonOperator(String s) {
        return COMPARISON_OPERATORS.contains(s);
    }

    public static boolean isLogicalOperator(String s) {
        return LOGICAL_OPERATORS.contains(s);
    }

    public static boolean isOperationOperator(String s) {
        return OPERATION_OPERATORS.contains(s);
    }

    public static boolean isOperator(String s) {
        return isComparisonOperator(s) || isLogicalOperator(s) || isOperationOperator(s);
    }
}
