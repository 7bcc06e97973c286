/*
 * Turns a condition text into a list of Condition objects bound to an executable node, and
 * evaluates arithmetic or string expressions over that node's arguments. The constructor rewrites
 * the words and/or outside quotes into && and ||. getConditions then strips a leading "if",
 * removes spaces outside quotes, splits on the logical operators, records them in text order and
 * builds one condition per part, using unbalanced parentheses to nest conditions.
 * getExpressionResult substitutes argument values for variable names and hands the text to
 * calculate, which reduces it step by step to one value.
 */
package programming;

import execution.node.ExecutableNode;

import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import programming.conditions.BasicCondition;
import programming.conditions.Condition;
import programming.conditions.FileCondition;
import programming.conditions.MetadataCondition;
import programming.conditions.StringCondition;

import translation.ParameterArgument;
import translation.matrix.ParameterArgumentMatrix;

/**
 * Parses a conditional source string into conditions and evaluates arithmetic expressions
 * for an executable node.
 */
public class Parser {
	/**
	 * Codes stored on each condition after the first through setLogicalOperator, telling how it
	 * joins the condition before it.
	 */
	public static final int OPERATOR_AND	= 1;
	public static final int OPERATOR_OR		= 2;
	public static final String STRING_INDICATOR = "\"";
	
	private String source;
	private ExecutableNode executableNode;
	
	/**
	 * Constructor
	 * @param executableNode the node the conditions belong to
	 * @param source the source to be parsed
	 */
	public Parser(ExecutableNode executableNode, String source){
		// Matching is case-insensitive and whole-word, so "a AND b" becomes "a && b" while "band"
		// and a quoted "x and y" are left alone.
		this.source = Parser.replaceAllOutsideQuotes(source, "and", "&&", true, false);
		this.source = Parser.replaceAllOutsideQuotes(this.source, "or", "||", true, false);
		this.executableNode = executableNode;
	}
	

	/**
	 * Splitting at double quotes puts text outside quotes at even indexes and quoted text at odd
	 * ones, so only even tokens are rewritten; oldValue enters the regex as is, so regex
	 * characters in it keep their meaning. Example: x and "a and b" splits into [x and , a and b];
	 * the first becomes "x && ", a quote follows, the second is kept, and the closing quote is
	 * restored below, giving x && "a and b".
	 */
	public static String replaceAllOutsideQuotes(String orig, String oldValue, String newValue, boolean wholeWordsOnly, boolean isCaseSensitive) {
		if(orig == null || orig.length() == 0)
			return orig;
		
		StringBuilder sb = new StringBuilder();
		String regex = null;
		if(wholeWordsOnly){
			regex = "\\b" + oldValue + "\\b";
		}else{
			regex = oldValue;
		}
		Pattern pattern = null;
		if(isCaseSensitive){
			pattern = Pattern.compile(regex);
		}else{
			pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		}
		String[] tokens = orig.split("\"");
		for(int i = 0; i < tokens.length; i++){
			String t = tokens[i];
			if(t.length() > 0){
				if(i%2 == 0){
					// quoteReplacement keeps $ and backslashes in newValue, such as those in
					// substituted paths, literal.
					t = pattern.matcher(t).replaceAll(Matcher.quoteReplacement(newValue));
				}
				sb.append(t);
				if(i < tokens.length - 1){
					sb.append("\"");
				}
			}else{
				// An empty token comes from a leading quote or two adjacent quotes; emitting one
				// quote keeps the quote count.
				sb.append("\"");
			}
		}
		// String.split drops trailing empty tokens, so a closing quote at the end would otherwise
		// be lost; trim lets trailing whitespace after it still count.
		if(orig.trim().endsWith("\"")){
			sb.append("\"");
		}
		return sb.toString();
	}
	
	/**
	 * Drops a leading "if" only when a word boundary follows, case-insensitively: "IF(a==1)" gives
	 * "(a==1)", while "iffy" or text with leading spaces is returned unchanged.
	 */
	private String removeIfKeyword(){
		String[] known_commands = {"if"};
		
		int index = -1;
		for (String cmd : known_commands){
			if (source.toLowerCase().matches("(?s)" + cmd + "\\b.*")){
				index = cmd.length();
				break;
			}
		}
		
		if (index == -1){
			index = 0;
		}
		
		return source.substring(index);
	}
	
	/**
	 * Returns the text between the quotes only when the string holds exactly two quotes with at
	 * least one character between them: ab"cd"ef gives cd, while "" or a string with three quotes
	 * comes back unchanged.
	 */
	public static String removeQuotes(String str) {
		int start = -1;
		int end = -1;
		int index = -1;
		int count = 0;
		while ((index = str.indexOf("\"", index+1)) != -1) {
			if (start == -1) {
				start = index + 1;
			}
			else {
				end = index;
			}
			count++;
		}
		
		if (start != -1 && end != -1 && end > start && count == 2) {
			return str.substring(start, end);
		}
		
		return str;
	}
	
