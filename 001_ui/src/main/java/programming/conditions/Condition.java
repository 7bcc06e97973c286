package programming.conditions;

import execution.node.ExecutableNode;

import java.util.LinkedList;
import java.util.List;

import programming.PPLFunction;
import programming.Parser;

import translation.ParameterArgument;
import translation.matrix.ParameterArgumentMatrix;

/**
 * One condition of a conditional module's source, such as "Input.exists()" or "Count &gt; 3",
 * evaluated against the arguments of one execution instance. A condition may hold a bracketed
 * group of nested conditions, which is joined to it by the logical operator of the group's first
 * condition.
 */
public abstract class Condition {

    /** Left side: a parameter name, an expression, or a parameter with a function */
    protected String variable;

    /** Right side, or null for a function condition */
    protected String value;

    /** Comparison operator, or null for a function condition */
    protected String operator;

    protected ExecutableNode executableNode;
    protected Parser parser;
    protected ParameterArgumentMatrix paMatrix;

    private boolean isNot;

    /** Parser.OPERATOR_AND or Parser.OPERATOR_OR joining this condition to the one before it */
    private Integer logicalOperator;

    private List<Condition> nestedConditions = new LinkedList<Condition>();

    /** The condition as evaluated, with the values put in */
    private String command = "";

    protected Condition(String variable, String value, String operator) {
        this.variable = variable;
        this.value = value;
        this.operator = operator;
    }

    /**
     * Evaluates this condition alone.
     * @return its result before any negation
     */
    protected abstract boolean evaluate();

    /**
     * @return this condition's text with the values of this instance put in
     */
    protected abstract String describe();

    /**
     * Evaluates the condition, negated if it was written with "!", and then joins the result of
     * its nested group with the group's first logical operator. The nested conditions combine
     * left to right, like the top-level ones.
     */
    public boolean checkCondition() {
        boolean result = evaluate();
        if (isNot) {
            result = !result;
        }
        StringBuilder cmd = new StringBuilder();
        cmd.append(isNot ? "!" : "").append(describe());

        if (!nestedConditions.isEmpty()) {
            boolean groupResult = true;
            StringBuilder group = new StringBuilder("(");
            Integer groupOperator = null;
            boolean first = true;
            for (Condition c : nestedConditions) {
                c.setParameterArgumentMatrix(paMatrix);
                boolean test = c.checkCondition();
                if (first) {
                    groupResult = test;
                    groupOperator = c.getLogicalOperator();
                    first = false;
                } else {
                    groupResult = combine(groupResult, c.getLogicalOperator(), test);
                    group.append(operatorText(c.getLogicalOperator()));
                }
                group.append(c.getCommand());
            }
            group.append(")");
            result = combine(result, groupOperator, groupResult);
            cmd.append(operatorText(groupOperator)).append(group);
        }
        command = cmd.toString();
        return result;
    }

    private static boolean combine(boolean left, Integer op, boolean right) {
        if (op == null || op.intValue() == Parser.OPERATOR_AND) {
            return left && right;
        }
        return left || right;
    }

    private static String operatorText(Integer op) {
        return (op != null && op.intValue() == Parser.OPERATOR_OR) ? " || " : " && ";
    }

    /**
     * The arguments of this instance for a parameter of the node, named without the module ID.
     * @return the arguments, or an empty list when the parameter has none
     */
    protected List<ParameterArgument> getArguments(String parameterName) {
        List<ParameterArgument> args = null;
        if (paMatrix != null && executableNode != null) {
            args = paMatrix.getArguments(executableNode.getName() + "." + parameterName.trim());
        }
        return args == null ? new LinkedList<ParameterArgument>() : args;
    }

    /**
     * The text of an argument: the path of a file or directory, else the string.
     */
    protected static String getArgumentValue(ParameterArgument pa) {
        if (pa.isURL()) {
            return pa.getURL().getPath();
        }
        return pa.getString() == null ? "" : pa.getString();
    }

    /**
     * @return the parameter name in front of ".function()" in the variable
     */
    protected String getFunctionParameterName() {
        String v = variable.trim();
        int dot = v.lastIndexOf('.', v.indexOf('(') < 0 ? v.length() : v.indexOf('('));
        return dot < 0 ? v : v.substring(0, dot);
    }

    /**
     * @return the function of the variable without its brackets, as in "exists"
     */
    protected String getFunctionName() {
        String v = variable.trim();
        int open = v.indexOf('(');
        String head = open < 0 ? v : v.substring(0, open);
        return head.substring(head.lastIndexOf('.') + 1);
    }

    public void addNestedCondition(Condition condition) {
        nestedConditions.add(condition);
    }

    public String getCommand() {
        return command;
    }

    public Integer getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(Integer logicalOperator) {
        this.logicalOperator = logicalOperator;
    }

    public void setIsNot(boolean isNot) {
        this.isNot = isNot;
    }

    public void setExecutableNode(ExecutableNode executableNode) {
        this.executableNode = executableNode;
    }

    public void setParser(Parser parser) {
        this.parser = parser;
    }

    public void setParameterArgumentMatrix(ParameterArgumentMatrix paMatrix) {
        this.paMatrix = paMatrix;
    }

    /**
     * Whether a function of the given name, with or without brackets, is in the list.
     * @param isBoolean true or false to accept only boolean or only value functions, null for any
     */
    protected static boolean hasFunction(List<PPLFunction> functions, String name, Boolean isBoolean) {
        String n = Parser.getFunctionName(name);
        for (PPLFunction f : functions) {
            if (Parser.getFunctionName(f.getName()).equals(n)
                    && (isBoolean == null || f.isBoolean() == isBoolean.booleanValue())) {
                return true;
            }
        }
        return false;
    }
}