	public List<Condition> getConditions() {
		source = removeIfKeyword();
		
		// Removes every space outside quotes, so "a == 1" becomes "a==1" but a quoted value such
		// as "x y" keeps its space.
		String src = Parser.replaceAllOutsideQuotes(source, " ", "", false, false);
		
		// Splits on any two characters drawn from | and &, which covers && and ||.
		String[] srcConditions = src.split("[\\|\\&]{2}");
		List<Integer> logicalOperators = new LinkedList<Integer>();
		
		if (srcConditions.length > 1) {
			
			// Records operators in the order they appear. Example: "a&&b||c" gives and=1, or=4, so
			// AND; then and=-1 sends it to the or branch, adding OR; then both are -1 and the loop
			// ends with [AND, OR]. A position of 0 is not counted as found.
			int index = -1;
			do {
				int and = src.indexOf("&&", index+1);
				int or = src.indexOf("||", index+1);
				
				if (and >= or && or >= 0 || and <= 0) {
					if (or > 0) {
						logicalOperators.add(OPERATOR_OR);
						index = or;
					}
					else
						index = -1;
				}
				else {
					logicalOperators.add(OPERATOR_AND);
					index = and;
				}
			} while (index >= 0);
		}

		int nestLevel = 0;
		Condition lastCondition = null;
		Condition parentCondition = null;
		LinkedList<Condition> conditions = new LinkedList<Condition>();
		Stack<Condition> parents = new Stack<Condition>();
		int conditionIndex = -1;

		for (String srcCondition : srcConditions) {
			boolean isNOT = false;
			
			// The negation is taken off before parentheses are stripped so that "!(a==1)" still
			// unwraps.
			if (srcCondition.startsWith("!")) {
				srcCondition = srcCondition.substring(1, srcCondition.length());
				isNOT = true;
			}
			
			conditionIndex++;
			
			// Strips only parentheses enclosing the whole part: "((a==1))" becomes "a==1", but
			// "(a)==(b)" stays since the first group closes before the end.
			while (isWrappedInParentheses(srcCondition)) {
				srcCondition = srcCondition.substring(1, srcCondition.length()-1);
			}
			
			String operator = Syntax.getComparisonOperator(srcCondition);
			String left = srcCondition;
			String right = null;
			if(operator != null){
				int opIndex = srcCondition.indexOf(operator);
				left = srcCondition.substring(0, opIndex);
				right = srcCondition.substring(opIndex + operator.length());
			}

			// Leftover parentheses mark a group opened or closed across the split. Example:
			// "(a==1&&b==2)" splits into "(a==1" and "b==2)"; the first raises nestLevel and loses
			// its leading "(", the second loses its trailing ")" and, with no parent recorded, is
			// nested under the last top-level condition a==1.
			int openCount = getKeywordCount(srcCondition, "(");
			int closeCount = getKeywordCount(srcCondition, ")");
			if (openCount > closeCount) {	
				nestLevel++;
				left = left.substring(openCount - closeCount);
				parentCondition = lastCondition;
				parents.push(parentCondition);
			}
			else if (openCount < closeCount) {
				if (right != null)
					right = right.substring(0, right.length() - closeCount + openCount);
				else
					left = left.substring(0, left.length() - closeCount + openCount);
			}
			
			Condition condition = createCondition(left, right, operator);
			// The operator is taken even when no condition is built, keeping the queue aligned
			// with the split parts.
			Integer logicalOperator = conditionIndex > 0 ? logicalOperators.remove(0) : null;
			if(condition != null){
				condition.setExecutableNode(this.executableNode);
				condition.setParser(this);
				
				if (isNOT)
					condition.setIsNot(true);
				
				if (conditionIndex > 0) {
					condition.setLogicalOperator(logicalOperator);
				}
				
				// Inside a group a condition attaches to the condition that preceded the group's
				// opening, or to the last top-level condition when that was null.
				if (nestLevel > 0 && !conditions.isEmpty()) {
					if (parentCondition != null)
						parentCondition.addNestedCondition(condition);
					else
						conditions.getLast().addNestedCondition(condition);
				}
				else {
					conditions.add(condition);
				}
			}
			
			if (openCount < closeCount)
			{
				nestLevel--;
				parents.pop();
				if (nestLevel > 0)
					parentCondition = parents.lastElement();
			}
			
			lastCondition = condition;
		}
		
		return conditions;
	}
	
	/**
	 * Depth returning to zero before the last character means the first "(" closes early, so the
	 * parentheses do not wrap the whole text.
	 */
	private static boolean isWrappedInParentheses(String s) {
		if (!s.startsWith("(") || !s.endsWith(")"))
			return false;
		int depth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			if (depth == 0 && i < s.length() - 1)
				return false;
		}
		return depth == 0;
	}
	
	private static String unquote(String s) {
		if (s.length() > 1 && s.startsWith(STRING_INDICATOR) && s.endsWith(STRING_INDICATOR))
			return s.substring(1, s.length() - 1);
		return s;
	}
	
	/**
	 * Counts every occurrence, including ones inside quoted text.
	 */
	private int getKeywordCount(String source, String keyword) {
		int index = -1;
		int count = 0;
		do {
			index = source.indexOf(keyword, index+1);
			if (index >= 0)
				count++;
		} while (index >= 0);
		
		return count;
	}

	
	/**
	 * Splitting on ASCII punctuation yields candidate names, each looked up once as node name plus
	 * "." plus the candidate; only the first argument is used, a URL contributing its path.
	 * Example: for node "n" with argument n.x holding "3", "x*2" becomes "3*2" and calculate
	 * returns "6". Candidates whose lookup gives null stay as written.
	 */
	public String getExpressionResult(ParameterArgumentMatrix paMatrix, String expression) {
		String[] variables = expression.split("\\p{Punct}");
		List<String> visitedVars = new LinkedList<String>();
		
		for (String var : variables) {
			if (var.length() == 0) {
				continue;
			}
			
			if (visitedVars.contains(var)) {
				continue;
			}
			else
				visitedVars.add(var);
			
			String id = executableNode.getName() + "." + var;
			List<ParameterArgument> paList1 = paMatrix.getArguments(id);
			if (paList1 != null) {
				ParameterArgument pa = paList1.get(0);
				if (pa.isURL()) 
			        expression = Parser.replaceAllOutsideQuotes(expression, var, pa.getURL().getPath(), true, true);
				else
					expression = Parser.replaceAllOutsideQuotes(expression, var, pa.getString(), true, true);
			}
		}
		
		return calculate(expression);
    }
	
	
	/**
	 * The innermost parentheses are evaluated first; an "(" found before the next ")" means a
	 * deeper group. After that, * and / are applied together, then %, then + and - together. Each
	 * pass reduces the leftmost occurrence, and the same group is retried until none is left.
	 * Example: "2+3*4" becomes "2+12", then "14".
	 */
	private String calculate(String expression) {
		//Handle parentheses
        while (expression.contains("(")) {
        	// Moving to each "(" met before the next ")" finds an innermost group; after it is
        	// replaced, openIndex -1 ends the inner loop and the outer loop restarts from the new
        	// first "(". Parentheses inside quotes are treated the same way.
        	int openIndex = expression.indexOf("(");
        	while (openIndex >= 0) {
        		int nextOpen = expression.indexOf("(", openIndex + 1);
        		int closeIndex = expression.indexOf(")", openIndex + 1);
        		
        		if (nextOpen < closeIndex && nextOpen >= 0) {
        			openIndex = nextOpen;
        		}
        		else {
        			String newExpression = expression.substring(0, openIndex);
        			newExpression += calculate(expression.substring(openIndex + 1, closeIndex));
        			newExpression += expression.substring(closeIndex + 1);
        			expression = newExpression;
        			openIndex = -1;
        		}
        	}        	
        }

		// opIndex moves on only when a pass finds no operator of the current group, so the loop
		// ends once all three groups are used up.
		List<String> operations = new LinkedList<String>();
		operations.add("*/");
		operations.add("%");
		operations.add("+-");
		int opIndex = 0;
		do {
			String currentOp = operations.get(opIndex);
	        String var1 = "";
	        String var2 = "";
	
	        String op = null;
	        int startIndex = -1;
	        int endIndex = -1;
	        
	        char ch;
	        String str;
	        
	        for (int i = 0; i < expression.length(); i++) {
	        	ch = expression.charAt(i);
	        	str = String.valueOf(ch);
	        	if (Syntax.isOperationOperator(str)) {
	        		if (op == null) {
		            	// A "-" before any first-operand character is a sign; likewise a "-"
		            	// straight after the operator starts the second operand.
		            	if (str.equals("-") && var1.length() == 0) {
		        			var1 += str;
		        			startIndex = i;
		            	}
		            	else if (currentOp.contains(str)) {
		            		op = str;
		            	}
		            	else {
		            		var1 = "";
		            		var2 = "";
		            		startIndex = -1;
		            		endIndex = -1;
		            	}
	            	}
	        		else {
	        			if (var2.length() > 0) {
	        				// A further operator after a complete second operand ends the scan, so
	        				// only the leftmost pair is reduced per pass.
	        				break;
	        			}
	        			else if (str.equals("-") && var2.length() == 0) {
	        				var2 += str;
	        			}
	        		}
	            }
	            else if (op == null) {
	            	if (startIndex == -1) {
	            		startIndex = i;
	            	}
	            	var1 += ch;
	            }
	            else {
	            	var2 += ch;
	        		endIndex = i;
	            }
	         }
	
	        // move on to the next operator if the current one is not found
	        if (op == null) {
	        	opIndex++;
	        }
	        else {
		        String newExpression = expression.substring(0, startIndex);
		        Double result = 0.0;
		        try
		        {
		        	Double num1 = Double.parseDouble(var1);
		        	Double num2 = Double.parseDouble(var2);
		            if (op.equals("*"))
		                result = num1 * num2;
		            else if (op.equals("/"))
		                result = num1 / num2;
		            else if (op.equals("%"))
		                result = num1 % num2;
		            else if (op.equals("+"))
		                result = num1 + num2;
		            else if (op.equals("-"))
		                result = num1 - num2;
		            
		            String strResult = String.valueOf(result);
		            // Whole results lose ".0": 6.0 becomes "6" while 7/2 stays "3.5"; division by
		            // zero yields Infinity rather than an exception, and large values keep
		            // scientific form such as "1.0E10".
		            if (strResult.endsWith(".0")) {
		            	strResult = strResult.substring(0, strResult.length() - 2);
		            }
		            newExpression += strResult;
		        }
		        catch (Exception ex) {
		        	// When an operand is not a number, "+" joins the two operands after dropping
		        	// the enclosing quotes of each quoted operand.
		        	// Example: "ab" + "cd" gives "abcd". Any other operator reports the error and
		        	// returns "ERROR".
		        	if (op.equals("+"))
		        		newExpression += "\"" + unquote(var1) + unquote(var2) + "\"";
		        	else {
			        	System.err.println("Failed to calculate expression: " + expression + " (Node: " + this.executableNode.getName() + " SessionId:" + this.executableNode.getSessionId());
			        	ex.printStackTrace();
			        	return "ERROR";
		        	}
		        }
		        // endIndex is the last character of the second operand, so everything after it is
		        // kept unchanged.
		        newExpression += expression.substring(endIndex + 1);
		        expression = newExpression;
	        }
		} while (opIndex != operations.size());

        return expression;
	}

	
	/**
	 * This method will delegate the creation of a conditional. The type of conditional created
	 * is based on what function/operator it declares: the first condition type that supports
	 * the function or operator is created, checking MetadataCondition, FileCondition,
	 * StringCondition and BasicCondition in that order.
	 * @param variable the left hand side of the conditional
	 * @param value the right hand side of the conditional
	 * @param operator the operator of the conditional
	 * @return a conditional object, or null if no condition type supports the function
	 */
	private Condition createCondition(String variable, String value, String operator) {
		Condition c = null;
		
		String functionName = "";
		
		// Without an operator the part is a function call, named by the text after the last "." up
		// to the first "(": "file.exists(p)" gives "exists".
		if (operator == null) {
			functionName = variable.substring(variable.lastIndexOf(".") + 1);
			functionName = functionName.substring(0, functionName.indexOf("("));
		}
		else
			functionName = operator;
		
		if (containsSupportedFunctionName(MetadataCondition.getSupportedFunctions(), functionName))
			c = new MetadataCondition(variable, value, operator, executableNode.getModule());
		else if (containsSupportedFunctionName(FileCondition.getSupportedFunctions(), functionName))
			c = new FileCondition(variable, value, operator);
		else if (containsSupportedFunctionName(StringCondition.getSupportedFunctions(), functionName))
			c = new StringCondition(variable, value, operator);
		else if (containsSupportedFunctionName(BasicCondition.getSupportedComparisons(), functionName))
			c = new BasicCondition(variable, value, operator);
		
		return c;
	}
	
	/**
	 * Both names are compared without any "(...)" suffix, so "exists(x)" matches a function
	 * registered as "exists(path)".
	 */
	public static boolean containsSupportedFunctionName(List<PPLFunction> functions, String functionName) {
		if (functionName.contains("("))
			functionName = functionName.substring(0, functionName.indexOf("("));
		
		String funcName = "";
		for (PPLFunction f : functions) {
			String fName = f.getName();
			if (fName.contains("("))
				funcName = fName.substring(0, fName.indexOf("("));
			else
				funcName = fName;
			
			if (funcName.equals(functionName))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the part before the first "(", or the input unchanged, null included, when there is
	 * none.
	 */
	public static String getFunctionName(String function) {
		if (function != null && function.contains("(")) {
			return function.substring(0, function.indexOf("("));
		}
		return function;
	}
}
